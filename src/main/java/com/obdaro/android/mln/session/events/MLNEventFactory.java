/*
 * Turns UI and navigation happenings into Event objects, each stamped with the time read from the
 * session's clock when the create method is called. The constructor takes the clock from an
 * MLNSession. Each create method either forwards plain values or pulls names out of Category,
 * Subcategory and Article, then builds one of the generic, view or internal event classes. Methods
 * taking content objects check them first, so a null argument fails with NullPointerException
 * before the clock is read.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.generic.AppOpenEvent;
import com.obdaro.android.mln.session.events.generic.ArticleSetOpenEvent;
import com.obdaro.android.mln.session.events.generic.ArticleSwipeEvent;
import com.obdaro.android.mln.session.events.generic.CategoryOpenEvent;
import com.obdaro.android.mln.session.events.generic.MediaOpenEvent;
import com.obdaro.android.mln.session.events.generic.PushOptEvent;
import com.obdaro.android.mln.session.events.generic.ShareEvent;
import com.obdaro.android.mln.session.events.generic.WeatherWidgetClickEvent;
import com.obdaro.android.mln.session.events.generic.WebPageViewedEvent;
import com.obdaro.android.mln.session.events.internal.InternalActivityEvent;
import com.obdaro.android.mln.session.events.view.AppOpenAdViewEvent;
import com.obdaro.android.mln.session.events.view.ArticleViewEvent;
import com.obdaro.android.mln.session.events.view.FrontPageViewEvent;
import com.obdaro.android.mln.session.events.view.ImageSlideshowViewEvent;
import com.obdaro.android.mln.session.events.view.LoadingScreenViewEvent;
import com.obdaro.android.mln.session.events.view.SettingsViewEvent;
import com.obdaro.android.mln.session.events.view.SubcategoryViewEvent;
import com.obdaro.android.mln.session.events.view.VideoViewEvent;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.time.Clock;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Predicates.notNull;
import static com.google.common.collect.Iterables.find;
import static java.util.Arrays.asList;

public class MLNEventFactory {
    private final String mSessionId;
    /**
     * Read once per created event; the constructor guarantees it is non-null, so no create method
     * guards it.
     */
    private final Clock mClock;

    /**
     * Throws NullPointerException when the session, its clock or its session id is null, so a
     * factory can only exist for a fully set-up session.
     */
    public MLNEventFactory(MLNSession session) {
        checkNotNull(session);
        this.mClock = checkNotNull(session.getClock(), "Cannot use session with null clock");
        this.mSessionId = checkNotNull(session.getSessionId(), "Cannot use session with null session id");
    }

    /**
     * The title becomes the push destination: the event records origin "Push" and the title as its
     * label.
     */
    public Event createPushAppOpenEvent(String title) {
        return AppOpenEvent.fromPush(mClock.timestamp(), title);
    }

    public Event createArticleSwipenEvent() {
        return new ArticleSwipeEvent(mClock.timestamp());
    }

    public Event createContentShareEvent(String url) {
        return new ShareEvent(url, mClock.timestamp());
    }

    /**
     * Both opt values are passed through unchanged; PushOptEvent turns them into a "from > to"
     * label.
     */
    public Event createPushOptEvent(int startingOptVal, int newOptVal) {
        return new PushOptEvent(mClock.timestamp(), startingOptVal, newOptVal);
    }

    public Event createWeatherWidgetClickedEvent() {
        return new WeatherWidgetClickEvent(mClock.timestamp());
    }

    public Event createWebPageViewedEvent(String url) {
        return new WebPageViewedEvent(url, mClock.timestamp());
    }

    public Event createMediaOpen(String categoryName, String subcategoryName, MediaItem.MediaType mediaType,
                                 String contentName) {
        // Only the three names are checked; mediaType is handed on as given.
        checkNotNull(categoryName);
        checkNotNull(subcategoryName);
        checkNotNull(contentName);
        return new MediaOpenEvent(mClock.timestamp(), categoryName, subcategoryName, contentName, mediaType);
    }

    /**
     * Records only the names of the category and subcategory, read at creation time.
     */
    public Event createArticleSetOpenEvent(Category category, Subcategory subcategory) {
        checkNotNull(category);
        checkNotNull(subcategory);
        return new ArticleSetOpenEvent(mClock.timestamp(), category.getName(), subcategory.getName());
    }

    public Event createCategoryOpenEvent(Category category) {
        checkNotNull(category);
        return new CategoryOpenEvent(mClock.timestamp(), category.getName());
    }

    public Event createAppOpenAdViewEvent() {
        return new AppOpenAdViewEvent(mClock.timestamp());
    }

    /**
     * Builds a content name from the article and records it together with both container names.
     */
    public Event createArticleViewEvent(Category category, Subcategory subcategory, Article article) {
        checkNotNull(category);
        checkNotNull(subcategory);
        checkNotNull(article);
        String title = article.getTitle();
        String link = article.getLink();
        // Picks the first non-null of title, link and the literal fallback; the fallback is never
        // null, so find always has a match. Example: title null and link "/a/1" give "/a/1"; both
        // null give "Unknown".
        String contentName = find(asList(title, link, "Unknown"), notNull());
        return new ArticleViewEvent(mClock.timestamp(),
                category.getName(),
                subcategory.getName(),
                contentName);
    }

    public Event createFrontPageViewEvent() {
        return new FrontPageViewEvent(mClock.timestamp());
    }

    /**
     * Uses the same content-name fallback as the article view, but also records the subcategory
     * type.
     */
    public Event createImageSlideshowViewEvent(Category category, Subcategory subcategory,
                                               Article article) {
        checkNotNull(category);
        checkNotNull(subcategory);
        checkNotNull(article);
        String title = article.getTitle();
        String link = article.getLink();
        String contentName = find(asList(title, link, "Unknown"), notNull());
        return new ImageSlideshowViewEvent(mClock.timestamp(),
                category.getName(),
                subcategory.getName(),
                subcategory.getSubcategoryType(),
                contentName);
    }

    public Event createLoadingScreenViewEvent() {
        return new LoadingScreenViewEvent(mClock.timestamp());
    }

    public Event createSettingScreenViewEvent() {
        return new SettingsViewEvent(mClock.timestamp());
    }

    public Event createSubcategoryViewEvent(Category category, Subcategory subcategory) {
        checkNotNull(category);
        checkNotNull(subcategory);
        // Argument order differs from the other view events: the subcategory type comes first,
        // then the category and subcategory names.
        return new SubcategoryViewEvent(mClock.timestamp(),
                subcategory.getSubcategoryType(),
                category.getName(),
                subcategory.getName());
    }

    public Event createVideoViewEvent(Category category, Subcategory subcategory, Article article) {
        checkNotNull(category);
        checkNotNull(subcategory);
        checkNotNull(article);
        String title = article.getTitle();
        String link = article.getLink();
        String contentName = find(asList(title, link, "Unknown"), notNull());
        return new VideoViewEvent(mClock.timestamp(), category.getName(), subcategory.getName(),
                subcategory.getSubcategoryType(), contentName);
    }

    /**
     * Unlike the Article overload, the given URL is used directly as the content name with no
     * fallback, so it must be non-null.
     */
    public Event createVideoViewEvent(Category category, Subcategory subcategory, String contentUrl) {
        checkNotNull(category);
        checkNotNull(subcategory);
        checkNotNull(contentUrl);
        return new VideoViewEvent(mClock.timestamp(),
                category.getName(),
                subcategory.getName(),
                subcategory.getSubcategoryType(),
                contentUrl);
    }

    /**
     * Neither string is checked; both go to the event as given, with the timestamp passed last.
     */
    public Event createInternalEvent(String internalEventCategory, String internalEventAction) {
        return new InternalActivityEvent(internalEventCategory, internalEventAction, mClock.timestamp());
    }
}
