/*
 * Shows the home screen. onCreate returns early when isFinishing or isExpiring reports true.
 * Otherwise it sets up the toolbar and title and builds the presenter. On a fresh start (no saved
 * state) it also adds the home fragment, the alert icon fragment when a category holds a push
 * subcategory, and the user popups. getPresenter, the HomeScreenHost accessor, returns the
 * presenter built here. The category getters report a fixed front page identity, and the banner
 * uses the FRONT_PAGE/BANNER slot of the ad configuration.
 */
package com.obdaro.android.mln.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.ads.config.SlotConfiguration;
import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.SlotId;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.data.ads.NativeBoxAd;
import com.obdaro.android.mln.app.fragment.AlertIconOptionsFragment;
import com.obdaro.android.mln.app.fragment.HomeScreenFragment;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.interactor.PushNotificationInteractor;
import com.obdaro.android.mln.app.presenter.HomeScreenPresenter;
import com.obdaro.android.mln.application.AdExpirableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.UserPopups;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.utility.Categories;
import com.obdaro.mlndata.content.utility.Subcategories;
import com.obdaro.mlndata.uri.MlnJumpUri;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;

import java.util.List;

/**
 * The app's home screen (root of every task stack): the home stream of HomeScreenFragment, the
 * notification badge when the app has a push category, the settings, and the front page banner ad.
 */
public class HomeScreenActivity extends AdExpirableActivity implements HomeScreenFragment.HomeScreenHost {
    public static final String TAG = HomeScreenActivity.class.getSimpleName();
    private static final String FRAGMENT_HOME = TAG + ".FRAGMENT_HOME";
    private static final String FRAGMENT_ALERT_ICON = TAG + ".FRAGMENT_ALERT_ICON";
    private static final String FRONT_PAGE_ID = "0";
    private static final String FRONT_PAGE_NAME = "Front Page";

    private HomeScreenPresenter presenter;

    public static Intent newIntent(Context context) {
        return new Intent(context, HomeScreenActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The early return leaves presenter null and skips preparedForAds, so getPresenter returns
        // null for this instance.
        if (isFinishing() || isExpiring()) {
            return;
        }
        setContentView(R.layout.activity_homescreen);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        final SettingRetriever settings = MobileLocalNews.getSettingRetriever();
        // An app without a "name" setting falls back to the app_name string resource.
        setTitle(settings.getSettingForKey("name").or(getString(R.string.app_name)));

        // The presenter is rebuilt on every creation, including restores, so a restored
        // HomeScreenFragment gets a fresh one from getPresenter.
        presenter = createPresenter();
        // Fragments are added only on first creation, because after recreation the fragment
        // managers restore the ones added here and adding them again would duplicate them.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new HomeScreenFragment(), FRAGMENT_HOME)
                    .commit();
            if (hasPushCategory(MobileLocalNews.getContentRetriever().getCategories())) {
                // Goes through the platform fragment manager, not the support one, and is added by
                // tag with no container view.
                getFragmentManager().beginTransaction()
                        .add(AlertIconOptionsFragment.newInstance(new MlnJumpUri(SubcategoryType.PUSH)), FRAGMENT_ALERT_ICON)
                        .commit();
            }
            UserPopups.launchUserPopups(this);
        }
        // Runs on every creation that gets past the early return, whether restored or not.
        preparedForAds();
    }

    @Override
    public HomeScreenPresenter getPresenter() {
        return presenter;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.homescreen_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(SettingsActivity.getLaunchIntent(this, false));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Nullable
    @Override
    public String getCategoryName() {
        // The front page reports the same name and id ("0") as both its category and its
        // subcategory.
        return FRONT_PAGE_NAME;
    }

    @Override
    public String getCategoryId() {
        return FRONT_PAGE_ID;
    }

    @Nullable
    @Override
    public String getSubcategoryName() {
        return FRONT_PAGE_NAME;
    }

    @Override
    public String getSubcategoryId() {
        return FRONT_PAGE_ID;
    }

    @Nullable
    @Override
    protected SlotConfiguration getSlotConfigurationForContext(AdConfiguration adConfiguration) {
        // When the configuration has no FRONT_PAGE/BANNER slot, for example AdConfiguration.EMPTY
        // after a failed fetch, this returns SlotConfiguration.EMPTY: no networks and no
        // targeting.
        return adConfiguration.getSlotConfiguration(ContextId.FRONT_PAGE, SlotId.BANNER);
    }

    /**
     * Builds the home stream's presenter from the loaded app: its categories, the push bus, the front
     * page box ad loaded at start, whether the weather widget shows, the style (tester override or the
     * default) and the wide layout of large screens.
     */
    private HomeScreenPresenter createPresenter() {
        final ContentRetriever content = MobileLocalNews.getContentRetriever();
        final SettingRetriever settings = MobileLocalNews.getSettingRetriever();
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        final WeatherModule weatherModule = MobileLocalNews.getWeatherModule();
        final PushNotificationInteractor pushInteractor = new PushNotificationInteractor.Impl(
                MobileLocalNews.getPushModule().getNotificationObservable());
        // An absent Optional means no front page box ad was loaded, and the presenter receives it
        // as is.
        final Optional<NativeBoxAd> boxAd = MobileLocalNews.getAdModule().getFrontPageBoxNativeAd();
        final boolean hideWeatherWidget =
                settings.getSettingForKey("HIDE_WEATHER_WIDGET", RxDataUtils.STRING_AS_BOOLEAN).or(false);
        final boolean showWeather = weatherModule.isWeatherContentPresent() && !hideWeatherWidget;
        // orNull gives null when the tester has set no style override.
        final String style = AdvancedSettingsFragment.getOverrideFrontPageStyleString(prefs).orNull();
        // The layout_wide_mode resource lets the resource qualifiers of large screens switch the
        // presenter to its wide layout.
        final boolean wide = getResources().getBoolean(R.bool.layout_wide_mode);
        return new HomeScreenPresenter(content.getCategories(), pushInteractor, boxAd, showWeather, style, wide);
    }

    private static boolean hasPushCategory(List<Category> categories) {
        // Flattens the subcategories of every category and stops at the first one of type PUSH, so
        // an empty category list gives false and no alert icon fragment.
        return FluentIterable.from(categories)
                .transformAndConcat(Categories.TO_SUBCATS)
                .anyMatch(RxDataUtils.filterAsPredicate(Subcategories.getTypeFilter(SubcategoryType.PUSH)));
    }
}
