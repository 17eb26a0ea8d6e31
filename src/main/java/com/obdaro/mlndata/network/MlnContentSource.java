/*
 * Fetches documents through an OkNetwork and turns each one into a stream of settings, categories
 * or articles. Every public method follows the same path: network.getUrl, then
 * RxDataUtils.responseAsType to convert the response into a data class, then a flatMap that emits
 * the individual items. Categories also pass through a CategoryConverter transformer, which is
 * either the one given to the constructor or one passed in for a single call. Articles are
 * numbered by their position in the feed and carry the url they came from and the feed's version.
 */
package com.obdaro.mlndata.network;

import com.obdaro.mlndata.content.AppSetting;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentSource;
import com.obdaro.mlndata.content.data.CategoryData;
import com.obdaro.mlndata.content.data.ContentStructureData;
import com.obdaro.mlndata.content.data.FeedData;
import com.obdaro.mlndata.content.data.RawArticleContainer;
import com.obdaro.mlndata.content.data.SettingsData;
import com.obdaro.mlndata.content.impl.BaseAppSetting;
import com.obdaro.mlndata.content.impl.BaseArticle;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.collect.ImmutableList;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class MlnContentSource implements ContentSource {
    private final OkNetwork network;
    private final CategoryConverter categoryConverter;
    /**
     * Stateless and shared by all instances; it expands one SettingsData into a stream of the
     * AppSetting entries parsed from it.
     */
    private static final Func1<SettingsData, Observable<AppSetting>> MAP_SETTINGS = new Func1<SettingsData, Observable<AppSetting>>() {
        @Override
        public Observable<AppSetting> call(SettingsData settingsData) {
            return Observable.from(BaseAppSetting.parseSettingsData(settingsData));
        }
    };
    /**
     * Falls back to CategoryConverter.DEFAULT_CONVERTER when the caller supplies no converter.
     */
    public MlnContentSource(final OkNetwork network) {
        this(network, CategoryConverter.DEFAULT_CONVERTER);
    }
    public MlnContentSource(final OkNetwork network, final CategoryConverter converter) {
        this.network = network;
        this.categoryConverter = converter;
    }

    @Override
    public Observable<AppSetting> getSettings(final String url) {
        return network.getUrl(url)
                .compose(RxDataUtils.responseAsType(SettingsData.class))
                .flatMap(MAP_SETTINGS);
    }

    /**
     * Emits each CategoryData of the structure as its own item, so the converter receives them one
     * at a time.
     */
    private static final Func1<ContentStructureData, Observable<CategoryData>> EXTRACT_CATEGORIES = new Func1<ContentStructureData, Observable<CategoryData>>() {
        @Override
        public Observable<CategoryData> call(ContentStructureData contentStructureData) {
            return Observable.from(contentStructureData.getCategories());
        }
    };

    /**
     * Converts categories with the converter chosen at construction.
     */
    @Override
    public Observable<Category> getCategories(final String url) {
        return network.getUrl(url)
                .compose(RxDataUtils.responseAsType(ContentStructureData.class))
                .flatMap(EXTRACT_CATEGORIES)
                .compose(categoryConverter);
    }

    /**
     * Same pipeline as the one-argument overload, but the given converter replaces the stored one
     * for this call only.
     */
    @Override
    public Observable<Category> getCategories(final String url, final CategoryConverter converter) {
        return network.getUrl(url)
                .compose(RxDataUtils.responseAsType(ContentStructureData.class))
                .flatMap(EXTRACT_CATEGORIES)
                .compose(converter);
    }

    @Override
    public Observable<Article> getContent(final String url) {
        return network.getUrl(url)
                .compose(RxDataUtils.responseAsType(FeedData.class))
                .flatMap(CONVERT_TO_ARTICLES(url));
    }

    /**
     * Built per call rather than held as a constant because every article needs the url it was
     * fetched from. The index passed to BaseArticle is the zero-based position in the items list,
     * so the third item gets index 2.
     */
    private static Func1<FeedData, Observable<Article>> CONVERT_TO_ARTICLES(final String url) {
        return new Func1<FeedData, Observable<Article>>() {
            @Override
            public Observable<Article> call(FeedData feedData) {
                final String sourceVersion = feedData.getVersion();
                // All articles are collected before any is emitted; a feed with an empty items
                // list gives an observable that completes with no items.
                final ImmutableList.Builder<Article> builder = ImmutableList.builder();
                final List<RawArticleContainer> feedItems = feedData.getItems();
                for (int i = 0, max = feedItems.size(); i < max; i++) {
                    builder.add(new BaseArticle(i, url, sourceVersion, feedItems.get(i)));
                }
                return Observable.from(builder.build());
            }
        };
    }
}
