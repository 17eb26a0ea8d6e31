/*
 * Checks the data layer the app starts from: settings, content structure conversion, the
 * ContentWarden built from the settings, content and images documents, feed merging and sorting,
 * content and live tile alerts, and the string and date parsing these rest on. Except for the
 * first test, each builds its own documents: serve() writes JSON into a temp directory that a
 * second LocalBackend, started once for the class, serves under /doc/. error() subscribes to an
 * observable and returns its first error, so failure cases read as plain assertions. The first
 * test instead launches the home screen and reads what MobileLocalNews then holds.
 */
package com.obdaro.mlndata;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaro.android.mln.AppTest;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.alerts.AppAlertService;
import com.obdaro.mlndata.alerts.ContentAlert;
import com.obdaro.mlndata.alerts.ContentAlertService;
import com.obdaro.mlndata.alerts.LiveTileAlert;
import com.obdaro.mlndata.alerts.utility.AppAlerts;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentStructureElement;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.data.ContentStructureData;
import com.obdaro.mlndata.content.exceptions.OkNetworkException;
import com.obdaro.mlndata.content.impl.FeedPathContainer;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.network.CategoryConverter;
import com.obdaro.mlndata.network.MlnContentSource;
import com.obdaro.mlndata.network.OkHttpNetworkClient;
import com.obdaro.mlndata.uri.MlnJumpUri;
import com.obdaro.mlndata.uri.MlnUris;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.obdaro.mlndata.utils.StringUtils;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonParseException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.LocalBackend;
import okhttp3.OkHttpClient;
import rx.Observable;
import rx.observers.TestSubscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Settings, content structure, feeds and alerts: the app's start, and the rules they rest on. */
public class ContentTest extends AppTest {
    /** A second backend that serves the documents a test writes (host "doc"). */
    private static LocalBackend docs;
    /**
     * The directory the docs backend serves; serve() writes under its doc folder.
     */
    private static File dir;
    /**
     * One network client on a plain OkHttpClient, shared by every source and alert service these
     * tests build.
     */
    private static final OkHttpNetworkClient NET = new OkHttpNetworkClient(new OkHttpClient());
    /** The app's own converter, as MobileLocalNews.createWarden builds it on a device without Play services. */
    private static final CategoryConverter APP = new CategoryConverter.Builder().filterDead(true).filterEmpty(true)
            .filterDeviceTypes("android").filterUnknown(true).filterUnsupportedRadar(true).build();

    @BeforeClass
    public static void startDocs() throws Exception {
        // Created once per class; tests use distinct file names, so their documents don't collide.
        dir = Files.createTempDirectory("mlndocs").toFile();
        docs = new LocalBackend(dir).start();
    }

    @AfterClass
    public static void stopDocs() {
        docs.stop();
    }

    /** Serves the JSON (single quotes for double) and returns its url. */
    private static String serve(String name, String json) throws Exception {
        File f = new File(dir, "doc/" + name);
        // Creates the doc folder on first use.
        f.getParentFile().mkdirs();
        // Every single quote becomes a double quote, so a served JSON value can't hold an
        // apostrophe; serve("a.json", "{'x':1}") writes {"x":1} and returns docs.url() +
        // "/doc/a.json".
        Files.write(f.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        return docs.url() + "/doc/" + name;
    }

    private static Throwable error(Observable<?> o) {
        TestSubscriber<Object> s = new TestSubscriber<>();
        o.subscribe(s);
        // Waits at most ten seconds for completion or error.
        s.awaitTerminalEvent(10, TimeUnit.SECONDS);
        s.assertNoValues();
        // If no error arrived, get(0) throws and the test fails there.
        return s.getOnErrorEvents().get(0);
    }

    private static String ids(List<? extends ContentStructureElement> elements) {
        List<String> ids = new ArrayList<>();
        for (ContentStructureElement e : elements) ids.add(e.getId());
        // Ids in list order as a string, e.g. "[10, 20]", so lists compare with one assertEquals.
        return ids.toString();
    }

    private static String guids(List<? extends Article> articles) {
        List<String> ids = new ArrayList<>();
        for (Article a : articles) ids.add(a.getGuid());
        return ids.toString();
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // Breadth-first walk of the whole window; unlike CategoryTest.texts it keeps hidden and
        // empty texts too.
        ArrayDeque<View> views = new ArrayDeque<>(Collections.singleton(activity.getWindow().getDecorView()));
        for (View v; (v = views.poll()) != null; ) {
            if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
            // The instanceof test in the loop condition stops at views that are not groups.
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) views.add(((ViewGroup) v).getChildAt(i));
        }
        return texts;
    }

