/*
 * Runs the app's weather, radar, push and tester-login services against the local backend that
 * AppTest provides. It starts with launched screens and the modules the app built, then builds
 * each service directly to check its rules. The helpers block on single-value Observables, pull
 * the error out of a failing one, and render channel ids or names as one list string so results
 * compare in a single assertion. Channels are saved through ApplicationUserChannelStore before a
 * launch so startup restores them, and savedIds reads that same store back after changes. Where
 * several backend calls match a path, the loops keep the last one.
 */
package com.obdaro.mlndata;

import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.obdaro.android.mln.AppTest;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.TesterLoginActivity;
import com.obdaro.android.mln.app.data.ApplicationUserChannelStore;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.ContentChannel;
import com.obdaro.mlndata.channels.GenericChannelManager;
import com.obdaro.mlndata.channels.UserChannel;
import com.obdaro.mlndata.channels.lookups.ChannelIdLookup;
import com.obdaro.mlndata.channels.users.UserChannelConfig;
import com.obdaro.mlndata.channels.weather.ChannelManagers;
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.exceptions.OkNetworkException;
import com.obdaro.mlndata.network.OkHttpNetworkClient;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.push.service.ChannelPushServiceImpl;
import com.obdaro.mlndata.push.service.GeneralPushServiceImpl;
import com.obdaro.mlndata.radar.data.RadarLayerData;
import com.obdaro.mlndata.radar.layer.RadarLayerSequence;
import com.obdaro.mlndata.radar.service.RadarLayer;
import com.obdaro.mlndata.radar.service.RadarRequestException;
import com.obdaro.mlndata.radar.service.WeatherDotComRadarService;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.obdaro.mlndata.weather.data.v0.WeatherLocationData;
import com.obdaro.mlndata.weather.data.v1.DailyForecastData;
import com.obdaro.mlndata.weather.data.v1.WeatherServiceConfig;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.obdaro.mlndata.weather.service.WeatherService.Units;
import com.google.common.collect.ImmutableList;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.LocalBackend;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import rx.Observable;
import rx.observers.TestSubscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Weather channels and data, radar, push and the app directory: from the app's start, and their rules. */
public class ServicesTest extends AppTest {
    /**
     * Serves as both hosts of a directly built WeatherChannelDiscovery and as the host of a
     * WeatherService base url, so those requests go to the same backend as the app's.
     */
    private static final String WX_HOST = "weather.backend.local";

    /** The app's own client (it sends every request to the backend stand-in). */
    private static OkNetwork net() {
        return MobileLocalNews.getNetworkService();
    }

    /**
     * toBlocking().single() waits for completion and throws if the Observable emits no value or
     * more than one, so each call also asserts exactly one result.
     */
    private static <T> T single(Observable<T> o) {
        return o.toBlocking().single();
    }

    /**
     * Waits at most 10 seconds for a terminal event; assertNoValues fails on any emitted item, and
     * get(0) throws if the Observable completed without error or timed out, so the caller always
     * gets the first error.
     */
    private static Throwable error(Observable<?> o) {
        TestSubscriber<Object> s = new TestSubscriber<>();
        o.subscribe(s);
        s.awaitTerminalEvent(10, TimeUnit.SECONDS);
        s.assertNoValues();
        return s.getOnErrorEvents().get(0);
    }

    /**
     * List.toString gives "[a, b]", and "[]" when there are no channels, which is the form every
     * assertion compares against.
     */
    private static String ids(Iterable<? extends ContentChannel> channels) {
        List<String> ids = new ArrayList<>();
        for (ContentChannel c : channels) ids.add(c.getChannelId());
        return ids.toString();
    }

    /**
     * Collects the emitted channels through AppTest's all() and keeps only their display names,
     * e.g. "[Asheville, NC]".
     */
    private static String names(Observable<WeatherContentChannel> channels) {
        List<String> names = new ArrayList<>();
        for (WeatherContentChannel c : all(channels)) names.add(c.getName());
        return names.toString();
    }

    /**
     * Only the user-push flag is set on the config; every other setting comes from the builder's
     * defaults.
     */
    private static UserChannel saved(String id, boolean push) {
        return new UserChannel(id, new UserChannelConfig.Builder().setUserPush(push).build());
    }

    /**
     * Builds a fresh store on the app context, so the result is what was persisted rather than
     * what the manager holds in memory.
     */
    private static String savedIds() {
        List<String> ids = new ArrayList<>();
        for (UserChannel c : new ApplicationUserChannelStore(app()).restoreUserChannels()) ids.add(c.getChannelId());
        return ids.toString();
    }

