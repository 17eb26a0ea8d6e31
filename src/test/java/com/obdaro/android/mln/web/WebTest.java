package com.obdaro.android.mln.web;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdaro.android.mln.AppTest;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.WeatherFragmentActivity;
import com.obdaro.android.mln.articles.web.extensions.MLNSignalExtension;
import com.obdaro.android.mln.articles.web.extensions.WebViewExtension;
import com.obdaro.android.mln.categoryviewer.SubcategoryPagerAdapter;
import com.obdaro.android.mln.categoryviewer.SubcategoryViewPager;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenBrowser;
import com.obdaro.android.mln.web.signals.OpenMedia;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.OpenWeatherFeature;
import com.obdaro.android.mln.web.signals.PageReadySignal;
import com.obdaro.android.mln.web.signals.PreSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.uri.MlnNavUri;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Web pages inside the app (the web view subcategory) and the mln:// signals they send. */
public class WebTest extends AppTest {

    // ---- job, from the app's start ----

    @Test
    public void eventsPageLoadsItsAddressForTheUserAndItsSignalsOpenScreensAndFullScreenVideo() throws Exception {
        // Category 10's subcategories are listed as 100 to 104 in ContentTest, so subcategory 102
        // sits at pager index 2, the index that web() reads.
        ViewCategoryActivity events = open("mln://local/nav/10/102", ViewCategoryActivity.class);
        SubcategoryViewPager pager = (SubcategoryViewPager) events.findViewById(R.id.pager);
        // The fragment's view and the page load both arrive asynchronously, so the test waits
        // until the WebView exists and has a last loaded URL; waiting for the view alone could
        // read a null URL.
        idleUntil(() -> web(pager) != null && shadowOf(web(pager)).getLastLoadedUrl() != null);
        WebView page = web(pager);
        // the settings' location stands in for the device's; the run is the session; temperatures in US units
        assertEquals("https://web.backend.local/1479/events.html?lat=35.6&lng=-82.55&zip=_POSTAL_CODE_&run="
                + MLNSession.getExistingInstance(events).getSessionId() + "&units=us", shadowOf(page).getLastLoadedUrl());

        // The client is called directly, as WebView would call it before each navigation; a true
        // result means the app consumed the URL and the view does not load it.
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Clearing earlier starts means each getNextStartedActivity below sees only the intent
        // produced by the call just before it.
        shadowOf(app()).clearNextStartedActivities();
        assertTrue(client.shouldOverrideUrlLoading(page, "mln://local/event?type=ready")); // handled, not loaded
        // The ready signal is consumed without starting any screen, so the queue stays empty.
        assertNull(shadowOf(app()).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(page, "mln://local/nav/20/201")); // an app link: its screen
        // The nav path's two segments become an MlnNavUri of category 20 and subcategory 201,
        // passed to the new screen as its target extra.
        Intent category = shadowOf(app()).getNextStartedActivity();
        assertEquals(ViewCategoryActivity.class.getName(), category.getComponent().getClassName());
        assertEquals(new MlnNavUri("20", "201"), category.getSerializableExtra(ViewCategoryActivity.EXTRA_TARGET_URI));

        // An open signal of type radar leads to the weather screen rather than to a media viewer.
        assertTrue(client.shouldOverrideUrlLoading(page, "mln://local/open?type=radar"));
        assertEquals(WeatherFragmentActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // a page of the site loads in place; a link the user taps goes to the browser
        assertFalse(client.shouldOverrideUrlLoading(page, "https://web.backend.local/1479/events.html?page=2"));
        // The anchor hit test result is set before the off-site URL is loaded, so the client
        // treats that load as a tapped link.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, null));
        assertTrue(client.shouldOverrideUrlLoading(page, "https://www.samplenews.example/events"));
        // The browser is reached with a plain ACTION_VIEW intent that carries the tapped URL as
        // its data.
        Intent browser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.samplenews.example/events", browser.getDataString());

        // a video of the page goes full screen on the theater, and back ends it
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        // Any view can act as the video here; the callback only records that the chrome client
        // asked to hide it.
        View video = new View(events);
        AtomicBoolean hidden = new AtomicBoolean();
        chrome.onShowCustomView(video, () -> hidden.set(true));
        // While the custom view is shown, the activity's content layout is gone and the video is
        // attached and visible.
        assertEquals(View.GONE, events.findViewById(R.id.contentLayout).getVisibility());
        assertTrue(video.isShown());
        // Back first ends the full-screen video instead of finishing the activity: it runs the
        // hide callback, restores the content layout and detaches the video.
        events.onBackPressed();
        assertTrue(hidden.get());
        assertFalse(events.isFinishing());
        assertEquals(View.VISIBLE, events.findViewById(R.id.contentLayout).getVisibility());
        assertFalse(video.isShown());
    }

    // ---- rules ----

    @Test
    public void signalsAreReadFromTheirPathAndParameters() {
        // PreSignal parses the raw URL. Each signal type's create then returns an Optional that is
        // empty when the path or parameters don't fit that type.
        OpenSignal image = OpenSignal.create(PreSignal.create("mln://local/open?type=image&index=2")).get();
        assertEquals(MediaItem.MediaType.IMAGE, ((OpenMedia) image).getTargetType());
        assertEquals(2, ((OpenMedia) image).getTargetIndex());
        // The index must be numeric, so a word index yields no signal.
        assertFalse(OpenSignal.create(PreSignal.create("mln://local/open?type=video&index=first")).isPresent());
        // A type without its index, or an index without its type, yields nothing.
        assertFalse(OpenSignal.create(PreSignal.create("mln://local/open?type=audio")).isPresent());
        assertFalse(OpenSignal.create(PreSignal.create("mln://local/open?index=1")).isPresent());
        // forecast maps to the weather feature, like radar does in the first test.
        assertTrue(OpenSignal.create(PreSignal.create("mln://local/open?type=forecast")).get() instanceof OpenWeatherFeature);
        // The url parameter is percent-decoded once, so the encoded slash, question mark and
        // equals sign come back literal in the intent's data.
        OpenSignal url = OpenSignal.create(PreSignal.create("mln://local/open?type=url&url=https%3A%2F%2Fa.example%2Fb%3Fc%3Dd")).get();
        assertEquals("https://a.example/b?c=d", url.getIntent(app(), null, null, null).get().getDataString());
        assertTrue(url instanceof OpenBrowser);

        // %20 decodes to a space in the label; the three parts are joined only so that one
        // assertion can check them all.
        AppEventSignal event = AppEventSignal.create(PreSignal.create("mln://local/event?category=Video&action=Play&label=Council%20meeting")).get();
        assertEquals("Video/Play/Council meeting", event.getEventCategory() + "/" + event.getEventAction() + "/" + event.getEventLabel());
        // A missing label reads as an empty string, while category and action are both required.
        assertEquals("", AppEventSignal.create(PreSignal.create("mln://local/event?category=Video&action=Play")).get().getEventLabel());
        assertFalse(AppEventSignal.create(PreSignal.create("mln://local/event?category=Video")).isPresent());
        // A ready event is not an app event; only PageReadySignal accepts it, and only when the
        // type is ready.
        assertFalse(AppEventSignal.create(PreSignal.create("mln://local/event?type=ready")).isPresent());
        assertTrue(PageReadySignal.create(PreSignal.create("mln://local/event?type=ready")).isPresent());
        assertFalse(PageReadySignal.create(PreSignal.create("mln://local/event?type=busy")).isPresent());

        // A nav signal with a url parameter yields the decoded target URL; without that parameter
        // there is no signal.
        assertEquals("http://example.com/page.html",
                NavigationSignal.create(PreSignal.create("mln://local/nav?url=http%3A%2F%2Fexample.com%2Fpage.html")).get().getTargetUrl());
        assertFalse(NavigationSignal.create(PreSignal.create("mln://local/nav")).isPresent());
        // not the app's scheme, or not a URI at all: no signal
        assertFalse(PageReadySignal.create(PreSignal.create("https://example.com/event?type=ready")).isPresent());
        // The space makes the string fail URI parsing, and such a PreSignal is not treated as an
        // MLN signal.
        assertFalse(PreSignal.create("mln://bad uri").isMLNSignal());
    }

    @Test
    public void theSignalExtensionHandsEachKnownSignalToItsReceiverAndLeavesTheRest() {
        // Each callback appends to this list in order, so the final assertion checks both which
        // receiver method ran and in what sequence.
        List<String> received = new ArrayList<>();
        SignalReceiver receiver = new SignalReceiver() {
            public void onAppEventSignal(AppEventSignal s) {
                received.add("event " + s.getEventAction());
            }

            public void onNavigationSignal(NavigationSignal s) {
                received.add("nav " + s.getTargetUrl());
            }

            public void onOpenSignal(OpenSignal s) {
                received.add("open " + s.getClass().getSimpleName());
            }

            public void onReadySignal() {
                received.add("ready");
            }
        };
        // processUrlLoad returns HANDLED for URLs the extension treats as signals and CONTINUE for
        // everything else.
        MLNSignalExtension extension = new MLNSignalExtension(receiver);
        WebView view = new WebView(app());
        // Index 0 is a valid image open, so onOpenSignal receives an OpenMedia.
        assertEquals(WebViewExtension.ProcessingStatus.HANDLED, extension.processUrlLoad(view, "mln://local/open?type=image&index=0"));
        assertEquals(WebViewExtension.ProcessingStatus.HANDLED, extension.processUrlLoad(view, "mln://local/nav?url=http%3A%2F%2Fa%2Fb"));
        assertEquals(WebViewExtension.ProcessingStatus.HANDLED, extension.processUrlLoad(view, "mln://local/event?category=C&action=A"));
        assertEquals(WebViewExtension.ProcessingStatus.HANDLED, extension.processUrlLoad(view, "mln://local/event?type=ready"));
        // a known signal that carries nothing usable is still the page's own: handled, nothing received
        assertEquals(WebViewExtension.ProcessingStatus.HANDLED, extension.processUrlLoad(view, "mln://local/open?type=teleport"));
        // A nav path without a url parameter is an app link, not a nav signal, so CONTINUE leaves
        // it to the WebViewClient, as with the app link in the first test.
        assertEquals(WebViewExtension.ProcessingStatus.CONTINUE, extension.processUrlLoad(view, "mln://local/nav/10/100"));
        // The https scheme is passed on even though its path and query look like a signal.
        assertEquals(WebViewExtension.ProcessingStatus.CONTINUE, extension.processUrlLoad(view, "https://a.example/open?type=image"));
        // The teleport open and the two CONTINUE URLs add nothing, so exactly four entries remain.
        assertEquals("[open OpenMedia, nav http://a/b, event A, ready]", received.toString());
    }

    /**
     * Returns the WebView inside the fragment at pager item 2, searched for within its view, or
     * null while that fragment has no view yet.
     */
    private static WebView web(SubcategoryViewPager pager) {
        View view = ((SubcategoryPagerAdapter) pager.getAdapter()).getItem(2).getView();
        return view == null ? null : find(view, WebView.class);
    }
}
