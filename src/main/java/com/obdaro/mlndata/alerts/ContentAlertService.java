/*
 * Gathers content alerts from feeds. Feed URLs come from the user push channels of each registered
 * channel manager, plus the subcategory matching the given URI if one exists. The articles are
 * fetched through ContentRetriever, filtered, sorted and converted to ContentAlerts. The service
 * is created through Builder, which collects the managers into an immutable list.
 */
package com.obdaro.mlndata.alerts;

import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.ContentChannel;
import com.obdaro.mlndata.channels.ContentChannels;
import com.obdaro.mlndata.channels.weather.ChannelManagers;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.impl.FeedPathContainer;
import com.obdaro.mlndata.content.utility.Articles;
import com.obdaro.mlndata.content.utility.Categories;
import com.obdaro.mlndata.uri.MlnJumpUri;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.joda.time.DateTime;

import rx.Observable;
import rx.functions.Func1;

public class ContentAlertService {
    private final ContentRetriever contentRetriever;
    private final List<ChannelManager<? extends ContentChannel>> managers;

    /**
     * Re-emits a list one item at a time; getAlerts uses it to flatten the single list produced by
     * toSortedList.
     */
    public static Func1<List<Article>, Observable<Article>> EXTRACT_FROM_SORTED = new Func1<List<Article>, Observable<Article>>() {
        @Override
        public Observable<Article> call(List<Article> articles) {
            return Observable.from(articles);
        }
    };
    /**
     * Each alert targets a jump URI built from SubcategoryType.PUSH and the article guid, not from
     * the feed it came from.
     */
    public static Func1<Article, ContentAlert> ALERT_CONVERTER = new Func1<Article, ContentAlert>() {
        @Override
        public ContentAlert call(Article article) {
            MlnUri targetUri = new MlnJumpUri(SubcategoryType.PUSH, article.getGuid());
            return ContentAlert.fromArticle(article, targetUri);
        }
    };

    private ContentAlertService(ContentRetriever contentRetriever,
                                List<ChannelManager<? extends ContentChannel>> managers) {
        this.contentRetriever = contentRetriever;
        this.managers = managers;
    }


    /**
     * Walks the subcategories of every category in order and returns the first one that passes the
     * URI's subcategory filter. The result is absent if none match or there are no categories.
     */
    public Optional<Subcategory> getAlertTarget(MlnUri uri) {
        return FluentIterable.from(contentRetriever.getCategories())
                             .transformAndConcat(Categories.TO_SUBCATS)
                             .firstMatch(RxDataUtils.filterAsPredicate(uri.getSubcategoryFilter()));
    }


    public Observable<ContentAlert>  getAlerts(MlnUri uri, DateTime now, long lastAccessed) {
        Optional<Subcategory> pushSubcategory = getAlertTarget(uri);
        FluentIterable<String> urlIterable = FluentIterable.from(managers)
                                                           .transformAndConcat(ChannelManagers.toUserPushChannels())
                                                           .transform(RxDataUtils.funcAsFunction(ContentChannels.TO_FEED_URL));

        // The string returned by the matched subcategory's get() is added after all channel feed
        // URLs.
        if (pushSubcategory.isPresent()) {
            urlIterable = urlIterable.append(pushSubcategory.get()
                                                            .get());
        }

        // Keeps articles that pass both Articles filters, built from now and lastAccessed.
        // toSortedList collects everything before emitting, so no alert appears until the content
        // stream completes. It orders articles by their natural ordering, so Article must be
        // Comparable or sorting fails at runtime.
        return contentRetriever.getContent(new FeedPathContainer(urlIterable))
                               .filter(Articles.filterDisplayEndingBefore(now))
                               .filter(Articles.getNewerThanFilter(lastAccessed))
                               .toSortedList()
                               .flatMap(EXTRACT_FROM_SORTED)
                               .map(ALERT_CONVERTER);
    }

    /**
     * Managers are kept in the order they were added. Each build() call creates a service holding
     * the managers added so far.
     */
    public static class Builder {
        private final ContentRetriever content;
        private final ImmutableList.Builder<ChannelManager<? extends ContentChannel>> managerBuilder;

        public Builder(ContentRetriever content) {
            this.content = content;
            this.managerBuilder = ImmutableList.builder();
        }

        public Builder addManager(ChannelManager<? extends ContentChannel> manager) {
            managerBuilder.add(manager);
            return this;
        }

        public ContentAlertService build() {
            return new ContentAlertService(content, managerBuilder.build());
        }
    }

}
