/*
 * Base screen that shows one subcategory's articles with an article banner ad. On create it
 * resolves the subclass's target URI to a subcategory and finishes if that fails. It then loads
 * the feed, augmented for push subcategories, runs the display-time filter for the current
 * instant, sorts, and stores the list on the main thread before calling onContentAvailable.
 * Subclasses read the loaded state through the getters and call fireArticleMetric and
 * getShareIntent to record views and shares. The feed subscription is released in onDestroy.
 */
package com.obdaro.android.mln.articles;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.ads.config.SlotConfiguration;
import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.SlotId;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.AdExpirableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.content.data.PushType;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.Shareable;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.utility.Articles;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.uri.MlnUris;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public abstract class ArticleViewBaseActivity extends AdExpirableActivity {
	
	private Category category;
	/**
	 * Stays empty until the feed is delivered, so getArticles returns an empty list before
	 * onContentAvailable runs.
	 */
	private List<Article> contentList = Collections.emptyList();
	private Subcategory subcategory;
	private Subscription feedSubscription;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loading is skipped when the activity is finishing or isExpiring() reports true;
		// category, subcategory and feedSubscription then stay null.
		if (!isFinishing() && !isExpiring()) {
			final ContentRetriever contentRetriever = MobileLocalNews.getContentRetriever();
			FluentIterable.from(contentRetriever.getCategories());
			final MlnUri uri = getTargetUri();
			// A null URI is handled like an unresolvable one, and both lead to finish().
			final Optional<Subcategory> subcategory = null == uri ?
					Optional.<Subcategory>absent() :
					MlnUris.resolveUri(uri, contentRetriever.getCategories());

			if (!subcategory.isPresent()) {
				finish();
			} else {
				this.subcategory = subcategory.get();
				this.category = this.subcategory.getParent();
				// For a PUSH subcategory, augment returns a container that also holds the weather
				// feeds the user enabled for push.
				final FeedPathProvider feedPathProvider = FeedPathProviders.augment(this.subcategory);
				// Captured once, so every article is filtered against the same instant.
				final DateTime targetTime = DateTime.now();
				// toSortedList collects every article into one list emitted once, so onNext stores
				// it once and onCompleted then notifies the subclass; observeOn makes these
				// callbacks run on the main thread.
				feedSubscription = contentRetriever.getContent(feedPathProvider)
										 .filter(Articles.filterDisplayEndingBefore(targetTime))
										 .toSortedList()
										 .observeOn(AndroidSchedulers.mainThread())
										 .subscribe(new Subscriber<List<Article>>() {
											 @Override
											 public void onCompleted() {
												 onContentAvailable();
											 }
		
											 @Override
											 public void onError(final Throwable e) {
												 // unable to get content so just finish it up
												 Timber.w(e, "Failed to get content for Subcategory %s", ArticleViewBaseActivity.this.subcategory);
												 finish();
											 }
		
											 @Override
											 public void onNext(final List<Article> articles) {
												 // Stored as an immutable copy before subclasses can
												 // read it.
												 ArticleViewBaseActivity.this.contentList = ImmutableList.copyOf(articles);
		
											 }
										 });
			}
		}
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The subscription is null when onCreate returned early; clearing it after unsubscribing
		// makes a repeat call do nothing.
		if(null != feedSubscription) {
			feedSubscription.unsubscribe();
			feedSubscription = null;
		}
	}

	@Override
	@Nullable
	protected SlotConfiguration getSlotConfigurationForContext(@NonNull final AdConfiguration adConfiguration) {
		return adConfiguration.getSlotConfiguration(ContextId.ARTICLE, SlotId.BANNER);
	}
	
	protected Category getCategory() {
		return category;
	}
	
	protected Subcategory getSubcategory() {
		return subcategory;
	}
	
	protected List<Article> getArticles() {
		// Returned as an immutable list, so callers cannot change the stored articles.
		return ImmutableList.copyOf(contentList);
	}
	
	@Override
	@Nullable
	public String getCategoryName() {
		return category == null ? null : category.getName();
	}
	
	@Override
	@Nullable
	public String getSubcategoryName() {
		return subcategory == null ? null : subcategory.getName();
	}
	
	/**
	 * Unlike getCategoryName, this dereferences category directly, so it needs onCreate to have
	 * resolved a subcategory.
	 */
	@Override
	public String getCategoryId() {
		return category.getId();
	}

	@Override
	public String getSubcategoryId() {
		return subcategory.getId();
	}

	/**
	 * Records an article-view event in the existing session. For a PUSH subcategory it then clears
	 * unread push titles of the matching type; article types other than NEWS and WEATHER clear
	 * nothing.
	 */
	public void fireArticleMetric(final Article article) {
		final MLNSession session = MLNSession.getExistingInstance(this);
		final Event event = session.getEventFactory().createArticleViewEvent(getCategory(), getSubcategory(), article);
		session.recordEvent(event);

		final SubcategoryType subcategoryType = getSubcategory().getSubcategoryType();
		if (SubcategoryType.PUSH.equals(subcategoryType)) {
			// if this is a PUSH subcategory then we need to make sure to clear all
			// unread notifications of the corresponding type
			final Article.Type articleType = article.getType();
			PushType pushType = null;
			if (Article.Type.NEWS.equals(articleType)) {
				pushType = PushType.NEWS;
			} else if (Article.Type.WEATHER.equals(articleType)) {
				pushType = PushType.WEATHER;
			}

			if (pushType != null) {
				SharedPreferences sp = MobileLocalNews.getSharedPreferences(this);
				Persistence.clearUnreadPushTitles(sp, pushType);
			}
		}

	}

	public Intent getShareIntent(final Shareable article) {
		final MLNSession session = MLNSession.getExistingInstance(this);
		final Event shareEvent = session.getEventFactory().createContentShareEvent(article.getShareLink());
		session.recordEvent(shareEvent);
		// The share link and a fixed tag fill the body template; the share title is then set as
		// both subject and title.
		final String aleretText = getString(R.string.share_article_body, article.getShareLink(), "LOCALNEWS");
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, aleretText);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, article.getShareTitle());
		shareIntent.putExtra(Intent.EXTRA_TITLE, article.getShareTitle());
		// Wrapped in a chooser so the user picks the receiving app, with the share string as its
		// title.
		return Intent.createChooser(shareIntent, getResources().getString(R.string.share));
	}
	
	/**
	 * Called on the main thread after the feed completes, when getArticles already holds the
	 * loaded list.
	 */
	protected abstract void onContentAvailable();
	
	/**
	 * Returning null makes onCreate finish the activity without loading anything.
	 */
	@Nullable
	protected abstract MlnUri getTargetUri();
}
