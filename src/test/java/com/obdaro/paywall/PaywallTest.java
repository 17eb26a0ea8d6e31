/*
 * Checks PaywallService's article meter and subscriber login against the sample app's paywall
 * setting, which is read through ContentWarden as the app loads it. Time comes from a hand-made
 * clock built on the mutable now field, so tests move the paywall's time by adding to it. Each
 * test gets its own temporary storage directory, and a second PaywallService built on the same
 * directory shows what survives a restart. A FailSafePaywall wraps a service whose server cannot
 * be reached.
 */
package com.obdaro.paywall;

import com.obdaro.android.mln.AppTest;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.ContentWarden;
import com.obdaro.mlndata.network.MlnContentSource;
import com.obdaro.time.Clock;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The paywall's data rules: the article meter and the subscriber login (PAYWALL_CONFIG_OBJECT of the sample app). */
public class PaywallTest extends AppTest {
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    /**
     * Read on every clock call, so `now += 30 * DAY` moves time for services that were already
     * built.
     */
    private long now = new DateTime(2026, 3, 2, 10, 0, DateTimeZone.UTC).getMillis();
    /**
     * All three views derive from now: seconds() truncates milliseconds by integer division, and
     * now() is in UTC.
     */
    private final Clock clock = new Clock() {
        public long timestamp() {
            return now;
        }

        public long seconds() {
            return now / 1000;
        }

        public DateTime now() {
            return new DateTime(now, DateTimeZone.UTC);
        }
    };

    /** The sample app's paywall setting (townnews, 5 articles in 30 days), as the app loads it. */
    private static String sampleConfig() {
        // Blocks for the app's settings; get() throws if the app has no PAYWALL_CONFIG_OBJECT.
        return ContentWarden.createForApp(new MlnContentSource(MobileLocalNews.getNetworkService()), "1479")
                .toBlocking().single().getSettingForKey("PAYWALL_CONFIG_OBJECT").get();
    }

    /** As MLNSession builds it: the app's http client (which reaches the backend stand-in). */
    private PaywallService paywall(String config, File storage) {
        // Built on the app's http client, as MLNSession does, so paywall server calls reach the
        // local backend.
        return new PaywallService(config, storage, clock, MobileLocalNews.getInstance(app()).buildHttpClient().build());
    }

    private static PaywallResponse.Result read(Paywall paywall, String article) {
        return paywall.requestItemAccess(article).getRequestResult();
    }

    @Test
    public void meterCountsDistinctArticlesPerPeriodAndSurvivesARestart() throws Exception {
        File storage = Files.createTempDirectory("paywall").toFile();
        String config = sampleConfig();
        PaywallService paywall = paywall(config, storage);
        // Five distinct articles pass by meter; re-reading a1, already counted, returns plain
        // ALLOWED, and a sixth article is denied.
        for (int i = 1; i <= 5; i++) assertEquals(PaywallResponse.Result.ALLOWED_BY_METER, read(paywall, "a" + i));
        assertEquals(PaywallResponse.Result.ALLOWED, read(paywall, "a1"));
        assertEquals(PaywallResponse.Result.DENIED_BY_METER, read(paywall, "a6"));

        File meter = new File(storage, "townnews-meter.json");
        // The meter file is written asynchronously, so this polls for up to 5 seconds until it
        // names a5; without the wait the restart could load an older count.
        long end = System.currentTimeMillis() + 5000;
        while (!new String(Files.readAllBytes(meter.toPath()), StandardCharsets.UTF_8).contains("a5") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        PaywallService restarted = paywall(config, storage);
        assertEquals(PaywallResponse.Result.DENIED_BY_METER, read(restarted, "a6"));
        // After 30 more days the earlier reads fall out of the period, so a6 passes by meter
        // again.
        now += 30 * DAY;
        assertEquals(PaywallResponse.Result.ALLOWED_BY_METER, read(restarted, "a6"));

        // a paywall that is off, or an app without the setting, lets everything through
        PaywallService off = paywall(config.replace("\"enabled\": true", "\"enabled\": false"), storage);
        assertFalse(off.getStatus().isPaywallEnabled());
        assertEquals(PaywallResponse.Result.ALLOWED, read(off, "a9"));
        assertFalse(paywall(null, storage).getStatus().isPaywallEnabled());
    }

    @Test
    public void onlyASubscriberWithAnAuthorizedServiceLogsInForItsValidDays() throws Exception {
        File storage = Files.createTempDirectory("paywall").toFile();
        String config = sampleConfig();
        PaywallService paywall = paywall(config, storage);
        assertEquals(PaywallAuthorization.Status.UNAUTHORIZED,
                paywall.authorize("lapsed@samplenews.example", "reads-rarely").get().getStatus());
        backend.registerSubscriber("subscriber@samplenews.example", "reads-daily", "Sam Subscriber");
        assertEquals(PaywallAuthorization.Status.UNAUTHORIZED,
                paywall.authorize("subscriber@samplenews.example", "wrong").get().getStatus());
        assertFalse(paywall.isActiveUserAuthorized());

        // The capitalised address is accepted for the same subscriber.
        assertEquals(PaywallAuthorization.Status.AUTHORIZED,
                paywall.authorize("Subscriber@samplenews.example", "reads-daily").get().getStatus());
        // An authorized user reads past the meter's limit of five, and every read returns plain
        // ALLOWED.
        for (int i = 1; i <= 6; i++) assertEquals(PaywallResponse.Result.ALLOWED, read(paywall, "a" + i));
        // kept on the device, until the login's 30 days are over
        PaywallService restarted = paywall(config, storage);
        assertTrue(restarted.isActiveUserAuthorized());
        // 31 days exceed the 30-day login validity, so the stored login no longer counts.
        now += 31 * DAY;
        assertFalse(restarted.isActiveUserAuthorized());

        // a server that can't be reached: the fail-safe wrapper turns the paywall off
        FailSafePaywall unreachable = new FailSafePaywall(new PaywallService(config.replace("https://paywall.backend.local",
                "http://127.0.0.1:1"), Files.createTempDirectory("paywall").toFile(), clock, new OkHttpClient()));
        // The paywall is on until a failure is seen.
        assertTrue(unreachable.getStatus().isPaywallEnabled());
        assertEquals(PaywallAuthorization.Status.ERROR,
                unreachable.authorize("subscriber@samplenews.example", "reads-daily").get().getStatus());
        // After the failed login, the wrapper reports the paywall as off.
        assertFalse(unreachable.getStatus().isPaywallEnabled());
    }
}
