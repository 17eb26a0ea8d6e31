/*
 * Turns the article template from ArticleTemplate.createInstance into a LoadingResult whose
 * applier primes the loading activity with it. loadArticle calls createInstance right away rather
 * than deferring it. A MalformedURLException thrown there becomes an error observable.
 */
package com.obdaro.android.mln.application.loading;

import android.support.annotation.NonNull;

import com.obdaro.android.mln.articles.web.ArticleTemplate;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.network.OkNetwork;

import java.net.MalformedURLException;

import rx.Observable;
import rx.functions.Func1;

public class ArticleTemplateLoader implements Func1<ArticleTemplate, LoadingResult> {
    @NonNull
    public static final String TAG = ArticleTemplateLoader.class.getSimpleName();
    /**
     * Captured in loadArticle before createInstance is called, so the reported duration runs from
     * the moment loadArticle was entered.
     */
    private final long startMs;

    @NonNull
    public static Observable<LoadingResult> loadArticle(@NonNull OkNetwork network, @NonNull SettingRetriever settings, @NonNull ContentRetriever content) {
        final long startMs = AppLoadingActivity.getElapsedMs();
        Observable<LoadingResult> resultObservable;
        try {
            resultObservable = ArticleTemplate
                    .createInstance(network, settings, content)
                    .map(new ArticleTemplateLoader(startMs));
        } catch (MalformedURLException e) {
            // The checked exception is turned into an observable error, so callers receive it the
            // same way as any other loading failure.
            resultObservable = Observable.error(e);
        }
        return resultObservable;
    }

    private ArticleTemplateLoader(long startMs) {
        this.startMs = startMs;
    }

    @Override
    public LoadingResult call(final ArticleTemplate articleTemplate) {
        return new LoadingResult(TAG, startMs, new LoadingResult.Applier() {
            @Override
            public void applyLoadingResult(@NonNull AppLoadingActivity activity) {
                activity.primeArticleTemplate(articleTemplate);
            }
        });
    }
}
