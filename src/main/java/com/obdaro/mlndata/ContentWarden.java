/*
 * Builds a read-only view of one app's settings and content categories, and serves feed articles
 * on demand with an optional in-memory cache. The static create methods fetch settings, content
 * categories and image categories from a ContentSource, merge the two category lists, and emit one
 * ContentWarden once all three streams finish. Afterwards, settings and categories are fixed,
 * while getContent fetches articles for a FeedPathProvider's paths, drops repeated GUIDs and
 * stores the result in a concurrent map keyed by the provider's set hash. getContentIfNewer always
 * goes to the source and emits only when the article checksum differs from the caller's.
 */
package com.obdaro.mlndata;

import com.obdaro.mlndata.content.AppSetting;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentSource;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.impl.BaseCategory;
import com.obdaro.mlndata.content.utility.AppSettings;
import com.obdaro.mlndata.content.utility.Articles;
import com.obdaro.mlndata.content.utility.Categories;
import com.obdaro.mlndata.network.CategoryConverter;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

public class ContentWarden implements ContentRetriever, SettingRetriever {

    private static final String CONTENT_URL_FMT = "https://contentcdn.newscyclemobile.com/%s/4000/content.gz";
    private static final String IMAGES_URL_FMT = "https://imagescdn.newscyclemobile.com/%s/4000/images.gz";
    private static final String SETTINGS_URL_FMT = "https://settingscdn.obdaro.com/%s/4000/android/settings.gz";

    private static final boolean DEBUG = false;
    private static Func1<Article, Boolean> FILTER_DUPLICATE_GUIDS = new Func1<Article, Boolean>() {
        private List<String> ids = Lists.newArrayList();

        @Override
        public Boolean call(Article article) {
            final boolean returnVal;
            if (!ids.contains(article.getGuid())) {
                ids.add(article.getGuid());
                returnVal = true;
            } else {
                returnVal = false;
            }
            return returnVal;
        }
    };
    /**
     * Merges the two category lists in content-list order: only a live content category is paired,
     * with the first image category sharing its id, via BaseCategory. Image categories without a
     * content match are dropped. Example: content [A live id 1, B not live id 2] and images [id 2,
     * id 1] give [BaseCategory(A, image id 1), B].
     */
    private static Func2<List<Category>, List<Category>, List<Category>> ZIP_CATEGORIES =
            new Func2<List<Category>, List<Category>, List<Category>>() {
                @Override
                public List<Category> call(List<Category> contentGzCategories,
                                           List<Category> imageGzCatagories) {
                    ImmutableList.Builder<Category> categoryBuilder = ImmutableList.builder();
                    for (Category contentCategory : contentGzCategories) {
                        Optional<Category> imageCategory = Optional.absent();
                        if (contentCategory.isLive()) {
                            imageCategory = Iterables.tryFind(imageGzCatagories,
                                    RxDataUtils
                                            .filterAsPredicate(Categories.getIdFilter(contentCategory.getId())));
                        }
                        if (imageCategory.isPresent()) {
                            categoryBuilder.add(new BaseCategory(contentCategory, imageCategory.get()));
                        } else {
                            categoryBuilder.add(contentCategory);
                        }
                    }
                    return categoryBuilder.build();
                }
            };

    /**
     * Source of article streams for every path; kept for getContent calls after construction.
     */
    private final ContentSource source;
    private final Map<String, String> settingsByKey;
    private final List<Category> categories;
    /**
     * Cache from provider.getHashCodeForSet() to the deduplicated article set last fetched from
     * the source; providers with equal hash strings share one entry. Written from stream
     * callbacks, so a concurrent map is used.
     */
    private Map<String, Set<Article>> articlesByPathProviderHash = Maps.newConcurrentMap();

    private ContentWarden(final ContentSource source,
                          Map<String, String> settingsByKey,
                          List<Category> categories) {
        this.source = source;
        this.settingsByKey = ImmutableMap.copyOf(settingsByKey);
        this.categories = ImmutableList.copyOf(categories);
        // Throws IllegalStateException when the merged category list is empty; since this runs
        // inside the zip function in create, it reaches subscribers as onError.
        Preconditions.checkState(!this.categories.isEmpty(),
                "ContentWarden was resolved but no categories were found");
    }