    // ---- the jobs, from the app's start ----

    @Test
    public void weatherChannelsByNameAndPositionAndTheUsersOwn() throws Exception {
        // Saved before the launch so startup restores them; "wx-gone" is an id the server does not
        // resolve, as the next assertion shows.
        new ApplicationUserChannelStore(app()).storeUserChannels(ImmutableList.of(saved("wx-28704", false), saved("wx-gone", true)));
        launch(HomeScreenActivity.class);
        WeatherModule module = MobileLocalNews.getWeatherModule();
        ChannelManager<WeatherContentChannel> manager = module.getManager();
        // the saved channels were looked up by id; one the server doesn't know stays saved but isn't shown
        assertEquals("[wx-28704]", ids(manager.getAllChannels()));
        // the app's position (the default one: the device has none) found its channel
        assertEquals("wx-28801", module.getState().getResolvedLocationChannel().get().getChannelId());

        // Name lookups ignore case ("Ashe" and "ARDEN" both match), and an unknown name yields an
        // empty list rather than an error.
        WeatherChannelDiscovery discovery = module.getDiscovery();
        assertEquals("[Asheville, NC]", names(discovery.lookupChannelByName("Ashe")));
        assertEquals("[Arden, NC]", names(discovery.lookupChannelByName("ARDEN")));
        assertEquals("[]", names(discovery.lookupChannelByName("Nowhere")));
        // Only the first result is checked for this position, since a geo lookup may return more
        // than one channel; (0, 0) matches none.
        assertEquals("Arden, NC", all(discovery.lookupChannelByGeo(35.47, -82.52)).get(0).getName());
        assertEquals("[New York, NY]", names(discovery.lookupChannelByGeo(40.751, -73.99)));
        assertEquals("[]", names(discovery.lookupChannelByGeo(0, 0)));

        // Adding Asheville puts it after the restored channel, and the unresolved "wx-gone" is
        // still written, after every shown channel: [wx-28704] plus the new one, then wx-gone.
        manager.setChannelConfig(all(discovery.lookupChannelByName("asheville")).get(0), UserChannelConfig.DEFAULT);
        assertEquals("[wx-28704, wx-28801, wx-gone]", savedIds());
    }

    @Test
    public void currentConditionsForecastAndAlertsOfAChannel() throws Exception {
        launch(HomeScreenActivity.class);
        WeatherService service = MobileLocalNews.getWeatherModule().getService();

        // Units decide the scale of the returned numbers: the same service gives Asheville's
        // temperature in imperial and Arden's in metric.
        WeatherLocationData asheville = single(service.getLocationData("wx-28801", Units.IMPERIAL));
        assertEquals("Asheville, NC", asheville.getObserved().getLocation().getFullName());
        assertEquals(Integer.valueOf(58), asheville.getObserved().getTemperature());
        assertEquals("Flood Watch", asheville.getAlerts().get(0).getTitle());
        WeatherLocationData arden = single(service.getLocationData("wx-28704", Units.METRIC));
        assertEquals(Integer.valueOf(14), arden.getObserved().getTemperature());
        assertTrue(arden.getAlerts().isEmpty());

        DailyForecastData forecast = single(service.getDailyForecast("wx-28801", Units.IMPERIAL));
        assertEquals(5, forecast.getDays().size());
        assertEquals(Integer.valueOf(62), forecast.getDays().get(0).getHigh());
        // The page url comes from the app's weather config, with the channel id and app id filled
        // in and the units appended.
        assertEquals("https://weather.backend.local/wx/forecast?channel=wx-28801&app=1479&units=metric",
                service.getForecastPageUrl("wx-28801", Units.METRIC).get());
        // an unknown location: the widget's request fails (it then shows its error state)
        assertTrue(error(service.getDailyForecast("wx-00000", Units.IMPERIAL)) instanceof OkNetworkException);
    }

