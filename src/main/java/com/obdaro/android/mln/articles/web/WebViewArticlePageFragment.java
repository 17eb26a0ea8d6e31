/*
 * Shows one article from a subcategory's article list in a WebView, reusing WebView instances
 * across fragments through a shared static recycle bin. setContent and setArticleId both call
 * reloadContent, which renders the article either by injecting its JSON into an already loaded
 * template of the same subcategory type or by loading full HTML from the article template. Page
 * signals arrive through the SignalReceiver methods, since a signal extension created with this
 * fragment is added to the web client. Fullscreen video is hosted on the activity's decor view and
 * is torn down when the page is paused or hidden. The first time the page has content and is
 * visible, it fires an article metric and a paywall check.
 */
package com.obdaro.android.mln.articles.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.web.extensions.ExtensibleWebClient;
import com.obdaro.android.mln.articles.web.extensions.FacebookAuthExtension;
import com.obdaro.android.mln.articles.web.extensions.MLNSignalExtension;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.generic.GenericRecordableEvent;
import com.obdaro.android.mln.views.RecycleBin;
import com.obdaro.android.mln.web.WebUtils;
import com.obdaro.android.mln.web.browser.NestedWebView;
import com.obdaro.android.mln.web.browser.WebBrowserChromeClient;
import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;
import com.obdaro.android.tools.data.CacheUtils;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.utility.Articles;
import com.obdaro.time.Clock;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;

import java.util.List;

import rx.Subscription;

import timber.log.Timber;

public class WebViewArticlePageFragment extends Fragment implements ArticlePage, SignalReceiver, WebBrowserChromeClient.WebViewVideoSupportCallback {

    /**
     * Bundle key read on every onResume, which replaces any id set earlier through setArticleId.
     */
    public static final String ARG_ARTICLE_ID = "ARTICLE_ID";
    public static final String ARG_DEBUG = "DEBUG";
    public static final String ARG_FONT_SIZE = "FONT_SIZE";
    private static final String TAG = WebViewArticlePageFragment.class.getSimpleName();
    /**
     * Shared by every instance: onCreateView takes a view from it or registers a new one, and
     * onDestroy hands the view back.
     */
    public static final RecycleBin<NestedWebView> sRecycleBin = new RecycleBin();

    /**
     * Absent until onResume or setArticleId runs; getArticle calls get() on it, so it must be
     * present by then.
     */
    private Optional<String> mArticleId = Optional.absent();
    /**
     * Set once by markArticleReadable, so the metric and paywall check fire at most once per
     * fragment instance.
     */
    private boolean mArticleMarkedReadable = false;
    private boolean mIsVisible = false;
    private FrameLayout mContentLayout;
    private FrameLayout mCustomViewContainer;
    private Resources mRes;
    private Subcategory mSubcategory;
    private NestedWebView mWebView;
    /**
     * Blocks JavaScript dialogs and reports fullscreen video events back to this fragment as the
     * video support callback.
     */
    private final WebChromeClient mChromeClient = new WebViewArticlePageChrome(this);
    private final ExtensibleWebClient mViewClient = new ExtensibleWebClient();
    private WebChromeClient.CustomViewCallback mCustomViewCallback = null;
    private android.graphics.Bitmap mDefaultVideoPoster = null;
    private View mVideoProgressView = null;
    private FrameLayout mFullscreenContainer = null;
    /**
     * Non-null only while fullscreen video is shown; shouldOverrideBackPressed and
     * stopWebViewPlayback test it.
     */
    private View mCustomView = null;
    /**
     * Immutable copy made in setContent; null until then, which getArticle rejects.
     */
    private List<Article> mContent;
    /**
     * If still active, it is unsubscribed by reloadContent and onDestroy.
     */
    private Subscription readySub = null;
    /**
     * Marks what the WebView shows: "about:blank" after view creation, a navigation target, or the
     * guid of the loaded article, so loadArticle can skip reloading the same article.
     */
    private String mWebViewUrl = null;


    @Override
    public Bitmap getDefaultVideoPoster() {
        return mDefaultVideoPoster;
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Inflated once and then cached; if the fragment is detached before the first inflation,
        // this returns null.
        if (!isDetached() && mVideoProgressView == null) {
            mVideoProgressView = LayoutInflater.from(getActivity()).inflate(R.layout.video_loading_progress, null);
        }
        return mVideoProgressView;
    }