    public static Observable<ContentWarden> create(final ContentSource source,
                                                   String settingsUrl,
                                                   String contentUrl,
                                                   String imagesUrl) {
        // Settings whose name or value is null or empty are filtered out before toMap, so the map
        // handed to ImmutableMap.copyOf has no null keys or values. When a name repeats, toMap
        // keeps the last value seen.
        Observable<Map<String, String>> settings = source.getSettings(settingsUrl)
                                                         .filter(new Func1<AppSetting, Boolean>() {
                                                             @Override
                                                             public Boolean call(AppSetting appSetting) {
                                                                 return !Strings
                                                                         .isNullOrEmpty(appSetting
                                                                                 .getName())
                                                                         && !Strings
                                                                         .isNullOrEmpty(appSetting
                                                                                 .getValue());
                                                             }
                                                         })
                                                         .toMap(new Func1<AppSetting, String>() {
                                                                    @Override
                                                                    public String call(
                                                                            AppSetting appSetting) {
                                                                        return appSetting.getName();
                                                                    }
                                                                },
                                                                new Func1<AppSetting, String>() {
                                                                    @Override
                                                                    public String call(
                                                                            AppSetting appSetting) {
                                                                        return appSetting.getValue();
                                                                    }
                                                                });

        // Each side is collected with toList, so zip gets exactly one list from each source and
        // emits one merged list.
        Observable<List<Category>> mergedContent =
                Observable
                        .zip(source.getCategories(contentUrl).toList(),
                                source.getCategories(imagesUrl,
                                        CategoryConverter.DEFAULT_CONVERTER).toList(),
                                ZIP_CATEGORIES);
        // Emits a single ContentWarden only after both the settings map and the merged categories
        // arrive; an error in any of the three fetches fails the whole observable.
        return Observable.zip(settings, mergedContent,
                new Func2<Map<String, String>, List<Category>, ContentWarden>() {
                    @Override
                    public ContentWarden call(Map<String, String> stringStringMap,
                                              List<Category> categories) {
                        return new ContentWarden(source,
                                stringStringMap, categories);
                    }
                });
    }

    /**
     * Substitutes appId into the three format strings to get the settings, content and images
     * locations, then defers to create.
     */
    public static Observable<ContentWarden> createForApp(final ContentSource source, String appId) {
        String settingsUrl = String.format(SETTINGS_URL_FMT, appId);
        String contentUrl = String.format(CONTENT_URL_FMT, appId);
        String imagesUrl = String.format(IMAGES_URL_FMT, appId);
        return create(source, settingsUrl, contentUrl, imagesUrl);
    }


    /**
     * Export all settings in a map where the keys are the setting names, and the values are the setting values.
     *
     * @return An immutable map of settings
     */
    public Map<String, String> exportSettings() {
        return ImmutableMap.copyOf(settingsByKey);
    }

    /**
     * Get a setting
     *
     * @return Optional of string
     */
    @Override
    public Optional<String> getSettingForKey(@AppSettings.Key String key) {
        return Optional.fromNullable(settingsByKey.get(key));
    }

    /**
     * Get a setting and map it.
     *
     * @return Optional of the mapped value
     */
    @Override
    public <T> Optional<T> getSettingForKey(@AppSettings.Key String key,
                                        Func1<String, T> mapper) {
        // The mapper runs only when the key exists; a missing key or a null mapper result both
        // give absent.
        Optional<T> result = Optional.absent();
        String source = settingsByKey.get(key);
        if (source != null) {
            result = Optional.fromNullable(mapper.call(source));
        }
        return result;
    }

    /**
     * Get all available content categories
     *
     * @return an immutable list of categories
     */
    @Override
    public List<Category> getCategories() {
        return ImmutableList.copyOf(categories);
    }

    @Override
    public Observable<Article> getContent(FeedPathProvider provider) {
        return getContent(provider, CachePolicy.SOURCE_ONLY);
    }