    // ---- the job, from the app's start ----

    @Test
    public void startLoadsSettingsContentFeedsLiveTileAlertsAndTemplate() throws Exception {
        HomeScreenActivity home = launch(HomeScreenActivity.class);
        // the home screen shows the live tile, the breaking news alert and the first feed's articles
        List<String> shown = ImmutableList.of("Storm cleanup: what's open today", "Water main break closes Elm Street",
                "City council approves new downtown park");
        // The wait is for all three texts to appear; the assertion then fails with everything
        // shown as its message.
        idleUntil(() -> texts(home).containsAll(shown));
        assertTrue(texts(home).toString(), texts(home).containsAll(shown));
        // After the start the application holds both retrievers, so their data can be read
        // directly.
        ContentRetriever content = MobileLocalNews.getContentRetriever();
        SettingRetriever settings = MobileLocalNews.getSettingRetriever();

        List<Category> categories = content.getCategories();
        // The app's converter keeps these four categories.
        assertEquals("[10, 20, 30, 40]", ids(categories));
        assertEquals("[100, 101, 102, 103, 104]", ids(categories.get(0).getSubcategories()));
        assertEquals("[300, 301]", ids(categories.get(2).getSubcategories()));
        assertEquals("https://images.backend.local/1479/categories/news-240x160.png", categories.get(0).getImageUrl());
        assertEquals("Sample News", settings.getSettingForKey("name").get());
        // The setting is stored as a string and read through the integer converter.
        assertEquals(Integer.valueOf(30), settings.getSettingForKey("MLN_AD_ROTATION_LENGTH", RxDataUtils.STRING_AS_INTEGER).get());

        Subcategory videoSubcategory = categories.get(1).getSubcategories().get(0);
        List<Article> videos = all(content.getContent(videoSubcategory));
        assertEquals("[video-3001]", guids(videos));
        assertEquals(MediaItem.MediaType.VIDEO, videos.get(0).getPrimaryMediaType());
        assertTrue(videos.get(0).getThumbnailImage().endsWith(".jpg"));
        // the article page: the loaded template with the feed item's own JSON in it
        String page = MobileLocalNews.getArticleTemplate().getDisplayableContent(videoSubcategory, videos.get(0), app());
        // The page must call the renderer and embed the item's raw JSON, guid included.
        assertTrue(page.contains("renderArticle(") && page.contains("\"guid\":\"video-3001\""));
    }

    // ---- rules ----

    private static final String CONTENT = "{'Category':["
            + "{'id':'1','name':'News','order':'2','live':'1','category_type_id':'1','Subcategory':["
            + "{'id':'11','name':'Local','order':'1','live':'1','subcategory_type_id':'1','path':'FEED_ONE','Device':['android'],'metered':'0'},"
            + "{'id':'12','live':'0','subcategory_type_id':'1','path':'x','Device':['android']},"
            + "{'id':'13','live':'1','subcategory_type_id':'1','path':'x','Device':['iphone']},"
            + "{'id':'14','live':'1','subcategory_type_id':'99','path':'x','Device':['android']},"
            + "{'id':'15','live':'1','subcategory_type_id':'30','Device':['android']}]},"
            + "{'id':'2','name':'Dead','live':'0','Subcategory':[{'id':'21','live':'1','subcategory_type_id':'1','path':'x','Device':['android']}]},"
            + "{'id':'3','name':'Nothing known','live':'1','Subcategory':[{'id':'31','live':'1','subcategory_type_id':'99','Device':['android']}]},"
            + "{'id':'4','name':'Alerts','order':'1','live':'1','category_type_id':'5','Subcategory':["
            + "{'id':'41','live':'1','subcategory_type_id':'35','path':'FEED_ALERTS','Device':['android']}]}]}";

