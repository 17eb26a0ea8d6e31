/*
 * Shows a set of articles in a swipeable pager, opens at the article named by the launch URI, and
 * keeps the toolbar menu, bottom banner ad, font size and paywall in step with the page on screen.
 * onCreate reads the target URI, or restores a saved index, and finds the views. The first time
 * onContentAvailable runs, it locates the starting article, builds the adapter, selects the page
 * and pushes the articles to every registered ArticlePage. After that, onPageSelected updates
 * mCurrentIndex, the ad and the app bar. Pages register and unregister themselves and receive
 * content and font-size changes through the shared pages list.
 */
package com.obdaro.android.mln.articles.web;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.articles.FontSizeSelectionDialogFragment;
import com.obdaro.android.mln.articles.paywall.PaywallFragment;
import com.obdaro.android.mln.push.DoAppGcmListenerService;
import com.obdaro.android.mln.radio.AudioDashboardFragment;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.obdaro.android.mln.session.events.generic.PaywallEvent;
import com.obdaro.android.mln.views.BottomBannerBehavior;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.obdaro.paywall.Paywall;
import com.obdaro.paywall.PaywallResponse;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Create an instance of this Activity using newIntent(Context, MlnUri)
 */
public class ViewArticleStreamSetActivity extends ArticleViewBaseActivity implements

        ViewPager.OnPageChangeListener, ArticlePageManager, WebViewArticlePageFragment.PaywallChecker,
        PaywallFragment.PaywallStatusListener {

    protected static final String TAG = ViewArticleStreamSetActivity.class.getSimpleName();
    /**
     * Key for the MlnUri extra; newIntent writes it and getTargetUri reads it back, so both must
     * use this same key.
     */
    private static final String EXTRA_TARGET_URI = TAG + ".EXTRA_TARGET_URI";
    /**
     * Bundle key under which onSaveInstanceState stores the integer mCurrentIndex and onCreate
     * restores it as mStartingIndex.
     */
    protected static final String SS_CURRENT_INDEX_KEY = TAG + ".SS_CURRENT_ARTICLE_ID_KEY";
    private ViewPager mArticlePager;
    private ArticleFragmentPagerAdapter mArticlePagerAdapter;
    /**
     * Link of the current article, set by setContentUrlForAdvice and added to ad requests as
     * contentUrl.
     */
    private String mContentUrl;
    /**
     * Article to open first; after a state restore it is replaced by a new MlnNavUri, and the
     * saved index drives the start instead.
     */
    private MlnUri startingArticleUri;

    /**
     * Index into getArticles() of the article on screen; getCurrentArticle reads it for sharing
     * and for the ad content URL.
     */
    private int mCurrentIndex = 0;
    /**
     * Pager item to select when content first arrives, taken from findStart or from the saved
     * state.
     */
    private int mStartingIndex = 0;
    /**
     * Latches true once setCurrentIndex reaches mStartingIndex; until then page selections are not
     * recorded as swipes.
     */
    private boolean mPresentedStart = false;
    /**
     * Ensures onFirstSubcategoryContentUpdate runs only on the first onContentAvailable call.
     */
    private boolean mContentWasUpdate = false;

    @Nullable
    private View adView;
    /**
     * Last ad visibility reported to onAdVisibilityChanged; refreshBannerBehavior hides the banner
     * while it is false.
     */
    private boolean isAdShown = true;
    private AppBarLayout appbarLayout;
    private FrameLayout toolbarFrame;


    public static Intent newIntent(Context context, MlnUri uri) {
        Intent intent = new Intent(context, ViewArticleStreamSetActivity.class);
        intent.putExtra(EXTRA_TARGET_URI, uri);
        return intent;
    }

    @Override
    public Map<String, String> getAdRequestParams() {
        // The map from the base class is changed in place, and contentUrl is added only once an
        // article link is known.
        Map<String, String> existingParams = super.getAdRequestParams();
        if (!Strings.isNullOrEmpty(mContentUrl)) {
            existingParams.put("contentUrl", mContentUrl);
        }
        return existingParams;
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        FragmentManager fragmentManager = getFragmentManager();
        Preconditions.checkNotNull(fragmentManager, "Wasn't able to retrieve the fragment manager");

        // The audio dashboard gets the first chance to consume back; registered pages are asked
        // only if it did not.
        Fragment audioFragment = fragmentManager.findFragmentByTag(getString(R.string.audio_dashboard));
        if (audioFragment != null && audioFragment instanceof AudioDashboardFragment) {
            handled = ((AudioDashboardFragment) audioFragment).onBackPressed();
        }
        if (!handled) {
            boolean callSuper = true;
            if (!pages.isEmpty()) {
                // The loop does not stop at the first override, so shouldOverrideBackPressed is
                // called on every registered page.
                for (ArticlePage page : pages) {
                    if (page.shouldOverrideBackPressed()) {
                        callSuper = false;
                    }
                }
            }
            if (callSuper) {
                super.onBackPressed();
            }
        }
    }

    public void onChildEndingFullScreen() {
        // Called by a child leaving full screen, to restore the toolbar that
        // onChildGoingFullScreen hid.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    public void onChildGoingFullScreen() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class is already finishing, setup is skipped and mArticlePager stays null;
        // onCreateOptionsMenu allows for that.
        if (!isFinishing()) {
            if (savedInstanceState == null) {
                startingArticleUri = getTargetUri();
            } else {
                startingArticleUri = new MlnNavUri();
                mStartingIndex = savedInstanceState.getInt(SS_CURRENT_INDEX_KEY);
            }
            setContentView(R.layout.article_pager);

            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // The toolbar set on the line above is what makes getSupportActionBar non-null here.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            mArticlePager = (ViewPager) findViewById(R.id.articlePager);
            appbarLayout = (AppBarLayout) findViewById(R.id.appbar);
            toolbarFrame = (FrameLayout) findViewById(R.id.toolbar_frame);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean useMenu = true;
        // Every branch returns true, but the menu is inflated only when the pager exists and
        // articles are loaded. invalidateOptionsMenu reruns this so share visibility follows the
        // current article.
        if (mArticlePager == null || getArticles().isEmpty()) {
            useMenu = true;
        } else {
            new MenuInflater(this).inflate(R.menu.article_menu, menu);
            if (!isShowingSharableArticle()) {
                menu.findItem(R.id.share).setVisible(false);
            }
            useMenu = true;
        }
        return useMenu;
    }

    private boolean isShowingSharableArticle() {
        Article article = getCurrentArticle();
        return article != null && !Strings.isNullOrEmpty(article.getShareLink());
    }

    @Nullable
    private Article getCurrentArticle() {
        // With a default of null, an out-of-range index gives null rather than throwing; for
        // example, index 5 with 3 articles returns null.
        return Iterables.get(getArticles(), mCurrentIndex, null);
    }

    private void shareCurrentArticle() {
        Article article = getCurrentArticle();
        if (article != null) {
            Intent chooser = getShareIntent(article);
            startActivity(chooser);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // The home button finishes the activity but returns false, so the event is still reported
        // as unhandled.
        if (R.id.changeFontSize == item.getItemId()) {
            showFontSizeOverlay();
            handled = true;
        } else if (R.id.share == item.getItemId()) {
            shareCurrentArticle();
            handled = true;
        } else if (android.R.id.home == item.getItemId()) {
            finish();
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    @Nullable
    protected MlnUri getTargetUri() {
        Intent intent = getIntent();
        // Null when the intent was built without newIntent and carries no target URI extra.
        return (MlnUri) intent.getSerializableExtra(EXTRA_TARGET_URI);
    }

    @Override
    protected void onContentAvailable() {

        // Refreshes the menu on every content update, so share appears once articles exist.
        invalidateOptionsMenu();

        if (!mContentWasUpdate) {
            onFirstSubcategoryContentUpdate();
            mContentWasUpdate = true;
        }
    }

    protected final void onFirstSubcategoryContentUpdate() {
        List<Article> articles = getArticles();
        // Looks up the starting article only when articles are loaded and the URI names one;
        // otherwise the restored or default index is kept.
        if (!articles.isEmpty() && startingArticleUri.hasArticle()){
            int targetIndex = findStart();
            if (targetIndex < 0) {
                //starting article not found..close this activity...
                finish();
                return;
            }
            mCurrentIndex = targetIndex;
            mStartingIndex = targetIndex;
        }
        // The adapter is built once, with an empty list and the current index; swapArticles below
        // then supplies the loaded articles.
        if (mArticlePagerAdapter == null) {
            setupArticleAdapter();
            if (!hasPresentedStartingItem()) {
                // The article-set-open event is recorded only when the adapter is first built and
                // the start has not yet been shown.
                MLNSession session = MLNSession.getExistingInstance(this);
                MLNEventFactory eventFactory = session.getEventFactory();
                Event event = eventFactory.createArticleSetOpenEvent(getCategory(), getSubcategory());
                session.recordEvent(event);
            }
        }

        mArticlePagerAdapter.swapArticles(getArticles());
        // Clearing first leaves this activity as the only page-change listener on the pager.
        mArticlePager.clearOnPageChangeListeners();
        mArticlePager.addOnPageChangeListener(this);

        //if current index hasn't changed then onPageSelected won't be called when the adapter is changed
        if (mStartingIndex == 0) {
            setCurrentIndex(0);
        } else {
            mArticlePager.setCurrentItem(mStartingIndex);
        }

        // Pages that registered before content arrived are filled here; later ones are filled in
        // registerArticlePage.
        notifyPagesOfContent();
        preparedForAds();

        Subcategory subcategory = getSubcategory();
        // Opening a push subcategory clears the app's posted notifications.
        if (subcategory != null && SubcategoryType.PUSH.equals(subcategory.getSubcategoryType())) {
            DoAppGcmListenerService.clearAllNotifications(this);
        }
    }

    private void setupArticleAdapter() {
        mArticlePagerAdapter = new ArticleFragmentPagerAdapter(
                getFragmentManager(),
                this,
                getCategory(),
                getSubcategory(),
                ImmutableList.<Article>of(),
                getCurrentIndex());
        mArticlePager.setAdapter(mArticlePagerAdapter);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Rechecks the banner on every scroll step, so it can react while a page is moving.
        refreshBannerBehavior();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // A final check when scrolling settles, after the last partial offset has been handled.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            refreshBannerBehavior();
        }
    }

    private BottomBannerBehavior getAdBehavior() {
        if (adView == null) {
            adView = findViewById(R.id.adView);
        }
        return BottomBannerBehavior.getBehavior(adView);
    }

    private void refreshBannerBehavior() {
        // adView is looked up lazily and cached; the behavior may be null, in which case nothing
        // changes.
        if (adView == null) {
            adView = findViewById(R.id.adView);
        }
        BottomBannerBehavior behavior = BottomBannerBehavior.getBehavior(adView);
        if (behavior != null) {
            if (isAdShown){
                // While ads are shown, the banner behavior checks the pager for a dodge view;
                // otherwise it forces the banner hidden.
                behavior.checkForDodgeView(mArticlePager);
            }else {
                behavior.setBannerVisible(false);
            }
        }
    }

    @Override
    protected boolean onAdVisibilityChanged(View adView, boolean showing) {
        // Records the new visibility before refreshing, so refreshBannerBehavior sees the current
        // state; returning true marks the change as handled.
        isAdShown = showing;
        refreshBannerBehavior();
        return true;
    }

    @Override
    public void onPageSelected(int position) {
        // The check runs before setCurrentIndex, so the selection that first reaches the starting
        // item is not counted as a swipe.
        if (hasPresentedStartingItem()) {
            MLNSession session = MLNSession.getExistingInstance(this);
            Event event = session.getEventFactory().createArticleSwipenEvent();
            session.recordEvent(event);
        }
        // Interstitial ad pages hide the banner and collapse the app bar and leave mCurrentIndex
        // alone, so sharing still targets the last article.
        Fragment fragment = mArticlePagerAdapter.getItem(position);
        if ((fragment instanceof MlnInterstitialAdFragment)
                || (fragment instanceof DfpInterstitialAdFragment)) {
            hideAd();
            appbarLayout.setExpanded(false);
        } else {
            // The adapter maps a pager position to an article index, because pager items include
            // interstitial ad pages.
            setCurrentIndex(mArticlePagerAdapter.getArticleIndex(mArticlePager.getCurrentItem()));
            showAd();
            appbarLayout.setExpanded(true);
        }
        // Reruns onCreateOptionsMenu so the share item follows the newly selected article.
        invalidateOptionsMenu();
    }

    /**
     * Pages currently attached; each receives content, font size and back-press queries from this
     * activity.
     */
    private final List<ArticlePage> pages = Lists.newArrayList();

    @Override
    public void registerArticlePage(ArticlePage page) {
        // A duplicate registration is ignored; a new page gets the already loaded articles at
        // once, so it is not left empty.
        if (!pages.contains(page)) {
            pages.add(page);
            //populate page accordingly...
            List<Article> articles = ImmutableList.copyOf(getArticles());
            if (!articles.isEmpty()) {
                page.setContent(getSubcategory(), articles);
            }
        }
    }

    private void notifyPagesOfContent() {
        Subcategory subcategory = getSubcategory();
        List<Article> articles = ImmutableList.copyOf(getArticles());
        // Nothing is sent while the article list is empty.
        if (!articles.isEmpty() && !pages.isEmpty()) {
            for (ArticlePage page : pages) {
                page.setContent(subcategory, articles);
            }
        }
    }

    @Nullable
    private RadioGroup fontSizeOverlay = null;

    private void showFontSizeOverlay() {
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        // The dialog opens on the stored font size index.
        final int textSizeIndex = Persistence.getArticleFontSizeIndex(prefs);
        FontSizeSelectionDialogFragment fragment = FontSizeSelectionDialogFragment.create(textSizeIndex);

        FragmentManager fragmentManager = getFragmentManager();
        fragment.show(fragmentManager, "dialog");
    }

    public void onFontSizeChanged(int fontSizeSelection) {
        // Clamps the selection to 0 through 4; for example, 7 becomes 4 and -2 becomes 0, before
        // it is stored and sent to every page.
        final int desiredSize = Math.max(0, Math.min(fontSizeSelection, 4));
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        Persistence.setArticleFontSizeIndex(prefs, desiredSize);
        for (ArticlePage page : pages) {
            page.setFontSizeIndex(desiredSize);
        }
    }

    @Override
    public void unregisterArticlePage(ArticlePage page) {
        // An unknown page is ignored.
        if (pages.contains(page)) {
            pages.remove(page);
        }
    }

    /**
     * @return The index of the article that represents startingArticleUri. A return value < 0 indicates it wasn't found.
     */
    private int findStart() {
        int startIndex = -1;

        if (startingArticleUri.hasArticle()) {
            Iterable<Article> articles = ImmutableList.copyOf(getArticles());
            // The first article that matches the URI's filter wins; with no match, indexOf gives
            // -1, which makes onFirstSubcategoryContentUpdate finish the activity.
            startIndex = Iterables.indexOf(articles, RxDataUtils.filterAsPredicate(startingArticleUri.getArticleFilter()));
        }

        return startIndex;
    }

    protected void setCurrentIndex(int position) {

        // The index is stored even for an empty set, so the position is kept when articles arrive
        // later.
        mCurrentIndex = position;

        if (!getArticles().isEmpty()) {
            // Once true, the flag stays set. For example, with a starting index of 3, it becomes
            // true on the first call with position 3 and is never reset.
            if (!mPresentedStart) {
                Timber.d("Starting uri: %s, current: %s", startingArticleUri, mCurrentIndex);
                mPresentedStart = position == mStartingIndex;
            }
            Article currentArticle = getCurrentArticle();
            // A null article, for an index past the end, leaves the previous content URL in place.
            setContentUrlForAdvice(currentArticle);
        } else {
            Timber.d("Empty article set");
        }
    }

    private void setContentUrlForAdvice(Article currentArticle) {
        if (currentArticle != null){
            mContentUrl = currentArticle.getLink();
        }
    }

    protected boolean hasPresentedStartingItem() {
        return mPresentedStart;
    }

    protected int getCurrentIndex() {
        return mCurrentIndex;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved before super so the pager resumes on the same article after recreation.
        outState.putInt(SS_CURRENT_INDEX_KEY, mCurrentIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void checkPaywall(String itemId) {
        MLNSession session = MLNSession.getExistingInstance(this);
        Paywall paywall = session.getPaywall();
        Subcategory currentSubcategory = getSubcategory();
        // A meter check runs only when a paywall exists, it is enabled and the current subcategory
        // is metered.
        if (paywall != null && paywall.getStatus().isPaywallEnabled()) {
            if (currentSubcategory.isMetered()) {
                PaywallResponse response = paywall.requestItemAccess(itemId);
                PaywallResponse.Result result = response.getRequestResult();
                // Meter-allowed access and access to already viewed articles are only logged; only
                // a meter denial blocks the reader.
                if (PaywallResponse.Result.ALLOWED_BY_METER.equals(result)) {
                    Timber.d("Paywall meter allowed access to %s", itemId);
                } else if (PaywallResponse.Result.DENIED_BY_METER.equals(result)) {
                    // On denial, a limit event is recorded and a PaywallFragment is added over the
                    // content in paywallRoot.
                    PaywallEvent event = new PaywallEvent(MobileLocalNews.getClock().timestamp(), PaywallEvent.Status.LIMIT);
                    session.recordEvent(event);
                    Timber.d("PayWall meter denied access to %s", itemId);
                    FragmentTransaction tx = getFragmentManager().beginTransaction();
                    tx.add(R.id.paywallRoot, PaywallFragment.newInstance());
                    tx.commit();
                } else {
                    Timber.d("Paywall allowed access to already viewed article %s", itemId);
                }
            } else {
                Timber.d("Subcategory is not metered");
            }
        }
    }

    @Override
    public void onPaywallDismissed(PaywallFragment fragment) {
        // Removes the PaywallFragment that checkPaywall added, once it reports that it was
        // dismissed.
        FragmentTransaction tx = getFragmentManager().beginTransaction();
        tx.remove(fragment);
        tx.commit();
    }


}
