/*
 * Drives the category screen from a nav uri, as the app starts it, against the local backend.
 * Helpers read what the screen shows: tab texts from the TabLayout, pages from the pager's
 * adapter, and stream items bound into fresh view holders. Tests wait on conditions with idleUntil
 * instead of fixed delays. The second test stops the shared backend, so its finally block starts
 * it again and resets the mln.backend property for whatever runs after.
 */
package com.obdaro.android.mln.categoryviewer;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.obdaro.android.mln.AppTest;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.fragment.TrafficFragment;
import com.obdaro.android.mln.articles.web.ArticlePage;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.categoryviewer.articlestream.SubcategoryArticleStreamFragment;
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.ImpressionViewHolder;
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.StreamAdapter;
import com.obdaro.android.mln.categoryviewer.webfragments.WebViewFragment;
import com.obdaro.android.mln.gallery.MultiGalleryTileView;
import com.obdaro.android.mln.images.ImageTileView;
import com.obdaro.android.mln.radio.RadioFragment;
import com.obdaro.android.mln.video.MediaViewerActivity;
import com.obdaro.android.mln.views.EmptiableListContainer;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;

import host.AppStart;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The category screen: a tab per subcategory, each made by SubcategoryFragmentFactory from its type. */
public class CategoryTest extends AppTest {

    // ---- jobs, from the app's start ----

    @Test
    public void newsShowsATabPerSubcategoryStreamsEachFeedWithAnAdRefreshesAndOpensTheReader() throws Exception {
        // The last path segment picks the subcategory shown first; later asserts read 100 and 101
        // back as subcategory ids.
        ViewCategoryActivity news = open("mln://local/nav/10/100", ViewCategoryActivity.class);
        assertEquals(Arrays.asList("Local", "Top Stories", "Events", "Send Us Your Story", "Traffic"), tabs(news));

        SubcategoryArticleStreamFragment local = (SubcategoryArticleStreamFragment) page(news, 0);
        RecyclerView stream = find(local.getView(), RecyclerView.class);
        // Titles are read only after the adapter holds an ad, so the ad-skipping in titles() works
        // on the settled list.
        idleUntil(() -> ((StreamAdapter) stream.getAdapter()).getAdCount() > 0); // one of the app's own ads
        // These are the feed's articles in the stream's display order, with ads left out.
        assertEquals(Arrays.asList("City council approves new downtown park", "High school robotics team heads to state finals",
                "Listen: the budget debate at city hall", "Road work on Main Street starts Monday",
                "Greenway extension opens along the river", "Animal shelter waives adoption fees this weekend"), titles(stream));

        // The fetch count is taken before the pull, so the next two lines can prove that a refresh
        // makes exactly one new request rather than reusing the loaded feed.
        int fetched = backend.count(".*/feeds/local.json");
        ((SwipeRefreshLayout.OnRefreshListener) local).onRefresh(); // pulled down
        idleUntil(() -> backend.count(".*/feeds/local.json") > fetched);
        assertEquals(fetched + 1, backend.count(".*/feeds/local.json"));

        // a tap on an article opens the reader at that article
        StreamAdapter items = (StreamAdapter) stream.getAdapter();
        // Adapter positions of articles only, so articles.get(3) is the fourth article, Road work,
        // wherever the ads fall.
        List<Integer> articles = new ArrayList<>();
        for (int i = 0; i < items.getItemCount(); i++) if (!items.isAd(i)) articles.add(i);
        // an article without an image: the summary follows the title, the hidden debug text takes no room
        View road = bound(stream, articles.get(3));
        // Measured like a row in a vertical list: exactly 480 wide, height unbounded; the layout
        // at the measured height gives real child tops and bottoms.
        road.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        road.layout(0, 0, 480, road.getMeasuredHeight());
        View title = road.findViewById(R.id.headerImageTitle), summary = road.findViewById(R.id.articleSummary);
        // Title bottom plus one margin must be the summary top, and summary bottom plus another
        // margin the row height, so no hidden view between them takes space.
        assertEquals(title.getBottom() + (int) app().getResources().getDimension(R.dimen.stream_margin_title_description), summary.getTop());
        assertEquals(summary.getBottom() + (int) app().getResources().getDimension(R.dimen.stream_margin_description_divider), road.getMeasuredHeight());
        // Position 1 among the articles is the second one, which the reader is expected to open on
        // (local-1002).
        bound(stream, articles.get(1)).performClick();
        // Under Robolectric the click only records the intent; AppStart.run is handed that intent
        // to bring up the reader.
        ViewArticleStreamSetActivity reader = (ViewArticleStreamSetActivity) AppStart.run(app(),
                shadowOf(app()).getNextStartedActivity(), ViewArticleStreamSetActivity.class, 20_000);
        ViewPager pages = (ViewPager) reader.findViewById(R.id.articlePager);
        // The pager must hold at least the six local articles before its current page is read.
        idleUntil(() -> pages.getAdapter() != null && pages.getAdapter().getCount() >= 6);
        assertEquals("100", reader.getSubcategoryId());
        // instantiateItem at the current index returns the page shown, whose article id must be
        // the clicked one.
        assertEquals("local-1002", ((ArticlePage) pages.getAdapter().instantiateItem(pages, pages.getCurrentItem())).getArticleId());

        tabLayout(news).getTabAt(1).select();
        // The page's view and stream are created lazily after the tab is selected, so the wait is
        // on both the view and all three titles.
        idleUntil(() -> page(news, 1).getView() != null && titles(find(page(news, 1).getView(), RecyclerView.class)).size() == 3);
        // Selecting the tab also moves the activity's current subcategory to 101.
        assertEquals("101", news.getSubcategoryId());
        assertEquals(Arrays.asList("Storm cleanup continues across the county", "New library branch opens in West Asheville",
                "Farmers market returns for the season"), titles(find(page(news, 1).getView(), RecyclerView.class)));
        // Tabs 2 and 3 get a web fragment and a user-story fragment, chosen by their subcategory
        // types.
        assertTrue(page(news, 2) instanceof WebViewFragment);
        assertTrue(page(news, 3) instanceof UGCFragment);

        tabLayout(news).getTabAt(4).select(); // the traffic map, around the user
        idleUntil(() -> page(news, 4).getView() != null);
        assertTrue(page(news, 4) instanceof TrafficFragment);
        // getMapAsync answers in a callback, so the camera position is passed out through an
        // AtomicReference and awaited.
        AtomicReference<CameraPosition> camera = new AtomicReference<>();
        ((MapView) page(news, 4).getView()).getMapAsync(map -> camera.set(map.getCameraPosition()));
        idleUntil(() -> camera.get() != null);
        // Target within 1e-6 degrees and the zoom exactly 11.
        assertEquals(35.6, camera.get().target.latitude, 1e-6);
        assertEquals(-82.55, camera.get().target.longitude, 1e-6);
        assertEquals(11f, camera.get().zoom, 0f);
    }

