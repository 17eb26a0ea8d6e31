package com.obdaro.android.mln.articles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obdaro.android.mln.AppTest;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.paywall.AssistTextUtil;
import com.obdaro.android.mln.articles.paywall.PaywallFragment;
import com.obdaro.android.mln.articles.paywall.PaywallLoginActivity;
import com.obdaro.android.mln.articles.paywall.config.PaywallResources;
import com.obdaro.android.mln.articles.web.ArticlePage;
import com.obdaro.android.mln.articles.web.MlnInterstitialAdFragment;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.gallery.ViewImageGalleryActivity;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.utils.RxDataUtils;

import host.AppStart;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The article reader (pager, HTML template, ads between articles, share), its image gallery and its paywall. */
public class ArticleTest extends AppTest {

    // ---- jobs, from the app's start ----

    @Test
    public void readerDrawsTheArticleInTheTemplateSwipesPastAnAdToTheNextAndShares() throws Exception {
        // The link's last segment selects the start article, so page 0 must be local-1001.
        ViewArticleStreamSetActivity reader = open("mln://local/nav/10/100/local-1001", ViewArticleStreamSetActivity.class);
        ViewPager pager = pager(reader);
        idleUntil(() -> loaded(page(pager, 0)) != null);
        // The template is loaded as data under the template base url, with the article embedded as
        // a JSON object and the placeholder marker already replaced.
        ShadowWebView.LoadDataWithBaseURL first = loaded(page(pager, 0));
        assertEquals("https://feeds.backend.local/1479/templates/", first.baseUrl);
        assertTrue(first.data.contains("var article={\"guid\":\"local-1001\",\"title\":\"City council approves new downtown park\""));
        assertTrue(first.data.contains("<p>The city council voted 6-1 on Monday"));
        assertTrue(first.data.contains("renderArticle(document.getElementById('article'), article, application, false)"));
        assertFalse(first.data.contains("<!--MLN_ARTICLE-->"));
        // the page's script signals that it is drawn
        assertTrue(client(page(pager, 0)).shouldOverrideUrlLoading(web(page(pager, 0)), "mln://local/event?type=ready"));

        // half a second on the start page asks for an ad; it goes right after that page
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The ad takes position 1, so local-1002 moves to position 2, as the steps below confirm.
        idleUntil(() -> pager.getAdapter().getCount() == 7 && page(pager, 1) != null);
        assertTrue(page(pager, 1) instanceof MlnInterstitialAdFragment);

        // The pager is stepped through the ad one page at a time, as a swipe would do.
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        idleUntil(() -> loaded(page(pager, 2)) != null);
        assertEquals("local-1002", ((ArticlePage) page(pager, 2)).getArticleId());
        assertTrue(loaded(page(pager, 2)).data.contains("\"title\":\"High school robotics team heads to state finals\""));

        // The share chooser wraps the send intent in EXTRA_INTENT; its text carries the current
        // article's url and its subject carries the title.
        shadowOf(reader).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("https://www.samplenews.example/local-1002"));
        assertEquals("High school robotics team heads to state finals", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void anImageOfAnArticleOpensTheGalleryAtThatImage() throws Exception {
        ViewArticleStreamSetActivity reader = open("mln://local/nav/10/100/local-1001", ViewArticleStreamSetActivity.class);
        ViewPager pager = pager(reader);
        idleUntil(() -> loaded(page(pager, 0)) != null);
        // the template links the article's second picture as mln://local/open?type=image&index=1
        client(page(pager, 0)).shouldOverrideUrlLoading(web(page(pager, 0)), "mln://local/open?type=image&index=1");

        // The image link starts the gallery, which is brought up from the intent it was given;
        // index=1 makes position 1 current.
        ViewImageGalleryActivity gallery = (ViewImageGalleryActivity) AppStart.run(app(),
                shadowOf(app()).getNextStartedActivity(), ViewImageGalleryActivity.class, 20_000);
        ViewPager photos = (ViewPager) gallery.findViewById(R.id.galleryPager);
        idleUntil(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == 2 && page(photos, 1).getView() != null);
        assertEquals(1, photos.getCurrentItem());
        assertEquals("Council members vote", caption(page(photos, 1)));
        idleUntil(() -> backend.count(".*/photos/council-vote-640x360.jpg") > 0);
        assertEquals(1, backend.count(".*/photos/council-vote-640x360.jpg")); // only the gallery shows it

        // Swiping back shows the first picture with its own caption.
        photos.setCurrentItem(0);
        idleUntil(() -> page(photos, 0).getView() != null);
        assertEquals("The planned park", caption(page(photos, 0)));
    }

    @Test
    public void pastTheMeterThePaywallCoversTheReaderUntilASubscriberLogsIn() throws Exception {
        ViewArticleStreamSetActivity reader = open("mln://local/nav/10/100/local-1001", ViewArticleStreamSetActivity.class);
        ViewPager pager = pager(reader);
        idleUntil(() -> current(pager) instanceof ArticlePage);
        // Local is metered, 5 articles in 30 days: the sixth is refused (ads between articles don't count)
        List<String> read = new ArrayList<>();
        // Only ArticlePage ids are recorded, so an ad page adds nothing. Reading local-1001 to
        // local-1005 and then moving to local-1006 brings up the paywall and ends the loop with
        // five ids. The cap of six reads stops the loop even if no paywall ever comes.
        while (paywall(reader) == null && read.size() < 6) {
            if (current(pager) instanceof ArticlePage) read.add(((ArticlePage) current(pager)).getArticleId());
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            idleUntil(() -> current(pager) != null);
        }
        // The fragment is added before its view exists, so the wait also asks for the view.
        idleUntil(() -> paywall(reader) != null && paywall(reader).getView() != null);
        assertEquals("[local-1001, local-1002, local-1003, local-1004, local-1005]", read.toString());
        assertEquals("local-1006", ((ArticlePage) current(pager)).getArticleId());
        // List.contains needs one TextView whose whole text equals this sentence.
        assertTrue(texts(paywall(reader).getView()).contains("You have read your free articles"));

        // The paywall's login button starts a separate login activity.
        paywall(reader).getView().findViewById(R.id.paywallLoginButton).performClick();
        PaywallLoginActivity login = (PaywallLoginActivity) AppStart.run(app(),
                shadowOf(app()).getNextStartedActivity(), PaywallLoginActivity.class, 20_000);
        logIn(login, "lapsed@samplenews.example", "reads-rarely"); // a reader without a subscription
        // A refused login shows an alert and keeps the login activity open, so the same activity
        // can be used to try again.
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refused.isShowing());
        assertEquals("Login failed", shadowOf(refused).getTitle().toString());
        assertFalse(login.isFinishing());
        refused.dismiss();

        backend.registerSubscriber("subscriber@samplenews.example", "reads-daily", "Sam Subscriber");
        logIn(login, "subscriber@samplenews.example", "reads-daily");
        idleUntil(login::isFinishing);
        assertTrue(login.isFinishing());
        // Two authenticate requests: the refused one and the accepted one.
        assertEquals(2, backend.count("/tncms/webservice/v1/user/authenticate/"));

        // The reader only looks at the new login when it resumes; after that the paywall is
        // removed and the session's user is authorized.
        returnTo(reader);
        idleUntil(() -> paywall(reader) == null);
        assertNull(paywall(reader));
        assertTrue(MLNSession.getExistingInstance(reader).getPaywall().isActiveUserAuthorized());
    }