    @Test
    public void radarScreenLoadsTheNewestFrameOfTheSeries() throws Exception {
        // Opening category 301 through the deep link shows the radar screen; the wait holds until
        // the screen has asked the backend for at least one radar tile.
        open("mln://local/nav/30/301", ViewCategoryActivity.class);
        idleUntil(() -> backend.count("/v2/TileServer/tile/radar") > 0);
        LocalBackend.Call tile = null;
        // Keeps the last tile request, so the assertions see the most recent frame requested.
        for (LocalBackend.Call c : backend.calls) if (c.path.equals("/v2/TileServer/tile/radar")) tile = c;
        assertEquals("sample-radar-key", tile.param("apiKey"));
        assertTrue(tile.param("xyz").matches("\\d+:\\d+:\\d+"));
        // Frames fall on 300-second boundaries, and the expected newest is the previous full
        // frame: at 1000 s, 1000 / 300 = 3, minus 1 is 2, times 300 is 600. The 300-second
        // tolerance covers a boundary passing between the request and this check.
        long newest = (System.currentTimeMillis() / 1000 / 300 - 1) * 300;
        assertTrue(tile.param("ts"), Math.abs(Long.parseLong(tile.param("ts")) - newest) <= 300);

        // another layer, through the service the weather loader built
        HttpUrl sat = single(MobileLocalNews.getWeatherModule().getRadarService().getRadarSequence(RadarLayer.SAT)).getLatestTileUrl();
        // The latest tile url of the SAT layer keeps the tile server path, with the layer name as
        // its last segment.
        assertEquals("/v2/TileServer/tile/sat", sat.encodedPath());
        // Adding a tile coordinate in the same z:x:y form as the radar request turns the url into
        // a tile request, which the backend answers with a PNG.
        Response png = single(net().getUrl(sat.newBuilder().addQueryParameter("xyz", "34:49:7").build().toString()));
        assertEquals("image/png", png.header("Content-Type"));
        // Closes the response body so its connection is released.
        png.close();
    }

    @Test
    public void pushSubscriptionsAreRenewedAtStartAndCanBeUndone() throws Exception {
        // Opt-in is stored before the launch, so the startup push registration runs with it.
        Persistence.setUserOptInStatus(MobileLocalNews.getSharedPreferences(app()), 1);
        new ApplicationUserChannelStore(app()).storeUserChannels(ImmutableList.of(saved("wx-28801", true), saved("wx-28704", false)));
        launch(HomeScreenActivity.class);
        PushModule push = MobileLocalNews.getPushModule();
        final String token = push.getGcmPushToken().get();
        // Startup work is asynchronous, so this waits for both subscriptions under the token and
        // exactly one unsubscribe request before checking the set.
        idleUntil(() -> backend.subscriptions.containsKey(token) && backend.subscriptions.get(token).size() == 2
                && backend.count("/push/v1/unsubscribe") == 1);
        assertEquals("[general, wx-28801]", backend.subscriptions.get(token).toString());

        // Undoing a channel returns a result marked not subscribed, undoing general echoes the
        // token, and afterwards the backend holds no subscription for it.
        assertFalse(single(push.getChannelPushService().unsubscribeToChannel(token, "wx-28801")).getSubscribed());
        assertEquals(token, single(push.getGeneralPushService().unsubscribeFromGeneral(token)).getToken());
        assertTrue(backend.subscriptions.get(token).isEmpty());
    }

    @Test
    public void appDirectoryLoginListsTheAccountsAppsOrRefuses() throws Exception {
        // The capitalised address still logs in; the later lowercase attempt fails only because of
        // its password.
        TesterLoginActivity activity = login("Tester@samplenews.example", "sample-tester");
        final AutoCompleteTextView apps = (AutoCompleteTextView) activity.findViewById(R.id.enter_app_name);
        // The app list arrives asynchronously after the login, so the wait holds until the adapter
        // has entries.
        idleUntil(() -> apps.getAdapter().getCount() > 0);
        assertEquals(1, apps.getAdapter().getCount());
        assertEquals("Sample News", apps.getAdapter().getItem(0).toString());

        final TextView error = (TextView) login("tester@samplenews.example", "wrong").findViewById(R.id.tester_login_error);
        idleUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(app().getString(R.string.tester_login_failed), error.getText().toString());
    }

