/*
 * Exercises the weather features from the app's start, through deep links and launched activities
 * (forecast page, radar tiles and layers, location search, the welcome wizard and home-screen
 * alerts), then checks the presenters, the search adapter and the radar interactor directly. Every
 * network call goes to the shared local backend, whose recorded calls and push subscriptions the
 * tests read through calls() and backend.subscriptions; freshRecords() empties both before each
 * test. State the app reads when a screen opens, such as saved channels, the current channel and
 * temperature units, is written through the channel store and preferences first. The presenter
 * tests hand the presenters a recording Screen that logs each view call in order.
 */
package com.obdaro.android.mln.weather;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import backend.LocalBackend;
import com.obdaro.android.mln.AppTest;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.ChannelSelectionActivity;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.WarmWelcomeActivity;
import com.obdaro.android.mln.app.data.ApplicationUserChannelStore;
import com.obdaro.android.mln.app.data.ApplicationWeatherState;
import com.obdaro.android.mln.app.interactor.WeatherRadarInteractor;
import com.obdaro.android.mln.app.presenter.WeatherAlertPresenter;
import com.obdaro.android.mln.app.presenter.WeatherForecastPresenter;
import com.obdaro.android.mln.app.presenter.WeatherPresenter;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherImageOverlay;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherOverlayTileProvider;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherTileOverlay;
import com.obdaro.android.mln.app.ui.weather.search.WeatherSearchAdapter;
import com.obdaro.android.mln.app.ui.weather.search.WeatherSearchCompleteView;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.mlndata.channels.GenericChannelManager;
import com.obdaro.mlndata.channels.UserChannel;
import com.obdaro.mlndata.channels.users.UserChannelConfig;
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.radar.service.RadarLayer;
import com.obdaro.mlndata.radar.service.WeatherDotComRadarService;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.obdaro.mlndata.weather.data.v1.WeatherServiceConfig;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.android.gms.maps.model.TileProvider;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import host.AppStart;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The weather screens from the app's start (forecast, radar, location search, welcome wizard, alerts), and their rules. */
public class WeatherTest extends AppTest {
    /**
     * Given to WeatherChannelDiscovery for both of its host arguments; the forecast service's base
     * URL is built on it too.
     */
    private static final String WX_HOST = "weather.backend.local";

    /** The backend outlives a test: each test looks at its own calls and subscriptions. */
    @Before
    public void freshRecords() {
        // Without clearing, calls left by an earlier test would satisfy the idleUntil conditions
        // below at once.
        backend.calls.clear();
        backend.subscriptions.clear();
    }

    private static SharedPreferences prefs() {
        // The app's own preferences, the ones ApplicationWeatherState and Persistence are given in
        // these tests.
        return MobileLocalNews.getSharedPreferences(app());
    }

    private static WeatherChannelDiscovery discovery() {
        return new WeatherChannelDiscovery(MobileLocalNews.getNetworkService(), WX_HOST, WX_HOST);
    }

    private static WeatherContentChannel channel(String id) {
        // Blocks for the one channel the lookup emits; single() throws if it emits none or
        // several.
        return discovery().lookupChannelById(id).toBlocking().single();
    }

    /** The queries of the backend calls to a path, in order. */
    private static List<String> calls(String path) {
        List<String> found = new ArrayList<>();
        // Keeps the backend's order, so get(0) is the first call to that path.
        for (LocalBackend.Call c : backend.calls) if (c.path.equals(path)) found.add(c.query);
        return found;
    }

    private static TextView text(View root, String text) {
        // The first TextView whose text matches exactly, or null, which the waits treat as not yet
        // shown.
        for (TextView t : all(root, TextView.class, new ArrayList<TextView>())) if (t.getText().toString().equals(text)) return t;
        return null;
    }

    private static UserChannel saved(String id, boolean push) {
        // A saved channel whose config carries only the push choice.
        return new UserChannel(id, new UserChannelConfig.Builder().setUserPush(push).build());
    }

    // ---- the jobs, from the app's start ----