    // ---- rules ----

    @Test
    public void theHelpTextLinksItsEmailAddressAndPhoneNumber() {
        // The paywall texts are parsed from JSON with the app's own mapper, so the field names
        // must match those it reads.
        PaywallResources texts = RxDataUtils.mapJsonFromString(PaywallResources.class).call(
                "{\"assistText\": \"Write to help@news.example or call 555-0100.\", \"assistEmail\": \"help@news.example\","
                        + " \"assistPhone\": \"555-0100\"}");
        // The listener keeps the intents that each link would start, instead of starting them.
        List<Intent> opened = new ArrayList<>();
        AssistTextUtil.PaywallAssistListener listener = new AssistTextUtil.PaywallAssistListener() {
            public void sendEmail(String to, String subject, Intent intent) {
                opened.add(intent);
            }

            public void callPhoneNumber(String number, Intent intent) {
                opened.add(intent);
            }
        };
        Spannable text = AssistTextUtil.getAssistTextSpan(app().getResources(), texts, listener).get();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Exactly two links are made, covering the email and the phone text; the test expects the
        // email link first.
        assertEquals(2, links.length);
        assertEquals("help@news.example", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        assertEquals("555-0100", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
        // Each link is clicked with no view and hands its intent to the listener.
        links[0].onClick(null);
        links[1].onClick(null);
        assertEquals("mailto", opened.get(0).getData().getScheme());
        assertEquals("help@news.example", opened.get(0).getData().getSchemeSpecificPart());
        assertEquals(app().getString(R.string.paywall_assist_email_subject), opened.get(0).getStringExtra(Intent.EXTRA_SUBJECT));
        // The phone link opens the dialer with the number rather than calling it.
        assertEquals(Intent.ACTION_DIAL, opened.get(1).getAction());
        assertEquals("555-0100", opened.get(1).getData().getSchemeSpecificPart());

        // an address that isn't in the text is no link; without a text there is nothing to show
        PaywallResources other = RxDataUtils.mapJsonFromString(PaywallResources.class).call(
                "{\"assistText\": \"Call us.\", \"assistEmail\": \"help@news.example\"}");
        // "Call us." has 8 characters, so 0 to 8 spans the whole text, and an email that isn't in
        // it gets no link.
        assertEquals(0, AssistTextUtil.getAssistTextSpan(app().getResources(), other, listener).get()
                .getSpans(0, 8, ClickableSpan.class).length);
        // With no assistText at all, the Optional is empty.
        assertFalse(AssistTextUtil.getAssistTextSpan(app().getResources(),
                RxDataUtils.mapJsonFromString(PaywallResources.class).call("{}"), listener).isPresent());
    }

    // ---- helpers ----

    private static ViewPager pager(ViewArticleStreamSetActivity reader) {
        return (ViewPager) reader.findViewById(R.id.articlePager);
    }

    /**
     * The page fragment the pager holds at the position, null if none, after a layout pass (a frame: the
     * pager fills its pages on layout).
     */
    private static Fragment page(ViewPager pager, int position) {
        // Measures and lays out the whole window at a fixed 480 by 800, then idles so the fragment
        // transactions the pager started are committed.
        View root = pager.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
        // Before the reader has data, the pager has no adapter.
        if (pager.getAdapter() == null) return null;
        // Fragments that are no longer added are skipped, so a removed page can't answer for its
        // old position.
        for (Fragment f : ((Activity) pager.getContext()).getFragmentManager().getFragments()) {
            if (f.isAdded() && pager.getAdapter().getItemPosition(f) == position) return f;
        }
        return null;
    }

    private static Fragment current(ViewPager pager) {
        return page(pager, pager.getCurrentItem());
    }

    private static WebView web(Fragment page) {
        // Null until the page has a view; otherwise the WebView inside the page's view.
        return page == null || page.getView() == null ? null : find(page.getView(), WebView.class);
    }

    private static android.webkit.WebViewClient client(Fragment page) {
        // Callers use this only after loaded(page) is non-null, so the page has a WebView.
        return shadowOf(web(page)).getWebViewClient();
    }

    private static ShadowWebView.LoadDataWithBaseURL loaded(Fragment page) {
        WebView web = web(page);
        // The last loadDataWithBaseURL call that Robolectric recorded, null until the page has
        // loaded its HTML.
        return web == null ? null : shadowOf(web).getLastLoadDataWithBaseURL();
    }

    private static String caption(Fragment photo) {
        // The caption is the description title of the photo's page.
        return ((TextView) photo.getView().findViewById(R.id.descriptionTitle)).getText().toString();
    }

    private static PaywallFragment paywall(Activity reader) {
        // Null whenever the paywall isn't covering the reader.
        return (PaywallFragment) reader.getFragmentManager().findFragmentById(R.id.paywallRoot);
    }

    private static void logIn(PaywallLoginActivity login, String user, String password) throws Exception {
        ((TextView) login.findViewById(R.id.paywallUsername)).setText(user);
        ((TextView) login.findViewById(R.id.paywallPassword)).setText(password);
        // The count is taken before the click. The wait needs a new authenticate request and then
        // either the activity finishing or an alert showing, because && binds tighter than ||.
        int answers = backend.count("/tncms/webservice/v1/user/authenticate/");
        login.findViewById(R.id.loginButton).performClick();
        idleUntil(() -> backend.count("/tncms/webservice/v1/user/authenticate/") > answers
                && (login.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
    }

    /** As when the activity on top of it finishes: the activity is paused and resumed. */
    private static void returnTo(Activity activity) {
        // The hidden lifecycle methods are called by reflection; performResume is looked up with a
        // boolean and a String parameter, so it must match the platform's Activity.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "test"));
    }

    private static List<String> texts(View v) {
        List<String> into = new ArrayList<>();
        // Collects every TextView's text depth first, empty ones included.
        if (v instanceof TextView) into.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) into.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return into;
    }
}