    /**
     * Builds a fresh activity for each attempt, fills both fields, clicks, and runs the main
     * looper's queued work before returning; asynchronous results still need the callers'
     * idleUntil.
     */
    private static TesterLoginActivity login(String email, String password) {
        TesterLoginActivity activity = Robolectric.buildActivity(TesterLoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.tester_email)).setText(email);
        ((EditText) activity.findViewById(R.id.tester_password)).setText(password);
        activity.findViewById(R.id.tester_login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // ---- rules ----

    @Test
    public void channelManagerKeepsTheUsersOrderChoicesAndWhatItCannotResolve() throws Exception {
        // Holds wx-28801 twice with different push choices; the assertions below show the first
        // entry, with push on, is the one kept.
        ApplicationUserChannelStore store = new ApplicationUserChannelStore(app());
        store.storeUserChannels(ImmutableList.of(saved("wx-28801", true), saved("wx-gone", true), saved("wx-28704", false),
                saved("wx-28801", false)));
        WeatherChannelDiscovery discovery = new WeatherChannelDiscovery(net(), WX_HOST, WX_HOST);
        // createManager emits one manager once the saved ids have been looked up; wx-gone does not
        // resolve and the duplicate collapses into one channel.
        GenericChannelManager<WeatherContentChannel> manager = single(GenericChannelManager.createManager(discovery, store));

        assertEquals("[wx-28801, wx-28704]", ids(manager.getAllChannels()));
        assertTrue(manager.getConfig("wx-28801").isUserPush());
        // From position 1, an offset of -3 would go past the start, and the channel simply ends up
        // first.
        manager.moveChannel("wx-28704", -3);
        assertEquals("[wx-28704, wx-28801]", ids(manager.getAllChannels()));
        // Swannanoa has no push on the server: the user's choice alone doesn't make it a push channel
        manager.setChannelConfig(single(discovery.lookupChannelById("wx-28778")), new UserChannelConfig.Builder().setUserPush(true).build());
        // wx-28704 is out because it was saved without push, so only wx-28801 remains.
        assertEquals("[wx-28801]", ids(ChannelManagers.toUserPushChannels().apply(manager)));
        manager.removeChannel("wx-28801");
        // Removing wx-28801 leaves the shown channels in order with the new wx-28778 last among
        // them, and the unresolved wx-gone still at the end.
        assertEquals("[wx-28704, wx-28778, wx-gone]", savedIds());
        // Index 1 is wx-28778, which keeps the user's push choice even though the server offers no
        // push for it.
        assertTrue(store.restoreUserChannels().get(1).getConfig().isUserPush());

        // A lookup of an unknown id fails with ChannelNotFoundError instead of emitting nothing.
        assertTrue(error(discovery.lookupChannelById("wx-gone")) instanceof ChannelIdLookup.ChannelNotFoundError);
        // Truncated JSON under the store's preference key: restoring must cope with data it cannot
        // parse.
        MobileLocalNews.getSharedPreferences(app()).edit()
                .putString("ApplicationUserChannelStore.PREFS_USER_CHANNELS", "[{\"channelId\":").commit();
        // Unreadable saved data restores as an empty list rather than throwing.
        assertTrue(store.restoreUserChannels().isEmpty());
    }

    @Test
    public void discoveryThatFailsFindsNothing() {
        // nothing listens on https://127.0.0.1 (the request isn't sent to the backend)
        WeatherChannelDiscovery down = new WeatherChannelDiscovery(new OkHttpNetworkClient(new OkHttpClient()), "127.0.0.1", "127.0.0.1");
        // A discovery whose requests fail returns empty lists for name and geo lookups, while an
        // id lookup still fails.
        assertEquals("[]", names(down.lookupChannelByName("asheville")));
        assertEquals("[]", names(down.lookupChannelByGeo(35.6, -82.55)));
        assertTrue(error(down.lookupChannelById("wx-28801")) instanceof ChannelIdLookup.ChannelNotFoundError);
        try {
            // A name shorter than 3 characters is rejected by a synchronous throw, not through the
            // Observable.
            down.lookupChannelByName("as");
            throw new AssertionError("a name needs 3 characters");
        } catch (IllegalArgumentException expected) {
            // as the search screen expects
        }
    }

    @Test
    public void weatherConfigSetsDaysAndTheForecastPageAndUnitsChooseTheScale() {
        // Truncated JSON maps to null rather than throwing.
        assertNull(RxDataUtils.mapJsonFromString(WeatherServiceConfig.class).call("{\"forecastDays\":"));
        WeatherServiceConfig config = RxDataUtils.mapJsonFromString(WeatherServiceConfig.class)
                .call("{\"forecastPageUrl\":\"https://w.example/_APP_ID_/page?x=_APP_ID_x&c=_CHANNEL_ID_\",\"forecastDays\":3}");
        // App id "1479" and a base url under /wx/ on WX_HOST, so the forecast request below can be
        // found among the backend calls by its path.
        WeatherService service = new WeatherService(net(), config, "1479", "https://" + WX_HOST + "/wx/");
        // Imperial appends units=us, and the placeholders are filled as this expected string
        // shows.
        assertEquals("https://w.example/_APP_ID_/page?x=1479x&c=wx-28801&units=us",
                service.getForecastPageUrl("wx-28801", Units.IMPERIAL).get());
        config = RxDataUtils.mapJsonFromString(WeatherServiceConfig.class).call("{\"forecastPageUrl\":\"https://w.example/_APP_ID_/_CHANNEL_ID_\"}");
        // With metric the units parameter is added as a query string ("?units=metric"), since this
        // url has none of its own.
        assertEquals("https://w.example/1479/wx-1?units=metric",
                new WeatherService(net(), config, "1479", "https://x").getForecastPageUrl("wx-1", Units.METRIC).get());
        // A config without forecastPageUrl gives an absent page url rather than an error.
        assertFalse(new WeatherService(net(), RxDataUtils.mapJsonFromString(WeatherServiceConfig.class).call("{}"), "1479", "https://x")
                .getForecastPageUrl("wx-1", Units.METRIC).isPresent());

        DailyForecastData metric = single(service.getDailyForecast("wx-28801", Units.METRIC));
        // forecastDays from the config (3) limits the days returned, in place of the five the
        // app's own config gave.
        assertEquals(3, metric.getDays().size());
        assertEquals(Integer.valueOf(17), metric.getDays().get(0).getHigh());
        LocalBackend.Call call = null;
        for (LocalBackend.Call c : backend.calls) if (c.path.equals("/wx/v1/forecast/daily/wx-28801")) call = c;
        // The request carries the units, the configured day count and the app id, in that order.
        assertEquals("units=metric&days=3&appId=1479", call.query);
    }

    @Test
    public void radarSequenceOrdersFramesAndFailsWithoutThem() {
        HttpUrl base = HttpUrl.parse("https://api.weather.com/v2/TileServer?apiKey=k");
        // The frames are out of order and one lacks ts; the latest url uses 1200, the largest
        // timestamp, not the last frame listed.
        RadarLayerData frames = RxDataUtils.gson().fromJson("{\"series\":[{\"ts\":600},{\"ts\":1200},{},{\"ts\":900}]}", RadarLayerData.class);
        assertEquals("https://api.weather.com/v2/TileServer/tile/temp?apiKey=k&ts=1200",
                RadarLayerSequence.create(base, RadarLayer.TEMP, frames).getLatestTileUrl().toString());
        try {
            // An empty series has no latest frame, so create rejects it with
            // IllegalArgumentException.
            RadarLayerSequence.create(base, RadarLayer.TEMP, RxDataUtils.gson().fromJson("{\"series\":[]}", RadarLayerData.class));
            throw new AssertionError("a layer without frames has no sequence");
        } catch (IllegalArgumentException expected) {
            // the service turns it into a RadarRequestException
        }
        // With a key the tile server refuses, the failure reaches the subscriber as
        // RadarRequestException.
        assertTrue(error(new WeatherDotComRadarService(net(), "wrong-key").getRadarSequence(RadarLayer.RADAR)) instanceof RadarRequestException);
    }

    @Test
    public void pushRequestsNeedATokenAndFailOnRefusal() {
        GeneralPushServiceImpl general = new GeneralPushServiceImpl(net(), "https://push.backend.local/push/v0/register", "1479");
        // A null token is reported through the Observable's error, not thrown by the call.
        assertTrue(error(general.subscribeToGeneral(null)) instanceof IllegalArgumentException);
        // An app id the backend refuses ("9999") makes the request fail with OkNetworkException.
        assertTrue(error(new GeneralPushServiceImpl(net(), "https://push.backend.local/push/v0/register", "9999")
                .subscribeToGeneral("t1")) instanceof OkNetworkException);

        // a registration host may be given as a base url
        ChannelPushServiceImpl channels = new ChannelPushServiceImpl(net(), "https://push.backend.local/", "1479");
        // The base url without a path still reaches the subscribe endpoint, and the backend
        // records the channel under the token.
        assertTrue(single(channels.subscribeToChannel("t1", "wx-28704")).getSubscribed());
        assertEquals(Collections.singleton("wx-28704"), backend.subscriptions.get("t1"));
        // wx-28778 is refused by the server; the earlier test shows it has no push there.
        assertTrue(error(channels.subscribeToChannel("t1", "wx-28778")) instanceof OkNetworkException);
        // An empty channel id fails with IllegalArgumentException through the Observable.
        assertTrue(error(channels.unsubscribeToChannel("t1", "")) instanceof IllegalArgumentException);
    }
}