    @Test
    public void converterDropsDeadForeignUnknownRadarAndEmpty() {
        // Parses the single-quoted CONTENT document with the app's Gson, as a feed would be read.
        ContentStructureData data = RxDataUtils.gson().fromJson(CONTENT.replace('\'', '"'), ContentStructureData.class);
        List<Category> app = all(Observable.from(data.getCategories()).compose(APP));
        // Category 2 is not live; category 3's only subcategory has unknown type 99, so it ends up
        // empty and is dropped. The output keeps input order: 1 before 4, though 4 has the lower
        // order value.
        assertEquals("[1, 4]", ids(app));
        // In category 1, 12 is not live, 13 is iphone only, 14 has unknown type 99 and 15 falls to
        // the radar filter.
        assertEquals("[11]", ids(app.get(0).getSubcategories()));
        // category_type_id 5 reads as a push category.
        assertEquals(Category.TYPE_PUSH, app.get(1).getType());

        CategoryConverter withPlay = new CategoryConverter.Builder().filterDead(true).filterEmpty(true)
                .filterDeviceTypes("android").filterUnknown(true).build();
        // Without filterUnsupportedRadar, subcategory 15 stays.
        assertEquals("[11, 15]", ids(all(Observable.from(data.getCategories()).compose(withPlay)).get(0).getSubcategories()));
        // images.gz is read with the default converter, which keeps everything
        List<Category> every = all(Observable.from(data.getCategories()).compose(CategoryConverter.DEFAULT_CONVERTER));
        // The default converter filters nothing: all four categories and all five of category 1's
        // subcategories remain.
        assertEquals("[1, 2, 3, 4]", ids(every));
        assertEquals(5, every.get(0).getSubcategories().size());
    }

    /** A warden over the served documents, with "show hidden" on (dead content kept) as a tester may set it. */
    private static ContentWarden warden(String feedA, String feedB, String alerts) throws Exception {
        // The app name comes from DoAppApp; the EMPTY setting has an empty value.
        String settings = serve("settings", "{'DoAppApp':{'id':'7','name':'Doc'},'DoAppAppSettingValue':["
                + "{'do_app_app_setting_name':'A','value':'1'},{'do_app_app_setting_name':'EMPTY','value':''}]}");
        // The placeholders in CONTENT become this test's feed urls.
        String content = serve("content", CONTENT.replace("FEED_ONE", feedA).replace("FEED_ALERTS", alerts));
        // The images document gives category 1 a new name, image and order, and subcategory 11 a
        // second path, metering and a description; subcategory 99 appears nowhere in the content.
        String images = serve("images", "{'Category':["
                + "{'id':'1','name':'News!','image':'http://i/1.png','order':'-1','Subcategory':["
                + "{'id':'11','path':'" + feedB + "','metered':'1','description':'From images'},{'id':'99','path':'x'}]},"
                + "{'id':'2','image':'http://i/2.png'},{'id':'4','image':'http://i/4.png'}]}");
        // Without filterDead, dead categories and subcategories stay.
        CategoryConverter showHidden = new CategoryConverter.Builder().filterEmpty(true).filterDeviceTypes("android")
                .filterUnknown(true).build();
        // Loads the three documents into one warden; single() waits for it and fails the test if
        // loading fails.
        return ContentWarden.create(new MlnContentSource(NET, showHidden), settings, content, images).toBlocking().single();
    }

    @Test
    public void imagesGzWinsForLiveCategoriesAndMergesSubcategoryFeeds() throws Exception {
        ContentWarden warden = warden("http://a", "http://b", "http://c");
        assertEquals("Doc", warden.getSettingForKey("name").get());
        assertEquals("1", warden.getSettingForKey("A").get());
        // A setting with an empty value reads as absent.
        assertFalse(warden.getSettingForKey("EMPTY").isPresent());

        List<Category> categories = warden.getCategories();
        // Category 2 stays because dead content is kept; category 3 is still dropped as unknown
        // and then empty.
        assertEquals("[1, 2, 4]", ids(categories));
        Category news = categories.get(0);
        assertEquals("News!", news.getName());
        assertEquals("http://i/1.png", news.getImageUrl());
        // The order stays 2 from the content document; the -1 from images is not applied.
        assertEquals(2, news.getOrder());
        assertEquals(Category.TYPE_REGULAR, news.getType());
        // 12 stays since dead is kept; 13 and 14 are dropped; 15 stays since no radar filter is
        // set.
        assertEquals("[11, 12, 15]", ids(news.getSubcategories()));
        Subcategory local = news.getSubcategories().get(0);
        // The subcategory reads both paths: the content path first, then the one from images.
        assertEquals("[http://a, http://b]", local.get().toString());
        // metered '1' from images wins over '0' in content.
        assertTrue(local.isMetered());
        assertEquals("From images", local.getDescription());
        assertEquals(SubcategoryType.ARTICLE, local.getSubcategoryType());
        // a category that isn't live takes nothing from images.gz
        assertNull(categories.get(1).getImageUrl());
        // Category 4 is live, so its image is taken.
        assertEquals("http://i/4.png", categories.get(2).getImageUrl());
    }