    @Override
    public void onAppEventSignal(AppEventSignal appEventSignal) {
        // getActivity is null once detached, and the signal is then dropped without recording
        // anything.
        Context c = getActivity();
        if (c != null) {
            MLNSession sess = MLNSession.getExistingInstance(c);
            Clock clock = sess.getClock();
            GenericRecordableEvent evt = GenericRecordableEvent.create(
                    clock.timestamp(), appEventSignal.getEventCategory(),
                    appEventSignal.getEventAction(), appEventSignal.getEventLabel());
            sess.recordEvent(evt);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebview() {
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Page loads always go to the network instead of the HTTP cache, while app cache files go
        // to a "webview" folder under internal cache.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setAppCachePath(CacheUtils.getInternalCacheDir(mWebView.getContext(), "webview").getAbsolutePath());
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.requestFocus(View.FOCUS_DOWN);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        // On touch down or up, focus returns to the WebView if it had lost it; returning false
        // leaves the event to the WebView's own handling.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // Extensions are added to the client before it is attached to the WebView below.
        MLNSignalExtension mLnSignalExtension = new MLNSignalExtension(this);
        mViewClient.addExtension(mLnSignalExtension);

        FacebookAuthExtension mFBAuthExtension = new FacebookAuthExtension(this);
        mViewClient.addExtension(mFBAuthExtension);

        mWebView.setWebChromeClient(mChromeClient);
        mWebView.setWebViewClient(mViewClient);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Context c = inflater.getContext();

        mRes = c.getResources();

        mContentLayout = new FrameLayout(c);

        mCustomViewContainer = new FrameLayout(c);
        mCustomViewContainer.setVisibility(View.GONE);
        mContentLayout.addView(mCustomViewContainer);


        // The hint can be set before the view exists, so its current value is captured here.
        mIsVisible = getUserVisibleHint();

        mWebView = sRecycleBin.getRecycledView(c);

        if (mWebView == null) {
            mWebView = new NestedWebView(c);
            sRecycleBin.registerNewView(mWebView);
        } else {
            try {
                // A recycled view is resumed through reflection, and any failure is ignored;
                // resumeTimers restarts the timers, which WebView shares across the whole process.
                WebView.class.getMethod("onResume").invoke(mWebView);
            } catch (Exception ignore) {
                //should've worked, will not crash
            }
            mWebView.resumeTimers();

        }
        // Reset so that the first loadArticle never finds a matching guid and always loads.
        mWebViewUrl = "about:blank";

        mContentLayout.addView(mWebView);

        sRecycleBin.dumpViewList();

        configureWebview();
        return mContentLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView must leave this layout before going back into the bin, because a view can
        // have only one parent and the next fragment adds it to its own layout.
        mContentLayout.removeAllViews();
        mWebView.stopLoading();
        mWebView.loadUrl("about:blank");
        sRecycleBin.recycleView(mWebView);


        if (readySub != null && !readySub.isUnsubscribed()) {
            readySub.unsubscribe();
            readySub = null;
        }
    }

    @Override
    public void onHideCustomView() {
        // Assumes the host is ViewArticleStreamSetActivity; the cast throws otherwise.
        ViewArticleStreamSetActivity a = (ViewArticleStreamSetActivity) getActivity();
        FrameLayout decor = (FrameLayout) a.getWindow().getDecorView();
        decor.removeView(mFullscreenContainer);
        mFullscreenContainer = null;
        mCustomView = null;
        if (mCustomViewCallback != null) {
            mCustomViewCallback.onCustomViewHidden();
        }
    }

    @Override
    public void onNavigationSignal(NavigationSignal navigationSignal) {
        // Storing the target means a later loadArticle sees a guid mismatch and renders the
        // article again.
        mWebViewUrl = navigationSignal.getTargetUrl();
        mWebView.loadUrl(mWebViewUrl);
    }

    @Override
    public void onOpenSignal(OpenSignal openSignal) {
        // Does nothing unless the fragment is attached and the current article is found in the
        // content.
        Context c = getActivity();
        Article currentArticle = getArticle().orNull();
        if (currentArticle != null && c != null) {
            ImmutableList<Article> articles = ImmutableList.copyOf(mContent);
            Optional<Intent> maybeIntent = openSignal.getIntent(c, mSubcategory, currentArticle, articles);
            if (maybeIntent.isPresent()) {
                openSignal.handleIntent(c, maybeIntent.get());
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Timber.d("onPause");

        // Media is stopped before the page unregisters from the managing activity.
        stopWebViewPlayback();
        Activity a = getActivity();
        if (a instanceof ArticlePageManager) {
            ((ArticlePageManager) a).unregisterArticlePage(this);
        }
    }

    @Override
    public void onReadySignal() {
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity a = getActivity();
        Bundle args = getArguments();
        // The id argument is read again on each resume, so it wins over any earlier setArticleId
        // value.
        mArticleId = Optional.of(args.getString(ARG_ARTICLE_ID));
        if (a instanceof ArticlePageManager) {
            ((ArticlePageManager) a).registerArticlePage(this);
        }
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // The video view is wrapped in a near-opaque black container (alpha 0xEE) on the window's
        // decor view, so it covers the whole activity.
        ViewArticleStreamSetActivity a = (ViewArticleStreamSetActivity) getActivity();

        FrameLayout decor = (FrameLayout) a.getWindow().getDecorView();
        mFullscreenContainer = new FrameLayout(a.getBaseContext());
        mFullscreenContainer.setBackgroundColor(0xEE000000);
        mFullscreenContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT);
        decor.addView(mFullscreenContainer, ViewGroup.LayoutParams.MATCH_PARENT);
        mCustomView = view;
        mCustomViewCallback = callback;
    }

    private void markArticleReadable() {
        if (!mArticleMarkedReadable) {
            final ViewArticleStreamSetActivity a = (ViewArticleStreamSetActivity) getActivity();
            final Optional<Article> article = getArticle();
            if (article.isPresent()) {
                Article loadedArticle = article.get();
                a.fireArticleMetric(loadedArticle);
                // Uses the link, or the title when the link is null; Guava's firstNonNull throws
                // if both are null.
                String referrer = MoreObjects.firstNonNull(loadedArticle.getLink(), loadedArticle.getTitle());
                a.checkPaywall(referrer);
                mArticleMarkedReadable = true;
            }
        }
    }

    /**
     * Throws IllegalStateException unless the id, subcategory and non-empty content are set and
     * the fragment is attached. Example: a recycled view tagged with type X, mWebViewUrl
     * "about:blank", article guid "g1" and forceLoad true give a full HTML load, tag the view with
     * the subcategory type and set mWebViewUrl to "g1"; a second call for "g1" does nothing.
     */
    private void loadArticle(ArticleTemplate articleTemplate, boolean forceLoad) {
        Context c = getActivity();

        if (!mArticleId.isPresent() || mSubcategory == null || mContent.isEmpty() || c == null) {
            throw new IllegalStateException(TAG + " was set to ready but was missing required components ");
        }

        final Optional<Article> article = getArticle();
        if (article.isPresent()) {
            Article loadedArticle = article.get();
            final String articleGuid = loadedArticle.getGuid();
            if (!articleGuid.equals(mWebViewUrl)) {
                // A fresh WebView has no tag, so it counts as UNKNOWN.
                SubcategoryType loadedSubcategoryType = MoreObjects.firstNonNull((SubcategoryType) mWebView.getTag(R.id.article_web_view_loaded_tag), SubcategoryType.UNKNOWN);
                // The JSON swap needs the template for this subcategory type to be loaded already,
                // so it is skipped when forceLoad is true or the types differ.
                if (!forceLoad && mSubcategory.getSubcategoryType().equals(loadedSubcategoryType)) {
                    // in this case we can use load article and swap the json
                    final Gson gson = DataUtils.gson();
                    String json = gson.toJson(loadedArticle);
                    String jsCall = WebUtils.buildJsCall("loadArticle", json);
                    mWebView.loadUrl(jsCall);
                } else {
                    String html = articleTemplate.getDisplayableContent(mSubcategory, loadedArticle, c);

                    final String baseUrl = articleTemplate.getTemplateBaseUrlForSubcategory(mSubcategory);

                    Timber.d("calling load article for article: " + loadedArticle.getTitle());
                    mWebView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
                    if (shouldMarkArticleReadable()) {
                        markArticleReadable();
                    }
                    // Tagging the view lets a later non-forced load for the same subcategory type
                    // take the JSON swap path.
                    mWebView.setTag(R.id.article_web_view_loaded_tag, mSubcategory.getSubcategoryType());
                }
                mWebViewUrl = loadedArticle.getGuid();
            }
        }
    }

    @Override
    public void setFontSizeIndex(int which) {
        // Sends the index as text to the page's setFontSize function through a built JavaScript
        // call.
        String jsCall = WebUtils.buildJsCall("setFontSize", Integer.toString(which));
        mWebView.loadUrl(jsCall);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Timber.d("setUserVisibilityHint: " + this + " to " + isVisibleToUser);
        mIsVisible = isVisibleToUser;
        // A page that becomes hidden stops its media; a page that becomes visible is marked
        // readable if its content is set.
        if (!isVisibleToUser) {
            stopWebViewPlayback();
        } else if (shouldMarkArticleReadable()) {
            markArticleReadable();
        }
    }

    @Override
    public boolean shouldOverrideBackPressed() {
        // Back is consumed only to close fullscreen video.
        boolean shouldOverride = mCustomView != null;
        if (shouldOverride) {
            onHideCustomView();
        }
        return shouldOverride;
    }

    @Override
    public void reloadContent() {
        //kill any pending load
        if (readySub != null && !readySub.isUnsubscribed()) {
            readySub.unsubscribe();
        }
        // Always forces a full template load with the app's article template.
        loadArticle(MobileLocalNews.getArticleTemplate(), true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds a fixed entry before the superclass saves state, so the saved bundle always holds
        // at least this key.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    private boolean shouldMarkArticleReadable() {
        // Needs content set, the page visible and no earlier mark.
        return mContent != null && mIsVisible && !mArticleMarkedReadable;
    }

    private void stopWebViewPlayback() {
        if (mWebView != null) {
            Timber.d("Calling onPause on internal webview: " + this);
            // cycling pause/resume stops any media still playing in the webview
            try {
                // The pause/resume cycle runs through reflection and ignores failures; pauseTimers
                // followed by resumeTimers leaves the shared timers running.
                WebView.class.getMethod("onPause").invoke(mWebView);
                mWebView.pauseTimers();
                mWebView.resumeTimers();
                WebView.class.getMethod("onResume").invoke(mWebView);

            } catch (Exception ignore) {
                //should've worked, will not crash
            }
        }
        // Ends fullscreen by telling the activity and the WebView callback, then clears
        // mCustomView so the back press is no longer overridden.
        if (mCustomView != null) {
            ViewArticleStreamSetActivity a = (ViewArticleStreamSetActivity) getActivity();
            a.onChildEndingFullScreen();
            if (mCustomViewCallback != null) {
                Timber.d("setUserVisibilityHint: calling onCustomViewHidden" + this);
                mCustomViewCallback.onCustomViewHidden();
            }
            mCustomView = null;
        }
    }

    @Override
    public void setContent(Subcategory subcategory, List<Article> content) {
        // A null subcategory or content throws NullPointerException; the subcategory is assigned
        // before the content check.
        this.mSubcategory = Preconditions.checkNotNull(subcategory);
        Preconditions.checkNotNull(content);
        this.mContent = ImmutableList.copyOf(content);
        // Loads at once, so the article id must already be set, through onResume or setArticleId.
        reloadContent();
    }

    @Override
    public void setArticleId(String articleId) {
        // Reloads at once, so the subcategory and non-empty content must already be set.
        mArticleId = Optional.of(articleId);
        reloadContent();
    }

    @Override
    public String getArticleId() {
        return mArticleId.orNull();
    }

    public Optional<Article> getArticle() {
        // Looks the id up in the content list; mArticleId.get() throws if no id has been set.
        Preconditions.checkState(mContent != null, "Cannot request article before content is set");
        return Articles.getArticle(mArticleId.get(), mContent);
    }

    /**
     * Cancels every alert, confirm and prompt and returns true, so the WebView shows no dialog for
     * them.
     */
    public class WebViewArticlePageChrome extends WebBrowserChromeClient {

        public WebViewArticlePageChrome(WebViewVideoSupportCallback host) {
            super(host);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.cancel();
            Timber.d("blocking js alert from: " + url);
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            result.cancel();
            Timber.d("blocking js confirm from: " + url);
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            result.cancel();
            Timber.d("blocking js prompt from: " + url);
            return true;
        }

        @Override
        public View getVideoLoadingProgressView() {

            // Falls back to an empty view so a non-null view is always returned.
            View progressView = super.getVideoLoadingProgressView();
            if (progressView == null) {
                progressView = new View(WebViewArticlePageFragment.this.getContext());
            }
            return progressView;
        }
    }

    /**
     * Single-method callback that takes the string to check; markArticleReadable passes the
     * article link or title.
     */
    public interface PaywallChecker {
        void checkPaywall(String paywallUrl);
    }


}
