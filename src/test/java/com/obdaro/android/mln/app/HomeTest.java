/*
 * Tests the home screen. A full launch against the backend checks the order and texts of its
 * cells, a tap on the weather cell, a style switch and a tap on a tile. Presenter tests attach a
 * recording StreamView to check that half-width cells pair up in every style, and that expired
 * alerts leave the stream and pushes bring them back. A PrepareCellList test checks cancellation.
 * The helpers lay out the RecyclerView tall enough for every cell and collect the visible texts of
 * each one.
 */
package com.obdaro.android.mln.app;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaro.android.mln.AppTest;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.data.ads.NativeBoxAd;
import com.obdaro.android.mln.app.fragment.HomeScreenFragment;
import com.obdaro.android.mln.app.interactor.PushNotificationInteractor;
import com.obdaro.android.mln.app.presenter.HomeScreenPresenter;
import com.obdaro.android.mln.app.ui.homescreen.SelectorStyleType;
import com.obdaro.android.mln.app.ui.stream.adapter.StreamData;
import com.obdaro.android.mln.app.ui.stream.adapter.preparable.PrepareCellList;
import com.obdaro.android.mln.app.ui.stream.adapter.preparable.Preparable;
import com.obdaro.android.mln.app.ui.stream.data.ContentAlertStreamData;
import com.obdaro.android.mln.app.ui.stream.presenters.alerts.ContentAlertPresenter;
import com.obdaro.android.mln.app.ui.stream.util.StreamDataUtils;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.data.PushMessage;
import com.obdaro.mlndata.alerts.ContentAlert;
import com.obdaro.mlndata.alerts.ContentAlertService;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.uri.MlnJumpUri;
import com.google.common.base.Optional;

