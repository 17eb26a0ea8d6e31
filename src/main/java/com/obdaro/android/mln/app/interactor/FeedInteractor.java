/*
 * Runs one feed load at a time. getContent cancels any earlier load, asks the ContentRetriever for
 * the provider's articles, keeps those the Articles filter passes for the current time, sorts them
 * into one list and delivers it on the main thread through a KeyedSingleSubscriber keyed by the
 * caller's Receiver. The single subscription field is the only shared state, and each result
 * callback clears it. An empty list and a failed load both end in onNoContent, and a failure is
 * also logged.
 */
package com.obdaro.android.mln.app.interactor;

import com.obdaro.android.tools.rx.KeyedSingleSubscriber;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.utility.Articles;

import java.util.List;

import org.joda.time.DateTime;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Loads the articles of a feed (sorted, without those whose display has ended) for a presenter.
 */
public interface FeedInteractor {

    void getContent(FeedPathProvider provider, Receiver receiver);

    void cancel();

    interface Receiver {
        void onContentRetrieved(List<Article> articles);

        void onNoContent();
    }

    class Impl implements FeedInteractor, KeyedSingleSubscriber.Receiver<FeedInteractor.Receiver, List<Article>> {
        private final ContentRetriever contentRetriever;
        private Subscription subscription = null;

        public Impl(ContentRetriever contentRetriever) {
            this.contentRetriever = contentRetriever;
        }

        @Override
        public void getContent(FeedPathProvider provider, Receiver receiver) {
            // Unsubscribes the previous load first, so only the newest request's receiver is
            // answered.
            cancel();
            // DateTime.now() is read once, when the chain is built, not once per article;
            // toSortedList uses the articles' natural ordering, and the whole sorted list arrives
            // as one Single.
            subscription = contentRetriever.getContent(provider)
                    .filter(Articles.filterDisplayEndingBefore(DateTime.now()))
                    .toSortedList()
                    .toSingle()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(KeyedSingleSubscriber.create(this, receiver));
        }

        @Override
        public void cancel() {
            if (subscription != null) {
                subscription.unsubscribe();
                subscription = null;
            }
        }

        @Override
        public void onSuccess(Receiver receiver, List<Article> articles) {
            // Cleared on completion so that a later cancel has nothing left to unsubscribe.
            subscription = null;
            if (articles.isEmpty()) {
                receiver.onNoContent();
            } else {
                receiver.onContentRetrieved(articles);
            }
        }

        @Override
        public void onError(Receiver receiver, Throwable error) {
            subscription = null;
            // The receiver's toString is what identifies the feed in this log line.
            Timber.w(error, "Unable to load feed content for %s", receiver);
            receiver.onNoContent();
        }
    }
}