    @Test
    public void mediaShowsVideoTilesAPhotoGridTheRadioAndTheLiveStreamAndAFailingFeedShowsTheError() throws Exception {
        ViewCategoryActivity media = open("mln://local/nav/20/200", ViewCategoryActivity.class);
        assertEquals(Arrays.asList("Videos", "Photo Galleries", "Radio", "Live"), tabs(media));

        RecyclerView videos = find(page(media, 0).getView(), RecyclerView.class);
        // frame() forces a layout pass on each poll and always yields true, so the wait ends once
        // exactly one tile is a laid-out child.
        idleUntil(() -> frame(media) && videos.getChildCount() == 1);
        MultiGalleryTileView tile = (MultiGalleryTileView) videos.getChildAt(0);
        assertEquals("video-3001", tile.getArticleId());
        // texts() keeps only visible, non-empty text, so the title is all the tile shows.
        assertEquals(Arrays.asList("Riverfront festival in two minutes"), texts(tile, new ArrayList<>()));
        // the tile is as high as the width asks (150 x 125)
        View image = tile.findViewById(R.id.itemImage);
        // The image height follows from the tile's width, not from the image's own size.
        assertEquals(ImageTileView.getApproxHeight(tile.getWidth()), image.getHeight());
        tile.performClick();
        Intent play = shadowOf(app()).getNextStartedActivity();
        assertEquals(MediaViewerActivity.class.getName(), play.getComponent().getClassName());

        tabLayout(media).getTabAt(1).select();
        RecyclerView photos = find(page(media, 1).getView(), RecyclerView.class);
        // The photo grid holds the gallery's four items.
        idleUntil(() -> photos.getAdapter().getItemCount() == 4);
        assertTrue(page(media, 1) instanceof GalleryGridFragment);

        tabLayout(media).getTabAt(3).select(); // Live: a web view subcategory whose url is an .m3u playlist
        // The fragment resolves the playlist asynchronously; the shadow's uri stays null until one
        // is set on the VideoView.
        idleUntil(() -> page(media, 3) instanceof VideoFragment && page(media, 3).getView() != null
                && shadowOf(find(page(media, 3).getView(), VideoView.class)).getVideoURIString() != null);
        // The first entry of the .m3u playlist, resolved against the playlist's address, is this
        // mp4.
        assertEquals("https://media.backend.local/1479/video/riverfront-festival.mp4",
                shadowOf(find(page(media, 3).getView(), VideoView.class)).getVideoURIString());
        assertTrue(page(media, 2) instanceof RadioFragment);

        // the feeds can't be had any more: a stream not read yet (Top Stories) shows the connection error
        backend.stop();
        try {
            // A new activity on Top Stories, whose page then has to fetch from the stopped
            // backend.
            ViewCategoryActivity offline = open("mln://local/nav/10/101", ViewCategoryActivity.class);
            idleUntil(() -> page(offline, 1).getView() != null && message(page(offline, 1)).isShown()
                    && message(page(offline, 1)).getText().length() > 0);
            assertEquals(app().getString(R.string.connection_error_message), message(page(offline, 1)).getText().toString());
            // After the failure the adapter holds nothing, not even an ad.
            assertEquals(0, find(page(offline, 1).getView(), RecyclerView.class).getAdapter().getItemCount());
        } finally {
            // In finally, so a failed assertion still leaves the backend running and the property
            // set to the url it reports.
            backend.start();
            System.setProperty("mln.backend", backend.url());
        }
    }

