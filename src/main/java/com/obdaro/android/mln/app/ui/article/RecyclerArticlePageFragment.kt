/*
 * Shows one article from a subcategory in a WebView that sits as a row of a vertical RecyclerView
 * through ArticleAdapter, with a medium-rectangle ad view held by the same adapter. The hosting
 * ArticlePageManager pushes data in through setContent and setArticleId, and loadArticle then
 * either renders the whole HTML template or swaps the article in by a JavaScript call. Signals
 * raised inside the page come back through the SignalReceiver methods, and either a ready signal
 * or page completion tells the adapter to show the article. Full-screen video is handled by adding
 * a dark frame over the activity's decor view and removing it again on hide or back press. The web
 * view and adapter are lateinit, so onCreateView must run before any lifecycle, content or signal
 * method that touches them.
 */
package com.obdaro.android.mln.app.ui.article

import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.SlotId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.AdNetworkFillOption
import com.obdaro.android.mln.ads.adagogo.MlnAdType
import com.obdaro.android.mln.app.injection.AdModule
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.articles.web.ArticlePage
import com.obdaro.android.mln.articles.web.ArticlePageManager
import com.obdaro.android.mln.articles.web.ArticleTemplate
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity
import com.obdaro.android.mln.articles.web.WebViewArticlePageFragment
import com.obdaro.android.mln.articles.web.extensions.ExtensibleWebClient
import com.obdaro.android.mln.articles.web.extensions.FacebookAuthExtension
import com.obdaro.android.mln.articles.web.extensions.MLNSignalExtension
import com.obdaro.android.mln.kotlin.articleConfig
import com.obdaro.android.mln.kotlin.postLoop
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.session.events.generic.GenericRecordableEvent
import com.obdaro.android.mln.web.WebUtils
import com.obdaro.android.mln.web.browser.WebBrowserChromeClient
import com.obdaro.android.mln.web.signals.AppEventSignal
import com.obdaro.android.mln.web.signals.NavigationSignal
import com.obdaro.android.mln.web.signals.OpenSignal
import com.obdaro.android.mln.web.signals.SignalReceiver
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.utility.Articles
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.common.base.Optional
import com.google.common.collect.ImmutableList

import kotlin.jvm.JvmStatic

import timber.log.Timber

/**
 * The fragment used to load and display an article page in a web view. Included
 * with this fragment is the ability to show a full screen custom view for video
 */
class RecyclerArticlePageFragment : Fragment(), ArticlePage, SignalReceiver, WebBrowserChromeClient.WebViewVideoSupportCallback {
    /**
     * Video view passed to onShowCustomView; while it is non-null, shouldOverrideBackPressed
     * consumes the back press to close the video.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Dark frame that wraps customView on the decor view; onHideCustomView removes it and sets it
     * back to null.
     */
    private var fullscreenContainer: FrameLayout? = null
    private var subcategory: Subcategory? = null
    /**
     * Copy of the articles given to setContent; while it is empty, setArticleId only stores the id
     * and loads nothing.
     */
    private var articleList: List<Article> = emptyList()
    private var articleId: String? = null
    /**
     * Guid of the article last loaded by loadArticle, or the target of the last navigation signal;
     * loadArticle skips any article whose guid equals this value.
     */
    private var loadedUrl: String? = null
    /**
     * Reset by every setArticleId so the read metric fires at most once per article shown.
     */
    private var articleMarkedReadable = false
    private var videoProgressView: View? = null
    private var adRequester: DFPAdRequester? = null
    /**
     * Handle returned by postLoop, kept so a new load or onPause can remove its pending callbacks
     * from the web view.
     */
    private var refreshRunner: Runnable? = null