    @Test
    public void forecastShowsThePageOfTheUsersChosenLocationInTheUsersUnits() throws Exception {
        // the user picked Arden earlier (one of the user's channels) and reads temperatures in Celsius
        new ApplicationUserChannelStore(app()).storeUserChannels(ImmutableList.of(saved("wx-28704", false)));
        // METRIC here is what turns into units=metric in the page URL asserted below.
        prefs().edit().putString("ApplicationWeatherState.PREFS_CURRENT_CHANNEL", "wx-28704")
                .putString("ApplicationWeatherState.PREFS_TEMPERATURE_UNITS", "METRIC").commit();
        // The WebView's URL is awaited because the page loads only after the screen has read the
        // weather state.
        final ViewCategoryActivity forecast = open("mln://local/nav/30/300", ViewCategoryActivity.class);
        idleUntil(() -> forecast.findViewById(R.id.forecast_webview) != null
                && shadowOf((WebView) forecast.findViewById(R.id.forecast_webview)).getLastLoadedUrl() != null);
        // channel is the saved current channel, app is the app id 1479, units follow the
        // preference.
        assertEquals("https://weather.backend.local/wx/forecast?channel=wx-28704&app=1479&units=metric",
                shadowOf((WebView) forecast.findViewById(R.id.forecast_webview)).getLastLoadedUrl());
    }

    @Test
    public void radarShowsTheLayersTilesAtTheLocationAndSwitchesLayerAndAnimation() throws Exception {
        final ViewCategoryActivity radar = open("mln://local/nav/30/301", ViewCategoryActivity.class);
        // the tile of Asheville (35.6, -82.55) at the radar's zoom 7 is among those asked for
        idleUntil(() -> calls("/v2/TileServer/tile/radar").toString().contains("xyz=34:50:7"));
        // The message argument prints every radar tile query if the expected tile is missing.
        assertTrue(calls("/v2/TileServer/tile/radar").toString(), calls("/v2/TileServer/tile/radar").toString().contains("xyz=34:50:7"));

        radar.findViewById(R.id.layer_selection_button).performClick();
        AlertDialog layers = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ten layers are offered; index 1 is Clouds, and picking it moves the tile requests to the
        // clouds path.
        assertEquals(10, layers.getListView().getCount());
        assertEquals("Clouds", layers.getListView().getAdapter().getItem(1));
        shadowOf(layers.getListView()).performItemClick(1);
        idleUntil(() -> !calls("/v2/TileServer/tile/clouds").isEmpty());
        assertFalse(calls("/v2/TileServer/tile/clouds").isEmpty());
        assertFalse(radar.findViewById(R.id.action_button).isShown()); // no animation for clouds

        radar.findViewById(R.id.layer_selection_button).performClick();
        // Index 0 goes back to a layer with animation, so the action button shows again.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        idleUntil(() -> radar.findViewById(R.id.action_button).isShown());
        radar.findViewById(R.id.action_button).performClick(); // play the animated radar of the region shown
        idleUntil(() -> !calls("/v2/maps/dynamic").isEmpty());
        String map = calls("/v2/maps/dynamic").get(0);
        // The dynamic-map query is built from the region shown: its bbox starts with the western
        // longitude, in the -80s near Asheville, and the API key comes last.
        assertTrue(map, map.startsWith("product=radar&format=gif&animate=true&bbox=-8") && map.endsWith("apiKey=sample-radar-key"));
    }

