package com.obdaro.mlndata;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.FeedPathProvider;

import java.util.List;

import rx.Observable;

/**
 * Access to the app's content structure (categories and subcategories) and to the articles of
 * its feeds.
 */
public interface ContentRetriever {

    List<Category> getCategories();

    Observable<Article> getContent(FeedPathProvider provider);

    Observable<Article> getContent(FeedPathProvider provider, ContentWarden.CachePolicy policy);

    /**
     * Emits the articles of the provider's feeds only if they differ from the known articles.
     */
    Observable<Article> getContentIfNewer(FeedPathProvider provider, Iterable<Article> knownArticles);
}