import host.AppStart;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {

    @Test
    public void homeShowsAlertsFeaturedStoriesTilesBoxAdAndWeatherSwitchesStyleAndATileOpensItsCategory() throws Exception {
        HomeScreenActivity home = launch(HomeScreenActivity.class);
        RecyclerView stream = (RecyclerView) home.findViewById(R.id.recycler);
        // The weather cell's temperature is the signal that the stream has finished filling, so
        // the test idles until "58°" appears.
        idleUntil(() -> cells(stream).toString().contains("58°"));

        // Each cell is listed as its view holder's name plus its first text, in stream order.
        List<List<String>> cells = cells(stream);
        assertEquals(Arrays.asList("AppAlertViewHolder: Water main break closes Elm Street", // the breaking news alert
                "AppAlertViewHolder: Storm cleanup: what's open today", // the live tile
                "FeaturedFeedViewHolder: Local", "CategoryViewHolder: Media", "MlnBoxAdViewHolder: Advertisement",
                "WeatherViewHolder: Asheville, NC", "CategoryViewHolder: Weather"), firstTexts(cells));
        assertTrue(cells.get(2).contains("High school robotics team heads to state finals"));
        assertTrue(cells.get(5).containsAll(Arrays.asList("58°", "Partly Cloudy", "66°")));
        // Child 5 is the weather cell, and tapping it opens category 30, subcategory 300.
        stream.getChildAt(5).performClick(); // the weather widget opens the forecast
        assertEquals("MlnNavUri{categoryId=30, subcategoryId=300, articleId=null}", String.valueOf(
                shadowOf(app()).getNextStartedActivity().getSerializableExtra("ViewCategoryActivity.EXTRA_TARGET_URI")));

        HomeScreenFragment fragment = (HomeScreenFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The fragment selects a style from an item in style_group whose id is the style's
        // ordinal, so this item picks TILES.
        RoboMenuItem tiles = new RoboMenuItem(SelectorStyleType.TILES.ordinal());
        tiles.setGroupId(R.id.style_group);
        fragment.onOptionsItemSelected(tiles);
        // Idling lets the presenter replace the cells with the new style's cells before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // In the tile style, positions 2 to 4 hold the News, Media and Weather tiles.
        assertEquals(Arrays.asList("CategoryViewHolder: News", "CategoryViewHolder: Media", "CategoryViewHolder: Weather"),
                firstTexts(cells(stream)).subList(2, 5));

        // Child 3 is the Media tile. AppStart runs its intent to a ViewCategoryActivity for
        // category 20, with no subcategory.
        stream.getChildAt(3).performClick();
        Intent media = shadowOf(app()).getNextStartedActivity();
        ViewCategoryActivity category = (ViewCategoryActivity) AppStart.run(app(), media, ViewCategoryActivity.class, 30_000);
        assertEquals("MlnNavUri{categoryId=20, subcategoryId=null, articleId=null}",
                String.valueOf(category.getIntent().getSerializableExtra("ViewCategoryActivity.EXTRA_TARGET_URI")));
        assertFalse(category.isFinishing());
    }

    @Test
    public void everyStyleFillsItsRowsWithOrWithoutTheWeather() throws Exception {
        // Every style is tried with and without the weather cell.
        for (SelectorStyleType style : SelectorStyleType.values()) {
            for (boolean weather : new boolean[]{true, false}) {
                StreamView view = new StreamView();
                presenter(style.name(), weather, Observable.<PushMessage>never()).attach(view);
                int halves = 0;
                // Counts the cells that are not wide. An odd count, such as 3, would leave a
                // half-width cell unpaired and fail the assertion.
                for (StreamData data : view.data) if (!StreamDataUtils.isWide(data)) halves++;
                assertEquals(style + " weather=" + weather + " " + view.data, 0, halves % 2);
            }
        }
    }

    @Test
    public void anAlertWhoseAlertTimeHasEndedLeavesTheStreamAndTheNextPushBringsItsCellBack() throws Exception {
        // The subject lets the test push messages by hand, and a null style leaves the presenter
        // to its default.
        PublishSubject<PushMessage> pushes = PublishSubject.create();
        StreamView view = new StreamView();
        presenter(null, true, pushes).attach(view);
        // The first cell of the stream is the alert cell that the alert presenter below drives.
        ContentAlertStreamData cell = (ContentAlertStreamData) view.data.get(0);
        ContentAlertPresenter alerts = new ContentAlertPresenter.Factory(
                new ContentAlertService.Builder(MobileLocalNews.getContentRetriever()).build(), Observable.<String>never(),
                MobileLocalNews.getSharedPreferences(app())).createPresenter(cell);
        // This alert's display ended one minute ago, so it counts as ended.
        ContentAlert ended = alert("Road closed").endAlertDisplay(DateTime.now().minusMinutes(1)).build();

        // Given an ended alert and a current one, the cell shows the current one.
        alerts.onAlerts(Arrays.asList(ended, alert("Storm warning").build()));
        assertEquals("Storm warning", cell.getAlert().getTitle());
        // When only the ended alert remains, the cell leaves the stream once the looper idles.
        alerts.onAlerts(Collections.singletonList(ended));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view.data.contains(cell));

        // A push brings back the same cell instance, at position 0.
        pushes.onNext(new PushMessage("{\"title\":\"Flood watch\"}", "{\"type\":\"news\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(cell, view.data.get(0));
    }

    @Test
    public void aCellStillPreparingWhenTheCellsAreReplacedIsCancelledAndItsLateCallbacksAreIgnored() {
        // The listeners and cancels lists record the prepare callbacks the list hands out and
        // every cancelPrepare call.
        final List<Preparable.PrepListener> listeners = new ArrayList<>();
        final List<String> cancels = new ArrayList<>();
        final Preparable tile = new Preparable() {
            @Override public void prepare(Preparable.PrepListener listener) { listeners.add(listener); }
            @Override public void cancelPrepare() { cancels.add("tile"); }
        };
        final List<PrepareCellList.PrepCell> shown = new ArrayList<>();
        PrepareCellList<PrepareCellList.PrepCell> cells = new PrepareCellList<>(new PrepareCellList.Adapter<PrepareCellList.PrepCell>() {
            @Override public void clearCells() { shown.clear(); }
            @Override public void showCell(int position, PrepareCellList.PrepCell cell) { shown.add(position, cell); }
            @Override public void hideCell(int position) { shown.remove(position); }
            @Override public void notifyChanged() { }
            @Override public void notifyInserted(int position) { }
            @Override public void notifyRemoved(int position) { }
            @Override public int getItemCount() { return shown.size(); }
        });
        // Setting a single cell whose preparable is the tile starts its preparation and stores one
        // listener.
        cells.setCells(Collections.<PrepareCellList.PrepCell>singletonList(() -> Optional.of(tile)));
        // Replacing the cells while the tile is still preparing cancels it once.
        cells.setCells(Collections.<PrepareCellList.PrepCell>emptyList());
        // The cancelled tile's late callbacks must not show it: shown stays empty.
        listeners.get(0).onPrepBackgrounded();
        listeners.get(0).onPrepComplete();
        assertEquals(Collections.singletonList("tile"), cancels);
        assertTrue(shown.isEmpty());
    }

    private static ContentAlert.Builder alert(String title) {
        return new ContentAlert.Builder(title, new MlnJumpUri(SubcategoryType.PUSH), Article.Style.NORMAL, Article.Type.NEWS);
    }

    /** The presenter HomeScreenActivity builds, over the sample app's categories (loaded as the loading screen does). */
    private static HomeScreenPresenter presenter(String style, boolean weather, Observable<PushMessage> pushes) {
        MobileLocalNews mln = (MobileLocalNews) app();
        // Loads the app content only when none is loaded, so repeated calls reuse the same
        // categories.
        if (MobileLocalNews.getContentRetriever() == null) mln.setAppContent(mln.updateAppSettings().toBlocking().first());
        List<Category> categories = MobileLocalNews.getContentRetriever().getCategories();
        // Builds the presenter without a box ad, so the stream holds only category, alert and
        // weather cells.
        return new HomeScreenPresenter(categories, new PushNotificationInteractor.Impl(pushes),
                Optional.<NativeBoxAd>absent(), weather, style, false);
    }

    /**
     * Records setData, insertData and removeData into one list, so the tests can read the stream
     * as the presenter leaves it.
     */
    private static class StreamView implements HomeScreenPresenter.View {
        final List<StreamData> data = new ArrayList<>();

        @Override public void setStyles(List<String> styles) { }
        @Override public void setActiveStyle(String name) { }
        @Override public void setColumns(int columns) { }
        @Override public void setData(List<StreamData> list) { data.clear(); data.addAll(list); }
        @Override public void insertData(int index, StreamData item) { data.add(index, item); }
        @Override public void removeData(int index) { data.remove(index); }
        @Override public void refreshAlerts() { }
    }

    /** The texts each cell of the stream shows, its view holder first (the stream laid out tall enough for all). */
    private static List<List<String>> cells(RecyclerView stream) {
        // A 480 by 5000 pixel layout makes the RecyclerView lay out every cell, not only those a
        // phone screen would show.
        stream.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        stream.layout(0, 0, 480, 5000);
        List<List<String>> cells = new ArrayList<>();
        for (int i = 0; i < stream.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            // The view holder's simple class name comes first, then the cell's visible texts.
            texts.add(stream.getChildViewHolder(stream.getChildAt(i)).getClass().getSimpleName());
            texts(stream.getChildAt(i), texts);
            cells.add(texts);
        }
        return cells;
    }

    private static List<String> firstTexts(List<List<String>> cells) {
        List<String> firsts = new ArrayList<>();
        // A cell with no text shows as its holder's name followed by an empty text.
        for (List<String> cell : cells) firsts.add(cell.get(0) + ": " + (cell.size() > 1 ? cell.get(1) : ""));
        return firsts;
    }

    private static void texts(View v, List<String> into) {
        // Walks the view tree depth first. It skips any subtree that is not VISIBLE, and any empty
        // TextView.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) into.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), into);
    }
}