    @Test
    public void searchingALocationByNameAndPickingItMakesItTheUsersWeatherChannel() throws Exception {
        final ViewCategoryActivity radar = open("mln://local/nav/30/301", ViewCategoryActivity.class);
        idleUntil(() -> radar.findViewById(R.id.location_selection_button) != null);
        radar.findViewById(R.id.location_selection_button).performClick();
        // The location button starts ChannelSelectionActivity, whose list names the channel of the
        // device's location.
        ChannelSelectionActivity picker = (ChannelSelectionActivity) AppStart.run(app(),
                shadowOf(app()).getNextStartedActivity(), ChannelSelectionActivity.class, 10_000);
        assertTrue(text(picker.getWindow().getDecorView(), "Current location (Asheville, NC)") != null);

        picker.findViewById(R.id.add_location_button).performClick();
        // The search dialog fragment is added on the main looper, so the looper is idled before it
        // is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.DialogFragment search = (android.app.DialogFragment) picker.getFragmentManager()
                .findFragmentByTag(ChannelSelectionActivity.TAG + ".FRAGMENT_SEARCH");
        final WeatherSearchCompleteView field = (WeatherSearchCompleteView) search.getDialog().findViewById(R.id.search_view);
        // Suggestions arrive from the backend asynchronously; "arden" has exactly one match.
        field.setText("arden");
        idleUntil(() -> field.getAdapter().getCount() > 0);
        assertEquals(1, field.getAdapter().getCount());
        assertEquals("Arden, NC", ((WeatherContentChannel) field.getAdapter().getItem(0)).getName());
        // Picking the match finishes the picker and makes wx-28704 both the active channel and the
        // first saved user channel.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);

        assertTrue(picker.isFinishing());
        assertEquals("wx-28704", MobileLocalNews.getWeatherModule().getState().getUserActivatedChannelId().get());
        assertEquals("wx-28704", new ApplicationUserChannelStore(app()).restoreUserChannels().get(0).getChannelId());
    }

    @Test
    public void welcomeWizardRecordsThePushAnswerAndTheLocationPickedForWeatherAlerts() throws Exception {
        final WarmWelcomeActivity welcome = launch(WarmWelcomeActivity.class);
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount()); // breaking news, then weather alerts
        // The first page's button moves the pager on; a second of looper time lets that move
        // finish before the page is checked.
        welcome.findViewById(R.id.progress_one).findViewById(R.id.progress_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, pager.getCurrentItem());

        // The search field opens inside the wizard itself, not in another activity.
        welcome.findViewById(R.id.alert_location_button).performClick();
        final WeatherSearchCompleteView field = (WeatherSearchCompleteView) welcome.findViewById(R.id.search_view);
        field.setText("arden");
        idleUntil(() -> field.getAdapter().getCount() == 1);
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // The picked name is written back onto the button.
        assertEquals("Arden, NC", ((TextView) welcome.findViewById(R.id.alert_location_button)).getText().toString());
        TextView done = (TextView) welcome.findViewById(R.id.progress_two).findViewById(R.id.progress_button);
        // On the last page the progress button reads Done, and its tap ends the wizard.
        assertEquals("Done", done.getText().toString());
        done.performClick();