    private lateinit var webview: WebView
    private lateinit var recycler: RecyclerView
    private lateinit var adapter: ArticleAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The id comes from the arguments bundle written by create.
        articleId = arguments?.getString(ARG_ARTICLE_ID)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val context = inflater!!.context
        // The web view is built in code and configured before the adapter receives it as the row
        // that displays the article.
        webview = WebView(context).apply {
            configureWebView(this)
        }
        adapter = ArticleAdapter(webview)
        recycler = RecyclerView(context).apply {
            setHasFixedSize(true)
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = this@RecyclerArticlePageFragment.adapter
            setBackgroundColor(ContextCompat.getColor(context, R.color.white))
        }
        // Once scrolling comes to rest the web view is laid out again so its measured height
        // follows the page content.
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    webview.requestLayout()
                }
            }
        })
        val adModule = MobileLocalNews.getAdModule()
        // May yield null, in which case requestAd does nothing and no ad is shown.
        adRequester = createAdRequester(adModule)
        return recycler
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE")
        super.onSaveInstanceState(outState)
    }


    override fun onResume() {
        super.onResume()
        // Re-applies the argument id; setArticleId reloads only if content was already set, and
        // registering lets the activity call setContent on this page.
        setArticleId(arguments?.getString(ARG_ARTICLE_ID))
        val manager = activity as? ArticlePageManager
        manager?.registerArticlePage(this)
        webview.onResume()
        (adapter.adView as? PublisherAdView)?.resume()
    }

    override fun onPause() {
        super.onPause()
        val manager = activity as? ArticlePageManager
        // Unregistering, removing the pending relayout loop and stopping page media keep a paused
        // page from working in the background.
        manager?.unregisterArticlePage(this)
        refreshRunner?.let {
            webview.removeCallbacks(it)
        }
        stopMedia(webview)
        webview.onPause()
        (adapter.adView as? PublisherAdView)?.pause()
    }


    override fun onDestroy() {
        super.onDestroy()
        // The web view is stopped and destroyed, then the ad view and any outstanding ad request
        // are released.
        webview.stopLoading()
        webview.destroy()
        (adapter.adView as? PublisherAdView)?.destroy()
        adRequester?.clearRequest()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The hint can arrive before the view exists, when webview is not yet initialised, so
        // everything here is skipped until then.
        if (view != null) {
            if (!isVisibleToUser) {
                stopMedia(webview)
            } else {
                webview.requestLayout()
            }
            // shouldMarkArticleReadable also checks userVisibleHint, so this only marks the
            // article when the page has just become visible.
            if (shouldMarkArticleReadable()) {
                markArticleReadable()
            }
        }
    }

    override fun getArticleId(): String? {
        return articleId
    }

    override fun reloadContent() {
        // Passes forceLoad as true so a full HTML load is chosen, though loadArticle still skips
        // an article whose guid equals loadedUrl.
        loadArticle(MobileLocalNews.getArticleTemplate(), true)
    }

    override fun setArticleId(articleId: String?) {
        // For example, when the manager switches this page from article A to B after content is
        // set, the flag resets and B is loaded; before setContent only the id is kept.
        this.articleId = articleId
        articleMarkedReadable = false
        if (articleList.isNotEmpty() && subcategory != null) {
            reloadContent()
        }
    }

    override fun setContent(subcategory: Subcategory?, articles: List<Article>?) {
        // Both arguments are forced non-null, and the list is copied so later changes to the
        // caller's list do not reach this page.
        articleList = articles!!.toList()
        this.subcategory = subcategory!!
        // Looks the current id up in the new list; if it is absent, nothing is loaded and no ad is
        // requested.
        val activeArticle = article
        // if there is an active article we load content and request an ad
        if (activeArticle != null) {
            reloadContent()
            activity?.let { requestAd(it, activeArticle, subcategory) }
        }
    }

    override fun setFontSizeIndex(index: Int) {
        val call = WebUtils.buildJsCall("setFontSize", index.toString())
        webview.loadUrl(call)
        // re-layout the web view once the new font size has been applied
        webview.postDelayed({ webview.requestLayout() }, 500)
    }

    /**
     * Hides the full screen custom view if one is showing
     *
     * @return true if a custom view was showing and the back press was consumed
     */
    override fun shouldOverrideBackPressed(): Boolean {
        val shouldCloseVideoBack = customView != null
        if (shouldCloseVideoBack) {
            onHideCustomView()
        }
        return shouldCloseVideoBack
    }

    /**
     * Records the page's category, action and label as an event stamped by the session clock;
     * ignored when detached or when the signal is null.
     */
    override fun onAppEventSignal(signal: AppEventSignal?) {
        val context = activity
        if (context != null && signal != null) {
            val session = MLNSession.getExistingInstance(context)
            val event = GenericRecordableEvent.create(session.clock.timestamp(), signal.getEventCategory(),
                    signal.getEventAction(), signal.getEventLabel())
            session.recordEvent(event)
        }
    }

    override fun onNavigationSignal(signal: NavigationSignal?) {
        val url = signal!!.getTargetUrl()
        // Storing the URL here means the next loadArticle sees a guid different from loadedUrl and
        // loads the article again.
        loadedUrl = url
        webview.loadUrl(url)
    }

    override fun onOpenSignal(signal: OpenSignal?) {
        val context = activity
        val article = article
        if (article != null && context != null) {
            // The intent is built from the current subcategory, article and an immutable copy of
            // the list, and is handled only when present.
            val intent: Optional<Intent> = signal!!.getIntent(context, subcategory!!, article, ImmutableList.copyOf(articleList))
            if (intent.isPresent) signal.handleIntent(context, intent.get())
        }
    }

    override fun onReadySignal() {
        // Both this signal and onPageFinished lead to webviewDoneLoading, so the article is shown
        // on whichever comes first.
        webviewDoneLoading()
    }

    override fun getDefaultVideoPoster(): Bitmap? {
        return null
    }

    override fun getVideoLoadingProgressView(): View? {
        val context = activity
        // Inflated once on first request and reused afterwards; returns null while the fragment
        // has no activity.
        if (videoProgressView == null && context != null) {
            val inflater = LayoutInflater.from(context)
            videoProgressView = inflater.inflate(R.layout.video_loading_progress, null)
        }
        return videoProgressView
    }

    override fun onHideCustomView() {
        // Looks up the decor view only through ViewArticleStreamSetActivity, then removes the
        // frame and clears the references.
        val decorView = (activity as? ViewArticleStreamSetActivity)?.window?.decorView as? FrameLayout
        val container = fullscreenContainer
        if (container != null) {
            decorView?.removeView(container)
            fullscreenContainer = null
            customView = null
        }
        // The chrome callback is notified even when no frame was showing.
        customViewCallback?.onCustomViewHidden()
    }

    override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
        val decorView = activity?.window?.decorView as? FrameLayout
        val context = activity?.baseContext
        // Without a decor FrameLayout, a context or a view, nothing is shown, customView stays
        // null and back presses are not consumed.
        if (decorView == null || context == null || view == null) {
            return
        }
        val frame = FrameLayout(context)
        // Semi-transparent black backdrop behind the video.
        frame.setBackgroundColor(Color.parseColor("#EE000000"))
        frame.addView(view)
        fullscreenContainer = frame
        decorView.addView(frame)
        customView = view
        customViewCallback = callback
    }

    /**
     * Chooses the ad unit from the fill option: DFP_ONLY uses the DFP ad unit, ADAGOGO_AND_BFILL
     * uses the mediation setting only when the footer is backfilled, and any other option gives no
     * requester.
     */
    private fun createAdRequester(adModule: AdModule): DFPAdRequester? {
        val unitId = when (adModule.adNetworkFillOption) {
            AdNetworkFillOption.DFP_ONLY -> adModule.getDfpAdUnit().orNull()
            AdNetworkFillOption.ADAGOGO_AND_BFILL -> {
                if (adModule.isFooterBackFilled) {
                    MobileLocalNews.getSettingRetriever()
                            .getSettingForKey("MRECTANGLE_MEDIATION_ID_IOS").orNull()
                } else {
                    null
                }
            }
            else -> null
        }
        return if (unitId != null) {
            // only get amazon A9 uuid if amazon is enabled for this ad module
            val amazonA9 =
                    if (adModule.isAmazonA9Enabled) {
                        // An A9 requester is attached only when A9 is enabled and the module has a
                        // slot uuid for the medium rectangle.
                        adModule.getA9SlotUuid(MlnAdType.MEDIUM_RECTANGLE)?.let {
                            A9AdRequester(AdSize.MEDIUM_RECTANGLE, it)
                        }
                    } else {
                        null
                    }
            DFPAdRequester(adModule, unitId, amazonA9, ContextId.ARTICLE,
                    SlotId.RECTANGLE,
                    AdSize.MEDIUM_RECTANGLE)
        } else {
            null
        }
    }

    private fun configureWebView(webview: WebView) {
        // The client's extensions route page signals back into this fragment's SignalReceiver
        // methods, and page completion shows the article.
        val webClient = object : ExtensibleWebClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                webviewDoneLoading()
            }
        }
        webClient.addExtension(MLNSignalExtension(this))
        webClient.addExtension(FacebookAuthExtension(this))
        val chromeClient = ArticlePageChromeClient(webview.context, this)
        webview.articleConfig()
        webview.webViewClient = webClient
        webview.webChromeClient = chromeClient
    }

    /**
     * setups view based on when the webview has finished loading
     */
    private fun webviewDoneLoading() {
        // Called both from page completion and from the ready signal.
        adapter.showArticle()
    }

    /**
     * Retrieves the article being presented based on the state of the fragment
     */
    private val article: Article?
        get() = Articles.getArticle(articleId!!, articleList).orNull()

    /**
     * Each new ad view destroys the previous PublisherAdView before replacing it, so the adapter
     * holds one live ad view at a time.
     */
    private fun requestAd(context: Context, article: Article, subcategory: Subcategory) {
        adRequester?.run {
            requestAd(context, subcategory.name, subcategory.parent.name, article.link) {
                (adapter.adView as? PublisherAdView)?.destroy()
                adapter.adView = it
            }
        }
    }

    /**
     * Loads the current active article into the webview
     */
    private fun loadArticle(template: ArticleTemplate, forceLoad: Boolean) {
        val context = activity
        val subcategory = this.subcategory
        // All of id, subcategory, list and activity are preconditions; a missing one throws
        // instead of rendering a partial page.
        if (articleId == null || subcategory == null || articleList.isEmpty() || context == null) {
            throw IllegalStateException(
                    "LoadArticle was called but we are missing components to render the article")
        }
        val article = article
        // Same guid as loadedUrl means the web view already shows this article, so nothing below
        // runs.
        val articleIdIsDifferent = // If the guid of the new article differs from the loaded one
                article != null && (article.guid != loadedUrl)
        if (article != null && articleIdIsDifferent) {
            // A missing tag counts as UNKNOWN; a full load is needed when the tagged type differs
            // from the current subcategory type or forceLoad is set, as it always is from
            // reloadContent.
            val loadedSubCatType: Any = webview.getTag(R.id.article_web_view_loaded_tag) ?: SubcategoryType.UNKNOWN
            val needToReload: Boolean = loadedSubCatType != subcategory.subcategoryType || forceLoad
            if (needToReload) {
                val articleHtml: String = template.getDisplayableContent(subcategory, article, context)
                val url = template.getTemplateBaseUrlForSubcategory(subcategory)
                // The template's base URL lets relative resources in the generated HTML resolve.
                webview.loadDataWithBaseURL(url, articleHtml, "text/html", "utf-8", null)
                refreshRunner?.let {
                    webview.removeCallbacks(it)
                }
                // The block lays out the web view and returns true while the adapter is not yet
                // showing the article; any earlier loop is removed first so only one is pending.
                refreshRunner = webview.postLoop(1000, 500) {
                    webview.requestLayout()
                    !adapter.isShowingArticle()
                }
                Timber.d("Loading article %s (guid: %s) into webview", article.title,
                        article.guid)
            } else {
                // Same template type already loaded: the article JSON is handed to the page's
                // loadArticle function instead of reloading the HTML.
                val articleJson: String = article.rawJson
                val call: String = WebUtils.buildJsCall("loadArticle", articleJson)
                webview.loadUrl(call)
            }
            if (shouldMarkArticleReadable()) {
                markArticleReadable()
            }
            // Recorded after either path so a repeat call for the same article is skipped.
            loadedUrl = article.guid
        }
    }

    private fun shouldMarkArticleReadable(): Boolean {
        // Requires content, a visible fragment, the user-visible hint and no earlier mark for this
        // article.
        return articleList.isNotEmpty() && isVisible && userVisibleHint && !articleMarkedReadable
    }


    /**
     * Fires off an article read when we are considered "visible"
     */
    private fun markArticleReadable() {
        // The flag is set even when the host is not the stream activity or the article is missing,
        // so no retry happens until setArticleId resets it.
        if (!articleMarkedReadable) {
            val activity = activity as? ViewArticleStreamSetActivity
            val activeArticle = article
            if (activeArticle != null && activity != null) {
                activity.fireArticleMetric(activeArticle)
                (getActivity() as? WebViewArticlePageFragment.PaywallChecker)
                        ?.checkPaywall(activeArticle.link ?: activeArticle.title)
            }
            articleMarkedReadable = true
        }
    }

    private fun stopMedia(webview: WebView) {
        // From KitKat on, evaluateJavascript runs stopMedia with a result callback; older versions
        // run it through a javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webview.evaluateJavascript("stopMedia()", RecyclerArticlePageFragmentStopMediaClosure)
        } else {
            webview.loadUrl("javascript:stopMedia()")
        }
    }

    companion object {
        val TAG: String = RecyclerArticlePageFragment::class.java.simpleName!!
        /**
         * The argument key is derived from the class's simple name.
         */
        val ARG_ARTICLE_ID = "$TAG.ARG_ARTICLE_ID"

        /**
         * Creates an instance of article page for the active article id
         */
        @JvmStatic
        fun create(articleId: String?): RecyclerArticlePageFragment {
            return RecyclerArticlePageFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_ARTICLE_ID, articleId)
                }
            }
        }
    }
}
