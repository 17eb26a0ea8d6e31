/*
 * Shows one category's subcategories as pages of a swipeable pager with tabs, driven by a
 * navigation presenter that receives the target URI. onCreate reads the URI from saved state or
 * intent extras and hands it to the presenter; configureForCategory, the presenter's view
 * callback, builds the pager, selects the starting page, shows or hides tabs and starts ad
 * preparation. Swipes and tab taps all end up in setSelectedSubcategory, which records a view
 * event, updates the presenter's URI and toggles toolbar collapsing. A theater fragment can take
 * over the screen for full-screen content, and the current subcategory's URI is saved so a
 * recreated screen reopens on it.
 */
package com.obdaro.android.mln.categoryviewer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.ads.config.SlotConfiguration;
import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.SlotId;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.app.fragment.TheaterFragment;
import com.obdaro.android.mln.app.presenter.ViewCategoryNavPresenter;
import com.obdaro.android.mln.application.AdExpirableActivity;
import com.obdaro.android.mln.categoryviewer.webfragments.WebViewFragment;
import com.obdaro.android.mln.push.DoAppGcmListenerService;
import com.obdaro.android.mln.radio.AudioDashboardFragment;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.web.browser.DefaultChromeClient;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;
import java.util.List;

import static com.google.common.base.Optional.fromNullable;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public class ViewCategoryActivity extends AdExpirableActivity implements ViewCategoryNavPresenter.CategoryView, AdapterView.OnItemSelectedListener, AudioDashboardFragment.DashboardVisibleListener, TheaterFragment.Listener, WebViewFragment.Host {
    private static final String TAG = ViewCategoryActivity.class.getSimpleName();
    /**
     * Key for the serialized target URI, used both in launch intent extras and in the saved
     * instance state bundle.
     */
    public final static String EXTRA_TARGET_URI = TAG + ".EXTRA_TARGET_URI";

    private ViewCategoryNavPresenter navPresenter;

    private AppBarLayout appbarLayout;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    private ViewGroup toolbarFrame;
    private View contentView;
    private TheaterFragment theaterFragment;
    /**
     * System UI flags captured when theater mode starts, so they can be restored when it ends.
     */
    private int savedUiProperties;

    private Category mCategory;
    private Subcategory mSubcategory;
    private SubcategoryType mCurrentSubcategoryType;

    private SubcategoryViewPager mContentViewPager = null;
    private SubcategoryPagerAdapter mSubcategoryContentAdapter = null;

    /**
     * -1 means no page selected yet; if indexOf returns -1 on first configuration,
     * setSelectedSubcategory sees an equal position and does nothing.
     */
    private int mExistingPosition = -1;
    private Optional<Fragment> mVisibleFragment = Optional.absent();

    private MlnUri initialUri = null;


    /**
     * The URI must be non-null, or readConfiguration throws when the activity is created.
     */
    public static Intent newIntent(Context context, MlnUri targetUri) {
        final Intent intent = new Intent(context, ViewCategoryActivity.class);
        intent.putExtra(EXTRA_TARGET_URI, targetUri);
        return intent;
    }

    @Override
    @Nullable
    protected SlotConfiguration getSlotConfigurationForContext(AdConfiguration adConfiguration) {
        // May return null, as the annotation allows, when no banner slot is configured for the
        // category context.
        return adConfiguration.getSlotConfiguration(ContextId.CATEGORY, SlotId.BANNER);
    }

    /**
     * Serves both intent extras and restored state; throws NullPointerException if the bundle or
     * its URI is missing. initialUri is kept as the fallback saved before any subcategory is
     * selected.
     */
    private void readConfiguration(Bundle extras) {
        checkNotNull(extras, "Cannot configure category viewer without extras");
        final MlnUri targetUri = (MlnUri) extras.getSerializable(EXTRA_TARGET_URI);
        checkNotNull(targetUri, "Cannot start CategoryViewer from Intent w/o EXTRA_TARGET_URI");

        initialUri = targetUri;
        navPresenter.setNavigation(targetUri);
    }

    @Override
    public void configureForCategory(Category category, Subcategory initialSubcategory) {
        // Repeated calls with the same category and subcategory are no-ops, so the pager is not
        // rebuilt; Objects.equal tolerates the null fields on the first call.
        if (!Objects.equal(mCategory, category) || !Objects.equal(mSubcategory, initialSubcategory)) {
            mCategory = checkNotNull(category);
            setTitle(mCategory.getName());
            List<Subcategory> subcats = category.getSubcategories();

            // Runs after mCategory and the title are already set, so an empty category fails with
            // partly updated state.
            checkState(!subcats.isEmpty(), "Cannot start category viewer on category with no subcategories");
            setupMainPanePager(subcats);
            // Position of the initial subcategory in the list, or -1 if it is not present.
            int initialPosition = subcats.indexOf(initialSubcategory);
            setSelectedSubcategory(initialPosition, initialSubcategory);

            // For example, one subcategory hides the tabs, two or more show them.
            if (willDisplayMultipleSubcategories(subcats)) {
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                tabLayout.setVisibility(View.GONE);
            }

            // start loading ads once we have the configuration data
            doneLoadingPager();

            // mCurrentSubcategoryType is set by setSelectedSubcategory just above, so this
            // reflects the initial subcategory when that selection went through.
            if (mCurrentSubcategoryType == SubcategoryType.PUSH) {
                DoAppGcmListenerService.clearAllNotifications(this);
            }
        }
    }

    private boolean willDisplayMultipleSubcategories(List<Subcategory> subcats) {
        return subcats.size() > 1;
    }

    private void setupMainPanePager(List<Subcategory> subcats) {
        // The pager view is looked up once and reused across reconfigurations.
        if (mContentViewPager == null) {
            mContentViewPager = (SubcategoryViewPager) findViewById(R.id.pager);
        }
        // Clearing first keeps rebuilds from stacking listeners that would each report the same
        // page selection.
        mContentViewPager.clearOnPageChangeListeners();
        mContentViewPager.addOnPageChangeListener(new SubcategoryPagerChangeListener(this));
        // get content adapter
        mSubcategoryContentAdapter = new SubcategoryPagerAdapter(this, getFragmentManager(), mCategory.getId(), subcats);
        mContentViewPager.setAdapter(mSubcategoryContentAdapter);

        // Tabs mirror the adapter's pages, so they must be attached after setAdapter.
        tabLayout.setupWithViewPager(mContentViewPager);
    }

    // once the pager is set up, starts preparing ads unless that is already done
    void doneLoadingPager() {
        // Guard keeps reconfiguration from preparing ads a second time.
        if(!areAdsPrepared()) {
            preparedForAds();
        }
    }

    /**
     * Throws NullPointerException if called before configureForCategory has set mCategory.
     */
    @Override
    public String getCategoryId() {
        return mCategory.getId();
    }

    @Override
    public String getCategoryName() {
        return mCategory.getName();
    }

    /**
     * Throws NullPointerException until a subcategory has been selected.
     */
    @Override
    public String getSubcategoryId() {
        return mSubcategory.getId();
    }

    @Override
    public String getSubcategoryName() {
        return mSubcategory.getName();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When finishing, no presenter is created, which is why onStop checks navPresenter for
        // null.
        if (!isFinishing()) {
            navPresenter = new ViewCategoryNavPresenter();
            // An expiring activity keeps only the presenter; onStart skips attaching it under the
            // same check.
            if (!isExpiring()) {
                Bundle extras = getConfigurationInfo(savedInstanceState);
                // The presenter must exist before this call, since readConfiguration passes it the
                // URI.
                readConfiguration(extras);
                setContentView(R.layout.categoryviewer_layout);

                // used for later on control, but no need to keep the reference here.
                checkNotNull((AudioDashboardFragment) getFragmentManager()
                                .findFragmentByTag(getString(R.string.audio_dashboard)),
                        "Unable to locate audio dashboard fragment in ViewCategoryActivity");

                appbarLayout = (AppBarLayout) findViewById(R.id.appbar);
                toolbar = (Toolbar) findViewById(R.id.toolbar);
                toolbarFrame = (ViewGroup) findViewById(R.id.toolbar_frame);
                tabLayout = (TabLayout) findViewById(R.id.navigation_tabs);
                contentView = findViewById(R.id.contentLayout);
                theaterFragment = (TheaterFragment) getFragmentManager().findFragmentById(R.id.theater_fragment);

                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {

    }

    @Override
    public DefaultChromeClient getChromeClient() {
        return theaterFragment.getChromeClient();
    }

    @Override
    public void onShowStateChanged(boolean running) {
        // Throws if the theater fragment has no view, since it is what gets shown.
        final View theaterView = checkNotNull(theaterFragment.getView(),
                "TheaterFragment needs to have a view or it won't be able to show content");
        if (running) {
            contentView.setVisibility(View.GONE);
            theaterView.setVisibility(View.VISIBLE);
            // Sensor orientation is allowed only during a show; leaving locks back to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            // Current flags are saved before being replaced with fullscreen, and restored in the
            // else branch.
            savedUiProperties = getWindow().getDecorView().getWindowSystemUiVisibility();
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            contentView.setVisibility(View.VISIBLE);
            theaterView.setVisibility(View.GONE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().getDecorView().setSystemUiVisibility(savedUiProperties);
        }
    }

    /**
     * Saved state takes priority over the intent, so a recreated screen reopens on the subcategory
     * stored in onSaveInstanceState.
     */
    private Bundle getConfigurationInfo(Bundle savedInstanceState) {
        final Bundle extras;
        if (savedInstanceState != null) {
            extras = savedInstanceState;
        } else {
            extras = getIntent().getExtras();
        }
        return extras;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isExpiring()) {
            navPresenter.attachView(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (navPresenter != null) {
            navPresenter.detachView();
        }
    }

    @Override
    protected void onPrepareForAdsComplete(AdNetworkFillOption result) {
    }

    /**
     * Runs after onStart, handing the saved URI to the presenter again.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        readConfiguration(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("FAKE_KEY", "FAKE_VALUE");
        super.onSaveInstanceState(outState);
        // With a selection, the URI points at the subcategory's parent category and the
        // subcategory; otherwise the URI the screen was launched with.
        final MlnUri targetUri = (mSubcategory != null)
                ? new MlnNavUri(mSubcategory.getParent().getId(), mSubcategory.getId())
                : initialUri;

        outState.putSerializable(EXTRA_TARGET_URI, targetUri);
    }

    /**
     * Position and subcategory must match; a call repeating the current position returns
     * immediately.
     */
    public void setSelectedSubcategory(int theMenuSelection, Subcategory subcat) {
        if (theMenuSelection != mExistingPosition) {
            // Updated before setCurrentItem, so the page listener's re-entrant call with this same
            // position is a no-op.
            mExistingPosition = theMenuSelection;
            mSubcategory = subcat;
            navPresenter.updateTargetUri(new MlnNavUri(mCategory.getId(), subcat.getId()));
            MLNSession mlnSession = MLNSession.getExistingInstance(this);
            Event event = mlnSession.getEventFactory().createSubcategoryViewEvent(mCategory, subcat);
            mlnSession.recordEvent(event);
            mContentViewPager.setCurrentItem(theMenuSelection, false);

            // These four types turn off toolbar collapsing and expand the app bar; all others let
            // it scroll away.
            if (subcat.getSubcategoryType().equals(SubcategoryType.RADAR)
                    || subcat.getSubcategoryType().equals(SubcategoryType.TRAFFIC)
                    || subcat.getSubcategoryType().equals(SubcategoryType.WEATHER)
                    || subcat.getSubcategoryType().equals(SubcategoryType.WEB_VIEW)) {
                turnTabLayoutScrolling(false);
            } else {
                turnTabLayoutScrolling(true);
            }

            // Stored for configureForCategory, which checks for the push type.
            mCurrentSubcategoryType = subcat.getSubcategoryType();
            // Rebuilds the options menu for the newly selected subcategory type.
            ActivityCompat.invalidateOptionsMenu(this);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        final Subcategory selectedSubcat = mSubcategoryContentAdapter.getSubcategory(position);
        setSelectedSubcategory(position, selectedSubcat);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Scrolling uses scroll, exit-until-collapsed and enter-always flags; zero flags pin the
     * toolbar frame in place.
     */
    private void turnTabLayoutScrolling(boolean shouldScroll) {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbarFrame.getLayoutParams();
        if (shouldScroll) {
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
                    AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED |
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        } else {
            //noinspection WrongConstant
            params.setScrollFlags(0);
            appbarLayout.setExpanded(true);
        }
        // Layout params are set back so the new flags take effect.
        toolbarFrame.setLayoutParams(params);
    }

    @Override
    public void onCategoryNotFound(MlnUri mlnUri) {
        finish();
    }

    @Override
    public void onSubcategoryNotFound(MlnUri mlnUri) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is consumed if the audio dashboard handles it or a theater show is running; only
        // otherwise does default handling run.
        boolean eat = false;
        final FragmentManager fragmentManager = getFragmentManager();
        checkNotNull(fragmentManager, "Wasn't able to retrieve the fragment manager");
        final Fragment fragment = fragmentManager.findFragmentByTag(getString(R.string.audio_dashboard));
        if (fragment != null) {
            if (fragment instanceof AudioDashboardFragment) {
                eat = ((AudioDashboardFragment) fragment).onBackPressed();
            }
        }

        // Checked even when the dashboard already consumed the press, so one press can handle
        // both.
        if (theaterFragment.getShowIsRunning()) {
            theaterFragment.onHideCustomView();
            eat = true;
        }

        if (!eat) {
            super.onBackPressed();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The home button finishes the activity instead of navigating up a hierarchy.
        if (android.R.id.home == item.getItemId()) {
            ViewCategoryActivity.this.finish();
            result = true;
        }
        return result;
    }

    public void setVisibleFragment(Fragment fragment) {
        mVisibleFragment = fromNullable(fragment);
    }

    public Optional<Fragment> getVisibleFragment() {
        return mVisibleFragment;
    }

    /**
     * Static with a weak reference, so the pager's listener does not keep a destroyed activity
     * alive.
     */
    private static class SubcategoryPagerChangeListener implements ViewPager.OnPageChangeListener {

        private WeakReference<ViewCategoryActivity> wActivity;

        public SubcategoryPagerChangeListener(ViewCategoryActivity activity) {
            wActivity = new WeakReference<>(activity);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        /**
         * Page changes from swipes or tabs all go through setSelectedSubcategory, which ignores
         * the position it already holds.
         */
        @Override
        public void onPageSelected(int position) {
            final ViewCategoryActivity activity = wActivity.get();
            if (activity != null) {
                // Only update if we have an active activity.  Can't update if there isn't one!
                final Subcategory selectedSubcat = activity.mSubcategoryContentAdapter.getSubcategory(position);
                activity.setSelectedSubcategory(position, selectedSubcat);
            }
        }

    }
}
