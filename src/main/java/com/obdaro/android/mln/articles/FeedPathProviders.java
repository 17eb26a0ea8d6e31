/*
 * Helpers that turn subcategories and other feed sources into article streams. augment does the
 * main work: for a PUSH subcategory it returns a container holding the subcategory's own entries
 * plus the feed of each weather channel that allows push, and any other subcategory is returned
 * unchanged. The Func1 factories wrap a ContentRetriever or augment so they can be passed to Rx
 * operators.
 */
package com.obdaro.android.mln.articles;

import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.impl.FeedPathContainer;
import com.google.common.collect.ImmutableList;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class FeedPathProviders {
	
	/**
	 * Fetches content for the provider exactly as given, without augmenting it.
	 */
	public static Func1<FeedPathProvider, Observable<Article>> getContent(final ContentRetriever retriever) {
			return new Func1<FeedPathProvider, Observable<Article>>() {
				@Override
				public Observable<Article> call(final FeedPathProvider feedPathProvider) {
					return retriever.getContent(feedPathProvider);
				}
			};
		}

	public static Func1<FeedPathProvider, Observable<Article>> getAugmentedArticles(final ContentRetriever retriever) {
		return new Func1<FeedPathProvider, Observable<Article>>() {
			@Override
			public Observable<Article> call(final FeedPathProvider feedPathProvider) {
				final Observable<Article> returnValue;
				// Only Subcategory inputs are augmented; any other provider, including an already
				// built container, goes straight to the retriever.
				if (feedPathProvider instanceof Subcategory) {
					final FeedPathProvider subCatProvider = augment((Subcategory) feedPathProvider);
					returnValue = retriever.getContent(subCatProvider);
				} else {
					returnValue = retriever.getContent(feedPathProvider);
				}

				return returnValue;
			}
		};
	}

	public static Func1<Subcategory, FeedPathProvider> getResolvedContainer() {
		return new Func1<Subcategory, FeedPathProvider>() {
			@Override
			public FeedPathProvider call(final Subcategory subcategory) {
				return augment(subcategory);
			}
		};
	}
	
	public static FeedPathProvider augment(final Subcategory subcategory) {
		FeedPathProvider feedPathProvider = subcategory;
		if (subcategory.getSubcategoryType().equals(SubcategoryType.PUSH)) {
			final WeatherModule weatherModule = MobileLocalNews.getWeatherModule();
			final ChannelManager<WeatherContentChannel> channelManager = weatherModule.getManager();
			final List<WeatherContentChannel> channelList = channelManager.getAllChannels();
			
			final ImmutableList.Builder<String> lb = ImmutableList.builder();
			// The subcategory's own entries come first and the qualifying weather feeds follow in
			// channel-list order.
			lb.addAll(subcategory.get());
			for (WeatherContentChannel channel : channelList) {
				// Both the channel's flag and the manager's config for that channel must allow
				// push; e.g. a push-enabled channel whose config has user push off is left out.
				if(channel.isPushEnabled() &&
						channelManager.getConfig(channel.getChannelId()).isUserPush()) {
					lb.add(channel.getChannelFeed());
				}
			}
			feedPathProvider = new FeedPathContainer(lb.build());
		}
		return feedPathProvider;
	}
}