    @Test
    public void feedsAreParsedMergedSortedAndRefreshedOnlyIfChanged() throws Exception {
        String a = serve("a.json", "{'version':'v1','items':["
                + "{'guid':'a1','title':'Old','pubDateEpochMs':1000,'media':[[{'url':'http://v/1.m3u8','type':'application/x-mpegURL'}],"
                + "[{'url':'http://i/a1.jpg','medium':'image','credit':'X'},{'url':'http://i/a1-big.jpg','type':'image/jpeg'}]]},"
                + "{'guid':'a2','title':'New','pubDateEpochMs':3000,'type':'wx','media':[]},"
                + "{'guid':'a3','title':'Pinned','pubDateEpochMs':500,'priority':2,'style':'Important',"
                + "'media':[[{'url':'http://a/1.mp3','type':'audio/mpeg'}]]}]}");
        String b = serve("b.json", "{'items':[{'guid':'a2','title':'New','pubDateEpochMs':3000,'media':[]},"
                + "{'guid':'b1','title':'Same time','pubDateEpochMs':1000,'style':'Breaking','media':[]}]}");
        // Feed a becomes Local's content path and feed b its images path, so Local reads both.
        ContentWarden warden = warden(a, b, "http://c");
        Subcategory local = warden.getCategories().get(0).getSubcategories().get(0);

        List<Article> articles = all(warden.getContent(local));
        // a3 comes first for its priority though it is the oldest; then a2 at 3000, kept once
        // though both feeds carry it; a1 and b1 tie at 1000 and fall back to feed order, then
        // guid.
        assertEquals("[a3, a2, a1, b1]", guids(articles));
        Article pinned = articles.get(0), news = articles.get(1), old = articles.get(2);
        // a3's only media is an mp3, so its primary type is audio.
        assertEquals(MediaItem.MediaType.AUDIO, pinned.getPrimaryMediaType());
        assertEquals(Article.Style.IMPORTANT, pinned.getStyle());
        // a2 has no style, so it reads as NORMAL; its type 'wx' does not set a style.
        assertEquals(Article.Style.NORMAL, news.getStyle());
        // a1's first media group is an HLS stream, so video is primary; the thumbnail is the entry
        // marked as an image.
        assertEquals(MediaItem.MediaType.VIDEO, old.getPrimaryMediaType());
        assertEquals("http://i/a1.jpg", old.getThumbnailImage());
        assertEquals(2, old.getMedia().get(1).getEntries().size());
        // The raw JSON keeps every entry, including the big image that has no medium.
        assertTrue(old.getRawJson().contains("a1-big.jpg"));
        assertNull(articles.get(3).getThumbnailImage());
        // The style 'Breaking' reads as NORMAL here.
        assertEquals(Article.Style.NORMAL, articles.get(3).getStyle());

        // Given exactly the list just read, nothing comes back; given only its first three, all
        // four come back.
        assertTrue(all(warden.getContentIfNewer(local, articles)).isEmpty());
        assertEquals(4, all(warden.getContentIfNewer(local, articles.subList(0, 3))).size());
        // the last source result is cached for the CACHE_FIRST readers
        assertEquals(4, all(warden.getContent(local, ContentWarden.CachePolicy.CACHE_FIRST)).size());

        // an updated copy further down the feed is the same article: the first copy is kept
        String again = serve("again.json", "{'items':[{'guid':'c1','pubDateEpochMs':1000,'media':[]},"
                + "{'guid':'c2','pubDateEpochMs':3000,'media':[]},{'guid':'c3','pubDateEpochMs':500,'priority':2,'media':[]},"
                + "{'guid':'c1','pubDateEpochMs':4000,'media':[]}]}");
        // c1 appears twice; the copy at 1000 is kept, so c1 sorts after c2. Had the copy at 4000
        // been kept, c1 would come before c2.
        assertEquals("[c3, c2, c1]", guids(all(warden.getContent(new FeedPathContainer(ImmutableList.of(again))))));
    }