        final String token = MobileLocalNews.getPushModule().getGcmPushToken().get();
        // The push token keys the backend's subscription record; the wait needs both topics,
        // general news and the picked channel.
        idleUntil(() -> backend.subscriptions.containsKey(token) && backend.subscriptions.get(token).size() == 2);
        assertEquals("[general, wx-28704]", backend.subscriptions.get(token).toString());
        // The push answer, the prompt flag, the active channel and the saved channel with push on
        // are all recorded before the wizard closes.
        assertEquals(1, Persistence.getUserOptInStatus(prefs()));
        assertTrue(Persistence.wasUserPromptedForWeather(prefs()));
        assertEquals("wx-28704", MobileLocalNews.getWeatherModule().getState().getUserActivatedChannelId().get());
        assertTrue(new ApplicationUserChannelStore(app()).restoreUserChannels().get(0).getConfig().isUserPush());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void aWeatherAlertOfTheUsersAlertLocationShowsOnTheHomeScreenAndOpensItsDetails() throws Exception {
        // The same values the welcome wizard records, set before the home screen opens, with
        // Asheville saved and push on.
        Persistence.setUserOptInStatus(prefs(), 1);
        Persistence.setUserPromptedForWeather(prefs(), true);
        new ApplicationUserChannelStore(app()).storeUserChannels(ImmutableList.of(saved("wx-28801", true)));
        final HomeScreenActivity home = launch(HomeScreenActivity.class);
        idleUntil(() -> text(home.getWindow().getDecorView(), "Flood Watch for Asheville, NC") != null);
        View alert = text(home.getWindow().getDecorView(), "Flood Watch for Asheville, NC");
        while (!(alert.getParent() instanceof RecyclerView)) alert = (View) alert.getParent();
        alert.performClick();

        final ViewArticleStreamSetActivity details = (ViewArticleStreamSetActivity) AppStart.run(app(),
                shadowOf(app()).getNextStartedActivity(), ViewArticleStreamSetActivity.class, 10_000);
        final ViewPager pages = (ViewPager) details.findViewById(R.id.articlePager);
        idleUntil(() -> pages.getAdapter() != null && pages.getAdapter().getCount() > 0);
        PagerAdapter adapter = pages.getAdapter();
        // instantiateItem returns the current page's fragment, so its WebView can be reached.
        final Fragment page = (Fragment) adapter.instantiateItem(pages, pages.getCurrentItem());
        idleUntil(() -> page.getView() != null && !all(page.getView(), WebView.class, new ArrayList<WebView>()).isEmpty()
                && shadowOf(all(page.getView(), WebView.class, new ArrayList<WebView>()).get(0)).getLastLoadDataWithBaseURL() != null);
        // The alert is rendered as HTML loaded with a base URL; its data carries the title as JSON
        // and the description text.
        String html = shadowOf(all(page.getView(), WebView.class, new ArrayList<WebView>()).get(0)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("\"title\":\"Flood Watch for Asheville, NC\"") && html.contains("Heavy rain may cause flooding"));
    }

    // ---- rules ----

    /** A recording view for the presenters. */
    private static class Screen implements WeatherPresenter.View, WeatherForecastPresenter.View, WeatherAlertPresenter.WelcomeView {
        /**
         * Each view call adds one entry in order, so a presenter's output reads as one list.
         */
        final List<String> shown = new ArrayList<>();

        @Override public void showError(String error) { shown.add("error"); }
        @Override public void showRadar(String channelId) { shown.add("radar " + channelId); }
        @Override public void showForecast(String channelId) { shown.add("forecast " + channelId); }
        @Override public void displayForecastForUrl(String url) { shown.add(url); }
        @Override public void setLocationName(String name) { shown.add(name); }
        @Override public void setAlertChecked(boolean on) { shown.add("checked " + on); }
        @Override public void setAlertEnabled(boolean enabled) { shown.add("enabled " + enabled); }
    }

    @Test
    public void aWeatherLinkOpensTheRadarOrForecastOfItsChannelAndRefusesOneWithoutAChannel() {
        Screen screen = new Screen();
        WeatherPresenter presenter = new WeatherPresenter();
        presenter.attachView(screen);
        // Parameter order does not matter; an empty channel yields error, and an unknown type such
        // as traffic adds nothing, so four links give three entries.
        presenter.loadTargetUri(android.net.Uri.parse("https://x/wx?type=radar&channel=wx-28704"));
        presenter.loadTargetUri(android.net.Uri.parse("https://x/wx?channel=wx-28801&type=forecast"));
        presenter.loadTargetUri(android.net.Uri.parse("https://x/wx?type=forecast&channel="));
        presenter.loadTargetUri(android.net.Uri.parse("https://x/wx?type=traffic&channel=wx-28801"));
        assertEquals("[radar wx-28704, forecast wx-28801, error]", screen.shown.toString());
    }

