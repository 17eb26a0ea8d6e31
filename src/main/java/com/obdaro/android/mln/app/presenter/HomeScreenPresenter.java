/*
 * Builds the ordered list of home-screen stream items and pushes it to a weakly held View. The
 * current SelectorStyle builds the list from the filtered categories. A content alert item is
 * pinned at index 0 and a live tile alert at index 1. Flexible items are then switched between
 * wide and split so the two-column grid lines up. Style changes and weather toggling rebuild and
 * resend the whole list, while removals and alert re-insertion update the view by index. attach
 * wires the view and starts push monitoring, where each new push re-adds and refreshes the alerts;
 * detach drops the view and stops monitoring.
 */
package com.obdaro.android.mln.app.presenter;

import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.data.ads.NativeBoxAd;
import com.obdaro.android.mln.app.interactor.PushNotificationInteractor;
import com.obdaro.android.mln.app.ui.homescreen.SelectorStyle;
import com.obdaro.android.mln.app.ui.homescreen.SelectorStyleType;
import com.obdaro.android.mln.app.ui.stream.adapter.StreamData;
import com.obdaro.android.mln.app.ui.stream.data.ContentAlertStreamData;
import com.obdaro.android.mln.app.ui.stream.data.LiveTileStreamData;
import com.obdaro.android.mln.app.ui.stream.util.StreamDataUtils;
import com.obdaro.android.mln.content.data.PushMessage;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.utility.Categories;
import com.obdaro.mlndata.content.utility.Subcategories;
import com.obdaro.mlndata.uri.MlnJumpUri;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class HomeScreenPresenter implements PushNotificationInteractor.Receiver {
    public static final String TAG = HomeScreenPresenter.class.getSimpleName();
    /**
     * Fixed ids for the two pinned alert items, built from the class name.
     */
    private static final String LIVE_TILE_ALERT_ID = TAG + ".LIVE_TILE_ALERT_ID";
    private static final String CONTENT_ALERT_ID = TAG + ".CONTENT_ALERT_ID";
    /**
     * Column count given to the view; fixupFlexibleItems works its parity check for two columns as
     * well.
     */
    private static final int MAX_COLUMNS = 2;
    private final PushNotificationInteractor pushNotificationInteractor;

    private SelectorStyle style;
    private SelectorStyleType styleType;
    /**
     * Held weakly so the presenter does not keep a detached view alive; every view call checks for
     * null first.
     */
    private WeakReference<View> viewRef = new WeakReference<>(null);

    /**
     * Holds only the categories accepted by parseCategories, in their original order.
     */
    private ImmutableList<Category> categoryList = ImmutableList.of();
    private final Optional<NativeBoxAd> frontPageBoxNativeAd;
    private final SelectorStyleType initialType;
    private boolean useWideScreenLayout;
    private final StreamData.Remover remover;
    /**
     * Working list that mirrors the view's rows, so indices passed to insertData and removeData
     * match positions here.
     */
    private final List<StreamData> contentList;
    private boolean showWeather;
    private final ContentAlertStreamData contentAlert;
    private final LiveTileStreamData liveTileAlert;
    @Nullable private final MlnUri currentWeatherUri;

    public HomeScreenPresenter(
             List<Category> categories,
             PushNotificationInteractor pushNotificationInteractor,
             Optional<NativeBoxAd> frontPageBoxNativeAd,
             boolean showWeather,
             @Nullable String styleName,
             boolean useWideScreenLayout) {
        this.showWeather = showWeather;
        this.pushNotificationInteractor = pushNotificationInteractor;
        this.useWideScreenLayout = useWideScreenLayout;
        this.frontPageBoxNativeAd = frontPageBoxNativeAd;
        // Handed to every stream item so that an item can drop itself through removeData.
        remover = new StreamData.Remover() {
            @Override
            public void remove(StreamData data) {
                HomeScreenPresenter.this.removeData(data);
            }
        };
        contentList = new ArrayList<>();
        // The weather URI is taken from the unfiltered category list, before parseCategories
        // narrows it.
        currentWeatherUri = getCurrentWeatherUri(categories);

        // initialType must be set before setStyle below, because a null or empty style name falls
        // back to it.
        initialType = SelectorStyleType.parseStyle(styleName);
        setStyle(styleName);
        categoryList = parseCategories(categories);
        contentAlert = new ContentAlertStreamData(remover, CONTENT_ALERT_ID, new MlnJumpUri(SubcategoryType.PUSH));
        liveTileAlert = new LiveTileStreamData(remover, LIVE_TILE_ALERT_ID);
        // setStyle already ran one build before the categories and alert items were assigned; this
        // build replaces that list with the real one.
        buildStreamList();
    }

    public void toggleWeatherVisibility() {
        // Flipping the flag alone changes nothing on screen, so the list is rebuilt and resent.
        this.showWeather = !showWeather;
        buildStreamList();
        updateViewList();
    }

    public void setStyle(@Nullable String styleName) {
        SelectorStyleType styleType;
        // A null or empty name restores the style chosen at construction; any other name is
        // upper-cased with Locale.US and resolved by valueOf, which throws for a name matching no
        // constant.
        if (Strings.isNullOrEmpty(styleName)) {
            styleType = initialType;
        } else {
            styleType = SelectorStyleType.valueOf(styleName.toUpperCase(Locale.US));
        }
        // Choosing the already active style leaves the list and the view untouched.
        if (!styleType.equals(this.styleType)) {
            setStyle(styleType, useWideScreenLayout);
            buildStreamList();
            updateViewList();
        }
    }

    public void refreshAlerts() {
        View view = viewRef.get();
        // Re-adds whichever alert items were removed and tells the view about each insertion
        // before it refreshes.
        insertAlerts(view);
        if (view != null) {
            view.refreshAlerts();
        }
    }

    public void removeData(StreamData data) {
        // Lookup uses equals; an item that is not in the list fails checkArgument with
        // IllegalArgumentException.
        int index = contentList.indexOf(data);
        Preconditions.checkArgument(index >= 0, "Unable to find StreamData in the current content list");
        contentList.remove(index);

        View view = viewRef.get();
        if (view != null) {
            // The view removes the same index, so its rows stay aligned with contentList.
            view.removeData(index);
        }
    }

    public void detach() {
        viewRef = new WeakReference<>(null);
        pushNotificationInteractor.endMonitoring();
    }

    /**
     * Order matters: styles and columns are set first, then the alert items are re-added silently,
     * then the full list is sent, then the alerts are refreshed, and monitoring starts last so
     * pushes find a populated view.
     */
    public void attach(View view) {
        viewRef = new WeakReference<>(view);
        ImmutableList.Builder<String> styleBuilder = ImmutableList.builder();
        for (SelectorStyleType styleType : SelectorStyleType.values()) {
            styleBuilder.add(styleType.name());
        }
        view.setStyles(styleBuilder.build());
        view.setColumns(MAX_COLUMNS);
        // Passing null skips insertData calls, because updateViewList sends the whole list right
        // after.
        insertAlerts(null);
        updateViewList();
        view.refreshAlerts();
        pushNotificationInteractor.monitorAlerts(this);
    }

    @Override
    public void onNewPush(PushMessage message) {
        refreshAlerts();
    }

    /**
     * Returns a navigation URI to the first WEATHER subcategory across all categories, or to the
     * first RADAR one if there is none; with neither it returns null. The URI pairs the
     * subcategory's parent category id with the subcategory id.
     */
    @Nullable private MlnUri getCurrentWeatherUri(List<Category> categories) {
        FluentIterable<Subcategory> subcategories = FluentIterable.from(categories).transformAndConcat(Categories.TO_SUBCATS);
        Subcategory weatherTarget = subcategories.firstMatch(
                 RxDataUtils.filterAsPredicate(Subcategories.getTypeFilter(SubcategoryType.WEATHER)))
                 .or(subcategories.firstMatch(
                          RxDataUtils.filterAsPredicate(Subcategories.getTypeFilter(SubcategoryType.RADAR))))
                 .orNull();
        MlnUri uri = null;
        if (weatherTarget != null) {
            uri = new MlnNavUri(weatherTarget.getParent().getId(), weatherTarget.getId());
        }
        return uri;
    }

    /**
     * The content alert is inserted before the live tile, so index 1 is valid. Example: with [A,
     * B] and both alerts missing, the list becomes [content, A, B] and then [content, live, A, B].
     * If only the content alert is missing, inserting it at 0 pushes the live tile back to index
     * 1.
     */
    private void insertAlerts(@Nullable View view) {
        if (contentList.indexOf(contentAlert) < 0) {
            contentList.add(0, contentAlert);
            if (view != null) {
                view.insertData(0, contentAlert);
            }
        }
        if (contentList.indexOf(liveTileAlert) < 0) {
            contentList.add(1, liveTileAlert);
            if (view != null) {
                view.insertData(1, liveTileAlert);
            }
        }
    }

    /**
     * Keeps only the categories accepted by Categories.getTypeFilter(1), in their original order.
     */
    private ImmutableList<Category> parseCategories(List<Category> categories) {
        return FluentIterable.from(categories)
                 .filter(RxDataUtils.filterAsPredicate(Categories.getTypeFilter(1)))
                 .toList();
    }

    /**
     * The style object depends on both the type and the wide-screen flag; callers rebuild the
     * stream list afterwards.
     */
    private void setStyle(SelectorStyleType styleType, boolean useWideScreenLayout) {
        this.styleType = styleType;
        style = SelectorStyleType.createStyleForType(styleType, useWideScreenLayout);
    }

    private void buildStreamList() {
        // The list is built separately and then copied into contentList, which keeps the same list
        // object. The view is not notified here; callers follow up with updateViewList.
        List<StreamData> buildList = new ArrayList<>();
        List<StreamData> streamList = style.getStreamList(categoryList, frontPageBoxNativeAd, showWeather, currentWeatherUri, remover);
        buildList.addAll(streamList);
        // The alert items are added before the fix-up, so they count toward the parity of small
        // items.
        buildList.add(0, contentAlert);
        buildList.add(1, liveTileAlert);
        fixupFlexibleItems(buildList);
        contentList.clear();
        contentList.addAll(buildList);
    }

    /**
     * It's possible that if we have some items hidden the wide layout could be the only item present in the last
     * row or the wide layout wouldn't show up if other items were shown. This method will go in reverse over the
     * list and find the final 2 items to see if we should or shouldn't be performing a wide view. If it should be
     * changed we toggle the wide/split state for the item.
     * <p/>
     * NOTE: This code makes an assumption that the style has content that fits within a 2 column layout. it checks
     * that there are an odd number of items before starting.
     */
    private List<Integer> fixupFlexibleItems(List<StreamData> rawList) {
        // TODO: THIS ASSUMES 2 COLUMNS!!!!
        int count = FluentIterable.from(rawList).filter(RxDataUtils.filterAsPredicate(StreamDataUtils.WIDE_FILTER)).size();
        // Items not matched by WIDE_FILTER take one column each; an odd count would leave a
        // half-empty last row.
        int smallData = rawList.size() - count;
        ImmutableList.Builder<Integer> updates = ImmutableList.builder();
        int index = rawList.size() - 1;
        Iterator<StreamData> rawIterator = Lists.reverse(rawList).iterator();
        // Each flip changes the small-item count by one, so the loop stops after the first
        // flexible item is toggled. Example: with 5 small items, a trailing flexible item that is
        // split becomes wide, leaving 4, and the loop ends. If no flexible item exists, the count
        // stays odd.
        while (smallData % 2 != 0 && rawIterator.hasNext()) {
            StreamData data = rawIterator.next();

            if (data instanceof StreamData.Flexible) {
                StreamData.Flexible flexible = (StreamData.Flexible) data;
                if (flexible.isFlexible()) {
                    boolean wasWide = flexible.isWide();
                    flexible.setWide(!wasWide);
                    updates.add(index);
                    if (wasWide) {
                        smallData++;
                    } else {
                        smallData--;
                    }
                }
            }
            // Decremented for every item, flexible or not, so index keeps matching the reverse
            // iterator's position in rawList.
            index--;
        }
        return updates.build();
    }

    private void updateViewList() {
        View view = viewRef.get();
        if (view != null) {
            // ImmutableList.copyOf hands the view a snapshot, so later changes to contentList do
            // not alter the list the view holds.
            view.setData(ImmutableList.copyOf(contentList));
            view.setActiveStyle(styleType.name());
        }
    }

    /**
     * insertData and removeData take positions in the presenter's contentList, while setData
     * replaces all rows at once.
     */
    public interface View {
        void setStyles(List<String> styles);

        void setActiveStyle(String name);

        void setColumns(int columns);

        void setData(List<StreamData> data);

        void insertData(int index, StreamData data);

        void removeData(int index);

        void refreshAlerts();
    }
}