    @Test
    public void contentAlertsAreTheNewerUnendedPushItemsNewestFirst() throws Exception {
        String alerts = serve("alerts.json", "{'items':["
                + "{'guid':'x1','title':'Ended','pubDateEpochMs':5000,'endDisplay':'2000-01-01T00:00:00Z','media':[]},"
                + "{'guid':'x2','title':'Seen','pubDateEpochMs':1000,'media':[]},"
                + "{'guid':'x3','title':'Storm','pubDateEpochMs':4000,'style':'warning','endAlertDisplay':'2100-01-01 00:00:00','media':[]},"
                + "{'guid':'x4','title':'Later','pubDateEpochMs':6000,'endDisplay':'4102444800','media':[]}]}");
        // The alerts document becomes the path of push subcategory 41.
        ContentWarden warden = warden("http://a", "http://b", alerts);
        ContentAlertService service = new ContentAlertService.Builder(warden).build();

        // Alerts newer than 2000 ms: x1's display ended in 2000 and x2 at 1000 is not newer,
        // leaving x3 and x4.
        List<ContentAlert> list = all(service.getAlerts(new MlnJumpUri(SubcategoryType.PUSH), DateTime.now(), 2000));
        assertEquals(2, list.size());
        // x4, at 6000, is newer than x3 at 4000; its endDisplay is a seconds count that parses to
        // a time after now.
        assertEquals("Later", list.get(0).getTitle());
        ContentAlert storm = list.get(1);
        // The lowercase style 'warning' still reads as WARNING.
        assertEquals(Article.Style.WARNING, storm.getStyle());
        // An end alert display with no zone is read as UTC.
        assertEquals(new DateTime(2100, 1, 1, 0, 0, DateTimeZone.UTC).getMillis(), storm.getEndAlertDisplay().get().getMillis());
        // The alert opens the push subcategory at its own guid.
        assertEquals(new MlnJumpUri(SubcategoryType.PUSH, "x3"), storm.getTargetUri());
    }

    @Test
    public void liveTileNeedsATitleAndAnMlnLinkAndShowsInItsWindow() throws Exception {
        // The window runs from 15:00 UTC to 12:00 at -05:00, which is 17:00 UTC.
        String tile = serve("tile.json", "{'title':'Tile','targetUri':'mln://local/nav/10/100','iconImage':'http://i/t.png',"
                + "'startDisplay':'2016-11-28T15:00:00Z','endDisplay':'Mon, 28 Nov 2016 12:00:00 -0500'}");
        LiveTileAlert alert = new AppAlertService(NET, tile).getLiveTileAlert().toBlocking().single();
        assertEquals("http://i/t.png", alert.getIconUri().get());
        assertEquals(MlnUris.parseUri("mln://local/nav/10/100"), alert.getTargetUri());
        // 16:00 UTC is inside the window, 17:30 is after its end and 14:00 before its start.
        assertTrue(AppAlerts.shouldShowAlert(alert, new DateTime(2016, 11, 28, 16, 0, DateTimeZone.UTC)));
        assertFalse(AppAlerts.shouldShowAlert(alert, new DateTime(2016, 11, 28, 17, 30, DateTimeZone.UTC)));
        assertFalse(AppAlerts.shouldShowAlert(alert, new DateTime(2016, 11, 28, 14, 0, DateTimeZone.UTC)));

        String untitled = serve("untitled.json", "{'targetUri':'mln://local/nav/10/100'}");
        String badLink = serve("badlink.json", "{'title':'Tile','targetUri':'http://example.com/'}");
        // A tile without a title, one whose link is not an mln uri, and a document that doesn't
        // exist each complete with no alert rather than an error.
        for (String url : new String[]{untitled, badLink, docs.url() + "/doc/missing.json"}) {
            assertTrue(url, all(new AppAlertService(NET, url).getLiveTileAlert()).isEmpty());
        }
    }

