/*
 * Base for fragments that show one feed's articles. onCreate finds the category and feed from the
 * ids the superclass supplies, then asks for the feed's articles. The articles are passed through
 * Articles.filterDisplayEndingBefore with the current time, sorted, and delivered as one list on
 * the main thread over a single subscription. Each delivered list replaces the cached articles and
 * calls onContentUpdated; completion shows the content if the fragment is visible, and errors go
 * to onContentUpdateError. requestSubcategoryUpdate refreshes through the same path, and onDestroy
 * cancels any pending request.
 */
package com.obdaro.android.mln.categoryviewer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.FeedPathProviders;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.ContentWarden;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.utility.Articles;
import com.obdaro.mlndata.utils.ContentUtils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

import timber.log.Timber;

/**
 * There is a naming issue here that has not been cleaned up. 'Subcategory' is the 'feed' and Category is the
 * 'category'.
 */
public abstract class SubcategoryContentBaseFragment extends SubcategoryBaseFragment
  implements AdAdvisor {

  /**
   * Filled in onCreate from the ids; stays null if no feed matches them.
   */
  private Category category;
  private Subcategory subcategory;
  /**
   * Last delivered article list; it starts empty so the fallback and the empty check in the
   * request pipelines work before the first load. It is replaced whole, never changed in place.
   */
  private List<Article> contentArticles = Collections.emptyList();
  /**
   * Read in onAttach; may still be null before then.
   */
  private AdNetworkFillOption mAdOption;

  /**
   * Only one request stays subscribed at a time; subscribeUpdates cancels the previous one before
   * storing the new one.
   */
  private Subscription updateSubscription = null;

  @Override
  public final Map<String, String> getAdRequestParams() {
    // Every key is always present; a missing category or feed is sent as an empty name rather than
    // left out.
    final ImmutableMap.Builder<String, String> advice = ImmutableMap.builder();
    advice.put("catId", getCategoryId());
    advice.put("feedId", getSubcategoryId());

    final com.obdaro.mlndata.content.Category category = getCategory();
    advice.put("catName",
               category != null ? category.getName() : "");

    final Subcategory subcategory = getSubcategory();
    advice.put("subcatName",
               subcategory != null ? subcategory.getName() : "");

    return advice.build();
  }

  @Override
  public final String getContentTag() {
    return "default";
  }

  @Override
  public final Location getLocation() {
    return MobileLocalNews.getDetectedLocation();
  }


  protected Category getCategory() {
    return category;
  }

  protected Subcategory getSubcategory() {
    return subcategory;
  }

  protected List<Article> getContentArticles() {
    // Hands out a copy so callers cannot change the cached list.
    return ImmutableList.copyOf(contentArticles);
  }

  protected AdNetworkFillOption getAdNetworkFillOption() {
    // Falls back to NONE when called before onAttach has set the option.
    return MoreObjects.firstNonNull(mAdOption, AdNetworkFillOption.NONE);
  }

  @Override
  public void onAttach(Activity activity) {
    final SharedPreferences sharedPrefs = MobileLocalNews.getSharedPreferences
                                                           (activity);
    final SettingRetriever settings = MobileLocalNews.getSettingRetriever();
    mAdOption = AdNetworkFillOption.getFillOption(sharedPrefs, settings);
    super.onAttach(activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final ContentRetriever retriever = MobileLocalNews.getContentRetriever();

    // Resolves the feed only if it isn't known yet. It searches the feeds of every category for
    // the first one matching both ids and takes its parent as the category. If nothing matches,
    // both stay null and no articles are requested.
    if (subcategory == null || category == null) {
      final Optional<Subcategory> first = FluentIterable.from(retriever.getCategories())
        .transformAndConcat(
          ContentUtils.getSubcategoryItr(getCategoryId(), getSubcategoryId())
        )
        .first();
      if (first.isPresent()) {
        subcategory = first.get();
        category = subcategory.getParent();
      }

    }


    if (null != subcategory) {
      Timber.i("Requesting Articles with subcategory = " + subcategory);

      final FeedPathProvider provider = FeedPathProviders.augment(subcategory);
      final Observable<Article> articleObservable = retriever.getContent(provider);
      final DateTime now = DateTime.now();
      // If the retriever emits nothing, the cached list is replayed instead, so an empty answer
      // keeps the current articles. On a first create the cache is empty, so an empty source still
      // yields one empty list.
      final Observable<List<Article>> result = articleObservable
        .switchIfEmpty(Observable.from(contentArticles))
        .filter(Articles.filterDisplayEndingBefore(now)).toSortedList();
      subscribeUpdates(result);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cancels a pending request so its callbacks never reach a destroyed fragment.
    if (updateSubscription != null) {
      updateSubscription.unsubscribe();
      updateSubscription = null;
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  /**
   * With no cached articles it forces a fetch from the source; otherwise it asks only for content
   * newer than the cache. The final filter drops empty lists, so a refresh that finds nothing
   * leaves the articles and onContentUpdated alone, while completion still fires.
   */
  protected void requestSubcategoryUpdate() {
    final ContentRetriever contentRetriever = MobileLocalNews.getContentRetriever();
    final FeedPathProvider provider = FeedPathProviders.augment(subcategory);
    final DateTime now = DateTime.now();
    final Observable<Article> contentObservable;
    if (contentArticles.isEmpty()) {
      contentObservable = contentRetriever
        .getContent(provider, ContentWarden.CachePolicy.SOURCE_ONLY);
    } else {
      contentObservable = contentRetriever.getContentIfNewer(provider, contentArticles);
    }

    subscribeUpdates(contentObservable
                       .switchIfEmpty(Observable.from(contentArticles))
                       .filter(Articles.filterDisplayEndingBefore(now)).toSortedList()
                       .filter(new Func1<List<Article>, Boolean>() {
                         @Override
                         public Boolean call(List<Article> articles) {
                           return !articles.isEmpty();
                         }
                       })
    );
  }

  /**
   * Unsubscribing first ensures only the newest request can overwrite contentArticles; observing
   * on the main thread makes onNext and the abstract callbacks run on the UI thread.
   */
  private void subscribeUpdates(Observable<List<Article>> articleObservable) {
    if (updateSubscription != null) {
      updateSubscription.unsubscribe();
    }
    updateSubscription =
      articleObservable.observeOn(AndroidSchedulers.mainThread())
        .subscribe(new ContentSubscriber());
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
  }

  protected abstract String getLoggingTag();

  public abstract void onContentUpdated();

  public abstract void onContentUpdateError();

  /**
   * Runs each time a request stream completes; content is only made visible if the user can
   * currently see this fragment.
   */
  public void onContentUpdateComplete() {
    if (isVisibleToUser()) {
      contentBecomesVisible();
    }
  }

  /**
   * Routes each request's results into the cache and then into the abstract callbacks.
   */
  private class ContentSubscriber implements Observer<List<Article>> {

    @Override
    public void onCompleted() {
      Timber.i("Content update complete");
      onContentUpdateComplete();
    }

    @Override
    public void onError(Throwable throwable) {
      Timber.e(throwable, "Failed to update content");
      onContentUpdateError();
    }

    @Override
    public void onNext(List<Article> articles) {
      Timber.i("New Content found with " + articles.size() + " articles");
      // Stores the copy before notifying, so getContentArticles already returns the new list
      // inside onContentUpdated.
      contentArticles = ImmutableList.copyOf(articles);
      onContentUpdated();
    }
  }
}
