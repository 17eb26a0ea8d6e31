package com.obdaro.paywall.support;

import com.obdaro.android.mln.AppTest;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallResponse;
import com.obdaro.paywall.PaywallService;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each subscription service a PAYWALL_CONFIG_OBJECT can name reads its server's answers: a subscriber of an
 * authorized product gets in, a user without one or with a wrong password doesn't (the lapsed user of
 * stubs/data/server/paywall.json, and a subscriber each test registers at the backend).
 */
public class PaywallServicesTest extends AppTest {
    private static final String SUBSCRIBER = "subscriber@samplenews.example", LAPSED = "lapsed@samplenews.example";

    @Before
    public void registerSubscriber() {
        // Registered before every test; check() logs in with this password and expects this name
        // back as the active user.
        backend.registerSubscriber(SUBSCRIBER, "reads-daily", "Sam Subscriber");
    }

    @Test
    public void syncronexLetsInAUserWithAnAuthorizedProduct() throws Exception {
        check("syncronex", "\"productIds\": [\"digital\"]", SUBSCRIBER);
    }

    @Test
    public void pressPlusLetsInAUserTheAccessCheckAllows() throws Exception {
        check("pressplus", "\"siteId\": \"samplenews\"", "Sam Subscriber");
    }

    @Test
    public void mppLetsInAUserWithAnActiveEntitlementToAConfiguredProduct() throws Exception {
        check("mpp", "\"clientId\": \"samplenews-android\", \"productIds\": [\"digital\"]", "Sam Subscriber");
        // an entitlement to another product is no subscription
        assertEquals(PaywallAuthorization.Status.UNAUTHORIZED,
                paywall("mpp", "\"clientId\": \"samplenews-android\", \"productIds\": [\"print\"]")
                        .authorize(SUBSCRIBER, "reads-daily").get().getStatus());
    }

    @Test
    public void iServicesLetsInAnAuthenticatedUserWithAnActiveSubscription() throws Exception {
        check("iservices", "\"siteCode\": \"SAMPLE\"", "Sam Subscriber");
    }

    @Test
    public void theDebugPaywallMetersThreeArticlesAndLetsNobodyIn() throws Exception {
        // Its own temporary directory, so no storage from another paywall in this class is reused.
        PaywallService debug = PaywallService.createDebugService(Files.createTempDirectory("paywall").toFile());
        for (int i = 1; i <= 3; i++) assertEquals(PaywallResponse.Result.ALLOWED_BY_METER, debug.requestItemAccess("a" + i).getRequestResult());
        assertEquals(PaywallResponse.Result.DENIED_BY_METER, debug.requestItemAccess("a4").getRequestResult());
        assertEquals(PaywallAuthorization.Status.UNAUTHORIZED, debug.authorize(SUBSCRIBER, "reads-daily").get().getStatus());
        // No credentials open the debug paywall, not even "debug"/"debug".
        assertEquals(PaywallAuthorization.Status.UNAUTHORIZED, debug.authorize("debug", "debug").get().getStatus());
        // A refused login neither resets the meter nor frees an article it has already denied.
        assertEquals(PaywallResponse.Result.DENIED_BY_METER, debug.requestItemAccess("a4").getRequestResult());
    }

    /** The subscriber logs in (and is kept), the lapsed reader and a wrong password are refused. */
    private static void check(String service, String data, String name) throws Exception {
        PaywallService paywall = paywall(service, data);
        // Failed logins come first, so the next assertion shows they leave no authorized user
        // behind.
        assertEquals(PaywallAuthorization.Status.UNAUTHORIZED, paywall.authorize(LAPSED, "reads-rarely").get().getStatus());
        assertEquals(PaywallAuthorization.Status.UNAUTHORIZED, paywall.authorize(SUBSCRIBER, "reads-weekly").get().getStatus());
        assertFalse(paywall.isActiveUserAuthorized());
        PaywallAuthorization in = paywall.authorize(SUBSCRIBER, "reads-daily").get();
        // The service's message is the failure text, so a refusal shows its reason.
        assertEquals(in.getMessage(), PaywallAuthorization.Status.AUTHORIZED, in.getStatus());
        assertTrue(paywall.isActiveUserAuthorized());
        assertEquals(name, paywall.getActiveUser().get().getName());
    }

    /** A paywall as the app builds it from PAYWALL_CONFIG_OBJECT, on the app's http client (which reaches the backend). */
    private static PaywallService paywall(String service, String data) throws Exception {
        // A new storage directory per paywall, so no login kept by an earlier paywall is found.
        File storage = Files.createTempDirectory("paywall").toFile();
        // Only the service name and its data differ between services; the url, the login duration
        // and the meter policy of 5 articles in 30 days stay the same.
        String config = "{\"enabled\": true, \"service\": \"" + service + "\", \"data\": {\"url\": \"https://paywall.backend.local\", "
                + data + ", \"loginValidDurationDays\": 30}, \"policy\": {\"meterPeriodInDays\": 30, \"meterArticleCount\": 5}}";
        return new PaywallService(config, storage, MobileLocalNews.getInstance(app()).buildHttpClient().build());
    }
}