    @Override
    public Observable<Article> getContent(final FeedPathProvider provider,
                                      CachePolicy policy) {
        final String key = provider.getHashCodeForSet();
        Iterable<Article> cachedValue = null;
        // SOURCE_ONLY never reads the cache, so it always takes the fetch branch below.
        if (policy != CachePolicy.SOURCE_ONLY) {
            cachedValue = articlesByPathProviderHash.get(key);
        }
        boolean cacheHit = cachedValue != null;
        final Observable<Article> resultObservable;
        // Traced per policy: CACHE_FIRST with a hit, or CACHE_ONLY with a hit, emit the cached
        // set; CACHE_ONLY with a miss emits nothing; CACHE_FIRST with a miss and SOURCE_ONLY both
        // fetch from the source.
        if (policy != CachePolicy.SOURCE_ONLY
                && (policy != CachePolicy.CACHE_FIRST || cacheHit)) {
            if (cacheHit && (policy == CachePolicy.CACHE_ONLY || policy == CachePolicy.CACHE_FIRST)) {
                resultObservable = Observable.from(cachedValue);
            } else {
                resultObservable = Observable.empty();
            }
        } else {
            List<Article> aggregatedArticles = Lists.newArrayList();
            // reduce emits one set even when the source emits no articles, so an empty set is
            // cached and a later CACHE_ONLY call counts as a hit. An article is added only if no
            // article with the same GUID is already in the set, so the first one seen wins; output
            // follows the TreeSet's natural ordering of Article.
            resultObservable =
                    retrieveContentForPathProvider(provider)
                            .reduce(Sets.<Article>newTreeSet(),
                                    new Func2<Set<Article>, Article, Set<Article>>() {
                                        @Override
                                        public Set<Article> call(
                                                Set<Article> aggregator,
                                                Article article) {
                                            if (!Articles.getArticle(article.getGuid(), aggregator).isPresent()) {
                                                aggregator.add(article);
                                            }
                                            return aggregator;
                                        }
                                    })
                            .doOnNext(new Action1<Set<Article>>() {
                                    // The cache is written only after the whole fetch reduces
                                    // successfully; on error the previous entry stays in place.
                                    @Override
                                    public void call(Set<Article> articles) {
                                        articlesByPathProviderHash.put(key, articles);
                                    }
                                })
                            .flatMap(new Func1<Set<Article>, Observable<Article>>() {
                                    @Override
                                    public Observable<Article> call(Set<Article> articles) {
                                        return Observable.from(articles);
                                    }
                                });
        }
        return resultObservable;
    }

    @Override
    public Observable<Article> getContentIfNewer(FeedPathProvider provider,
                                                 Iterable<Article> knownArticles) {
        // The checksum of the caller's articles is computed once up front and compared with the
        // checksum of the freshly fetched list.
        final String existingVersion = Articles.calculateVersionChecksum(knownArticles);
        // Always fetches from the source, which also refreshes the cache entry for this provider.
        // If the two checksums are equal, the result completes with no items; otherwise all
        // fetched articles are emitted.
        Observable<Article> result =
                getContent(provider, CachePolicy.SOURCE_ONLY).toList()
                                                 .flatMap(new Func1<List<Article>, Observable<Article>>() {
                                                     @Override
                                                     public Observable<Article> call(List<Article> articles) {
                                                         String updateVersion =
                                                                 Articles.calculateVersionChecksum(
                                                                         articles);
                                                         return Objects.equal(existingVersion,
                                                                 updateVersion)
                                                                 ? Observable.<Article>empty()
                                                                 : Observable.from(articles);
                                                     }
                                                 });
        return result;

    }

    /**
     * Each path from provider.get() is fetched through the source and the resulting streams are
     * merged by flatMap, so articles from different paths may interleave; duplicates across paths
     * are removed later in getContent.
     */
    private Observable<Article> retrieveContentForPathProvider(FeedPathProvider provider) {
        return Observable
                .from(provider.get())
                .flatMap(MAP_PATH_TO_ARTICLES(source));
    }

    private static Func1<String, Observable<Article>> MAP_PATH_TO_ARTICLES(
            final ContentSource source) {
        return new Func1<String, Observable<Article>>() {
            @Override
            public Observable<Article> call(String s) {
                return source.getContent(s);
            }
        };
    }

    /**
     * Chooses how getContent uses the per-provider cache.
     */
    public enum CachePolicy {
        /**
         * Always fetch from the source and overwrite the cache entry.
         */
        SOURCE_ONLY,
        /**
         * Use the cached set when present, otherwise fetch as SOURCE_ONLY does.
         */
        CACHE_FIRST,
        /**
         * Use only the cache; a miss completes with no articles and no fetch.
         */
        CACHE_ONLY
    }

}