    @Test
    public void forecastIsOfTheChannelAskedForElseTheUsersAndAMissingPageIsReported() {
        WeatherContentChannel asheville = channel("wx-28801"), arden = channel("wx-28704");
        WeatherServiceConfig config = RxDataUtils.mapJsonFromString(WeatherServiceConfig.class)
                .call("{\"forecastPageUrl\":\"https://weather.backend.local/wx/forecast?channel=_CHANNEL_ID_&app=_APP_ID_\"}");
        WeatherService service = new WeatherService(MobileLocalNews.getNetworkService(), config, "1479", "https://" + WX_HOST + "/wx");
        ApplicationWeatherState state = new ApplicationWeatherState(prefs(), Optional.of(arden), asheville);
        Screen screen = new Screen();
        WeatherForecastPresenter presenter = new WeatherForecastPresenter(state, service);
        // With no channel made active, the first attach shows the Optional's channel, Arden
        // (wx-28704); after setChannelToActive(asheville) it shows wx-28801, and setChannelId
        // overrides both.
        presenter.attachView(screen);            // the location's channel
        state.setChannelToActive(asheville);
        presenter.attachView(screen);            // the one the user picked
        presenter.setChannelId("wx-28778");      // the one a link asks for
        String page = "https://weather.backend.local/wx/forecast?channel=%s&app=1479&units=us";
        assertEquals(ImmutableList.of(String.format(page, "wx-28704"), String.format(page, "wx-28801"), String.format(page, "wx-28778")), screen.shown);

        Screen none = new Screen();
        new WeatherForecastPresenter(state, new WeatherService(MobileLocalNews.getNetworkService(),
                RxDataUtils.mapJsonFromString(WeatherServiceConfig.class).call("{}"), "1479", "https://x")).attachView(none);
        assertEquals("[error]", none.shown.toString());
    }

    @Test
    public void locationSearchSuggestsTheNearbyChannelsUntilThreeLettersAreTypedThenTheMatches() throws Exception {
        WeatherSearchAdapter adapter = new WeatherSearchAdapter(discovery());
        adapter.setDefaultChannels(ImmutableList.of(channel("wx-28801"), channel("wx-28778")));
        // "ar" and the single space are under three characters and show the defaults; "arden"
        // matches one channel, "nowhere" none.
        String[] typed = {"ar", "arden", "nowhere", " "};
        String[] shown = new String[typed.length];
        for (int i = 0; i < typed.length; i++) {
            final boolean[] done = {false};
            // Filtering runs off the main thread and calls back with the count; done is a
            // one-element array so the lambda can set it.
            adapter.getFilter().filter(typed[i], count -> done[0] = true);
            idleUntil(() -> done[0]);
            StringBuilder names = new StringBuilder();
            // Names are joined with ";" so each attempt becomes one string, empty when nothing
            // matched.
            for (int j = 0; j < adapter.getCount(); j++) names.append(adapter.getItem(j).getName()).append(';');
            shown[i] = names.toString();
        }
        assertEquals("[Asheville, NC;Swannanoa, NC;, Arden, NC;, , Asheville, NC;Swannanoa, NC;]", java.util.Arrays.toString(shown));
    }

    @Test
    public void welcomeWeatherPageWithAlertsOffKeepsTheLocationWithoutPushAndACancelOnlyMarksThePrompt() throws Exception {
        ApplicationUserChannelStore store = new ApplicationUserChannelStore(app());
        GenericChannelManager<WeatherContentChannel> manager = GenericChannelManager.createManager(discovery(), store).toBlocking().single();
        // Asheville fills both of the state's channels, so the presenter starts from it with
        // alerts enabled and checked.
        ApplicationWeatherState state = new ApplicationWeatherState(prefs(), Optional.of(channel("wx-28801")), channel("wx-28801"));
        Screen screen = new Screen();
        WeatherAlertPresenter presenter = new WeatherAlertPresenter(state, manager);
        presenter.attachView(screen);
        presenter.setLocation(channel("wx-28778")); // Swannanoa has no alerts: the switch is disabled
        // Switching to Swannanoa disables the switch but leaves it checked.
        assertEquals("[Asheville, NC, enabled true, checked true, Swannanoa, NC, enabled false, checked true]", screen.shown.toString());

        // Cancel only records that the user was prompted; no channel is saved.
        presenter.onWizardCancelled(app());
        assertTrue(Persistence.wasUserPromptedForWeather(prefs()));
        assertTrue(store.restoreUserChannels().isEmpty());

        // With alerts off, completing makes the picked location active and stores it without push,
        // and subscribes nothing.
        presenter.setAlertEnabled(false);
        presenter.onWizardComplete(app());
        assertEquals("wx-28778", state.getUserActivatedChannelId().get());
        assertEquals("wx-28778", store.restoreUserChannels().get(0).getChannelId());
        assertFalse(store.restoreUserChannels().get(0).getConfig().isUserPush());
        assertTrue(backend.subscriptions.isEmpty());
    }