    @Test
    public void aServerThatIsDownOrABrokenDocumentFailsTheLoad() throws Exception {
        // the loading screen's request, for an app the backend doesn't have
        MobileLocalNews mln = MobileLocalNews.getInstance(app());
        // An app id the backend does not have, so the settings request gets a 404.
        mln.setAppId("9999");
        Throwable missing = error(mln.updateAppSettings());
        // The error passes through with the network exception, and its 404 message, as its cause.
        assertTrue(missing.toString(), missing.getCause() instanceof OkNetworkException
                && missing.getCause().getMessage().contains("404"));

        String content = serve("c2", "{'Category':[{'id':'1','live':'1','Subcategory':[{'id':'2','live':'1','subcategory_type_id':'1','Device':['android']}]}]}");
        String settings = serve("s2", "{'DoAppApp':{'id':'7'},'DoAppAppSettingValue':[]}");
        MlnContentSource source = new MlnContentSource(NET, APP);
        // A settings url no server answers fails with an IOException as the cause.
        assertTrue(error(ContentWarden.create(source, "http://127.0.0.1:1/settings.gz", content, content)).getCause() instanceof java.io.IOException);
        // A truncated document fails with the parse exception itself, not wrapped.
        assertTrue(error(ContentWarden.create(source, serve("broken", "{'DoAppApp':{'id':"), content, content)) instanceof JsonParseException);
        // A document that is JSON null fails the same way.
        assertTrue(error(ContentWarden.create(source, serve("null", "null"), content, content)) instanceof JsonParseException);
        // nothing the app can show: no category left
        String nothing = serve("c3", "{'Category':[{'id':'1','live':'0','Subcategory':[]}]}");
        // The only category is not live and the converter drops dead content, so nothing is left
        // and creation fails.
        assertTrue(error(ContentWarden.create(source, settings, nothing, nothing)) instanceof IllegalStateException);
        // An images document without a Category list still loads, leaving the content's one
        // category.
        assertEquals(1, ContentWarden.create(source, settings, content, serve("i3", "{}")).toBlocking().single().getCategories().size());
    }

    @Test
    public void settingStringsAndDatesReadAsTheServerWritesThem() {
        // "1" and " 2 " (trimmed) count as true, and so does "true".
        assertTrue(StringUtils.testIntegerTruth("1") && StringUtils.testIntegerTruth(" 2 ") && StringUtils.testIntegerTruth("true"));
        // "0", empty, null and "yes" are false for this test.
        assertFalse(StringUtils.testIntegerTruth("0") || StringUtils.testIntegerTruth("") || StringUtils.testIntegerTruth(null)
                || StringUtils.testIntegerTruth("yes"));
        // The boolean converter is wider: "yes" is true, " 0 " false, and anything it can't read
        // is null.
        assertEquals(Boolean.TRUE, RxDataUtils.STRING_AS_BOOLEAN.call("yes"));
        assertEquals(Boolean.FALSE, RxDataUtils.STRING_AS_BOOLEAN.call(" 0 "));
        assertNull(RxDataUtils.STRING_AS_BOOLEAN.call("maybe"));
        // "1.5" is not an integer, so the converter gives null rather than rounding.
        assertNull(RxDataUtils.STRING_AS_INTEGER.call("1.5"));
        assertEquals(Double.valueOf(-82.55), RxDataUtils.STRING_AS_DOUBLE.call("-82.55"));

        // Each string below names 15:00 UTC on that day: 10:00 at -05:00, a zoneless time read as
        // UTC, the RFC 822 form, a space-separated form, and the same instant in epoch seconds and
        // epoch milliseconds.
        long expected = new DateTime(2016, 11, 28, 15, 0, DateTimeZone.UTC).getMillis();
        for (String s : new String[]{"2016-11-28T15:00:00Z", "2016-11-28T10:00:00-05:00", "2016-11-28T15:00:00",
                "Mon, 28 Nov 2016 10:00:00 -0500", "2016-11-28 15:00:00", "1480345200", "1480345200000"}) {
            assertEquals(s, expected, StringUtils.tryParseDateTime(s).get().getMillis());
        }
        assertFalse(StringUtils.tryParseDateTime("tomorrow").isPresent());
        // Free words and blank strings give an absent result rather than an exception.
        assertFalse(StringUtils.tryParseDateTime(" ").isPresent());
    }
}