    // ---- rules ----

    @Test
    public void aPlaylistPlaysItsFirstEntryResolvedAgainstItsAddress() throws Exception {
        assertEquals("rtsp://cam/1", VideoFragment.firstPlaylistEntry("#EXTM3U\n\n  # comment\n rtsp://cam/1 \nsecond.mp4\n"));
        // A playlist with only comment lines has no entry and gives null.
        assertEquals(null, VideoFragment.firstPlaylistEntry("#EXTM3U\n#EXTINF:-1,only comments\n"));
        String hls = "https://media.backend.local/1479/video/live.m3u8";
        assertEquals(hls, VideoFragment.resolvePlayableUrl(hls).toBlocking().single()); // HLS goes to the player as it is
        assertEquals("https://media.backend.local/1479/video/riverfront-festival.mp4",
                VideoFragment.resolvePlayableUrl("https://media.backend.local/1479/video/live.m3u").toBlocking().single());
        try {
            // A playlist that can't be fetched fails the observable with a RuntimeException; the
            // AssertionError below is an Error, so the catch does not swallow it.
            VideoFragment.resolvePlayableUrl("https://media.backend.local/1479/video/missing.m3u").toBlocking().single();
            throw new AssertionError("a playlist that can't be fetched has no stream");
        } catch (RuntimeException expected) {
            // the fragment shows its error text
        }
    }

    // ---- helpers ----

    /** A layout pass of the whole screen, as a frame makes (the host's clock stands still between frames). */
    private static boolean frame(ViewCategoryActivity activity) {
        // The decor view is measured and laid out at exactly 480 by 800, the whole screen.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // Returns true so the call can sit inside an idleUntil condition.
        return true;
    }

    private static TabLayout tabLayout(ViewCategoryActivity activity) {
        return (TabLayout) activity.findViewById(R.id.navigation_tabs);
    }

    private static List<String> tabs(ViewCategoryActivity activity) {
        List<String> names = new ArrayList<>();
        TabLayout tabs = tabLayout(activity);
        // Tab texts in tab order, the same order as the pager's pages.
        for (int i = 0; i < tabs.getTabCount(); i++) names.add(tabs.getTabAt(i).getText().toString());
        return names;
    }

    /** The fragment the pager shows (or keeps) for the tab. */
    private static Fragment page(ViewCategoryActivity activity, int tab) {
        // The main looper is idled first so pending fragment transactions and pager updates have
        // run before the adapter is asked.
        shadowOf(Looper.getMainLooper()).idle();
        SubcategoryViewPager pager = (SubcategoryViewPager) activity.findViewById(R.id.pager);
        // getItem returns the adapter's fragment for that tab position, whether shown or kept.
        return ((SubcategoryPagerAdapter) pager.getAdapter()).getItem(tab);
    }

    private static TextView message(Fragment stream) {
        EmptiableListContainer container = find(stream.getView(), EmptiableListContainer.class);
        // Finds the empty-state text; it holds the error message when loading fails.
        return find(container, TextView.class); // its empty view, the only text outside the list
    }

    /** The titles of the stream's articles (ads left out), each bound as the stream binds it. */
    private static List<String> titles(RecyclerView stream) {
        StreamAdapter adapter = (StreamAdapter) stream.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.isAd(i)) continue;
            // texts() walks depth first in child order, so the first visible non-empty text of a
            // bound item is its title.
            titles.add(texts(bound(stream, i), new ArrayList<>()).get(0));
        }
        return titles;
    }

    /** The view of a stream item, bound as the stream binds it. */
    private static View bound(RecyclerView stream, int position) {
        StreamAdapter adapter = (StreamAdapter) stream.getAdapter();
        // A fresh holder per call, bound off screen, so recycled rows on screen don't affect what
        // is read.
        ImpressionViewHolder holder = adapter.createViewHolder(stream, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static List<String> texts(View v, List<String> into) {
        // A view that is not VISIBLE is skipped with all its children.
        if (v.getVisibility() != View.VISIBLE) return into;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) into.add(((TextView) v).getText().toString());
        // Children are visited in index order, so texts come out in layout order.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), into);
        return into;
    }
}