    @Test
    public void radarReceivesTheAnimatedImageOfTheRegionOrAFailureAndTilesAreAskedByPosition() throws Exception {
        final List<Object> got = new ArrayList<>();
        WeatherRadarInteractor.Receiver receiver = new WeatherRadarInteractor.Receiver() {
            // Sequence results record the tile URL, image results the first four bytes of the
            // data, and failures the word failed.
            @Override public void overlaySequenceAvailable(RadarLayer layer, WeatherTileOverlay overlay) { got.add(overlay.getUrl()); }
            @Override public void overlayImageAvailable(WeatherImageOverlay overlay) { got.add(new String(overlay.getImageData(), 0, 4)); }
            @Override public void radarSequenceFailed(Throwable error) { got.add("failed"); }
        };
        WeatherRadarInteractor radar = new WeatherRadarInteractor.Impl(
                new WeatherDotComRadarService(MobileLocalNews.getNetworkService(), "sample-radar-key"), MobileLocalNews.getNetworkService());
        // The bbox is written as west,south,east,north with four decimals: (34.5, 36.5, -83.5,
        // -81.5) gives -83.5000,34.5000,-81.5000,36.5000, commas encoded as %2C, followed by w=320
        // and h=300.
        radar.fetchAnimatedRadarOverlayImage(34.5, 36.5, -83.5, -81.5, 320, 300, receiver);
        idleUntil(() -> got.size() == 1);
        radar.fetchAnimatedRadarOverlayImage(34.5, 36.5, -83.5, -81.5, 0, 300, receiver); // the server refuses a 0 width
        idleUntil(() -> got.size() == 2);
        // The wrong API key makes the sequence request fail.
        new WeatherRadarInteractor.Impl(new WeatherDotComRadarService(MobileLocalNews.getNetworkService(), "wrong-key"),
                MobileLocalNews.getNetworkService()).fetchOverlaySequence(RadarLayer.CLOUDS, receiver);
        idleUntil(() -> got.size() == 3);
        // GIF8 are the first bytes of a GIF file, so the image arrived; the zero width and the
        // wrong key both end in failure.
        assertEquals("[GIF8, failed, failed]", got.toString());
        assertEquals("product=radar&format=gif&animate=true&bbox=-83.5000%2C34.5000%2C-81.5000%2C36.5000&w=320&h=300&apiKey=sample-radar-key",
                calls("/v2/maps/dynamic").get(0));

        radar.fetchOverlaySequence(RadarLayer.RADAR, receiver);
        idleUntil(() -> got.size() == 4);
        // The fourth result is the radar sequence's tile URL, an HttpUrl, handed to a tile
        // provider.
        final WeatherOverlayTileProvider tiles = new WeatherOverlayTileProvider(app(), new WeatherTileOverlay((okhttp3.HttpUrl) got.get(3)));
        // the map asks for tiles off the main thread; one outside the world at zoom 7 is answered with no tile
        assertNotSame(TileProvider.NO_TILE, Executors.newSingleThreadExecutor().submit(() -> tiles.getTile(34, 50, 7)).get());
        // At zoom 7 the grid is 2^7 = 128 tiles wide, so x = 300 lies outside it; (34, 50) is
        // Asheville's tile, since x = floor((180 - 82.55) / 360 × 128) = 34 and the Mercator y for
        // 35.6° north rounds down to 50.
        assertSame(TileProvider.NO_TILE, Executors.newSingleThreadExecutor().submit(() -> tiles.getTile(300, 50, 7)).get());
        // The first radar tile query names the tile asked for as x:y:zoom.
        assertTrue(calls("/v2/TileServer/tile/radar").get(0).endsWith("&xyz=34:50:7"));
    }
}
