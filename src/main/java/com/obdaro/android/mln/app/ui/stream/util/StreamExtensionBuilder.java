/*
 * Collects stream adapter extensions through chained calls that each append to one shared Guava
 * list builder. Each extension pairs a stream data class with a presenter factory and a view
 * holder factory. Callers choose which tile kinds the stream supports by calling the matching
 * methods, then call createExtensions to get the immutable list in insertion order. Calling a
 * method twice appends its extensions twice, since nothing checks for duplicates.
 */
package com.obdaro.android.mln.app.ui.stream.util;

import android.content.SharedPreferences;

import com.obdaro.android.mln.app.data.ads.dfp.NativeDfpBoxAd;
import com.obdaro.android.mln.app.data.ads.facebook.NativeFacebookBoxAd;
import com.obdaro.android.mln.app.data.ads.mlnads.NativeMLNBoxAd;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.ui.stream.adapter.StreamAdapter;
import com.obdaro.android.mln.app.ui.stream.data.CategoryTileData;
import com.obdaro.android.mln.app.ui.stream.data.ContentAlertStreamData;
import com.obdaro.android.mln.app.ui.stream.data.FeaturedStreamData;
import com.obdaro.android.mln.app.ui.stream.data.LiveTileStreamData;
import com.obdaro.android.mln.app.ui.stream.data.WeatherStreamData;
import com.obdaro.android.mln.app.ui.stream.presenters.CategoryTilePresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.DfpBoxAdPresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.FacebookAdPresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.FeaturedFeedPresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.MlnBoxAdPresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.WeatherStreamPresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.alerts.ContentAlertPresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.alerts.LiveTilePresenter;
import com.obdaro.android.mln.app.ui.stream.viewholders.AppAlertViewHolder;
import com.obdaro.android.mln.app.ui.stream.viewholders.CategoryViewHolder;
import com.obdaro.android.mln.app.ui.stream.viewholders.DfpBoxAdViewHolder;
import com.obdaro.android.mln.app.ui.stream.viewholders.FacebookAdViewHolder;
import com.obdaro.android.mln.app.ui.stream.viewholders.FeaturedFeedViewHolder;
import com.obdaro.android.mln.app.ui.stream.viewholders.MlnBoxAdViewHolder;
import com.obdaro.android.mln.app.ui.stream.viewholders.WeatherViewHolder;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.alerts.AppAlertService;
import com.obdaro.mlndata.alerts.ContentAlertService;
import com.google.common.collect.ImmutableList;

import java.util.List;

import rx.Observable;

public class StreamExtensionBuilder {
    /**
     * Never reset, so entries only accumulate over this builder's lifetime.
     */
    private ImmutableList.Builder<StreamAdapter.Extension> builder = new ImmutableList.Builder<>();

    public StreamExtensionBuilder() {
    }

    public StreamExtensionBuilder contentAlert(
            ContentAlertService service,
            Observable<String> refresher,
            SharedPreferences prefs
    ) {
        // Content alerts share AppAlertViewHolder.FACTORY with live tile alerts; only the data
        // class and the presenter factory differ.
        builder.add(new StreamAdapter.Extension(
                ContentAlertStreamData.class,
                new ContentAlertPresenter.Factory(service, refresher, prefs),
                AppAlertViewHolder.FACTORY));
        return this;
    }

    public StreamExtensionBuilder liveTileAlert(AppAlertService service, Observable<String> refresher) {
        // Each live tile item gets its own presenter from this factory, and all of them share the
        // one refresher observable.
        builder.add(new StreamAdapter.Extension(
                LiveTileStreamData.class,
                new LiveTilePresenter.Factory(service, refresher),
                AppAlertViewHolder.FACTORY));
        return this;
    }

    public StreamExtensionBuilder categoryTile() {
        // Registers the wide variant before the narrow one, both for CategoryTileData, so the list
        // gains two entries.
        return categoryTile(true).categoryTile(false);
    }

    public StreamExtensionBuilder categoryTile(boolean wideMode) {
        builder.add(new StreamAdapter.Extension(
                CategoryTileData.class,
                new CategoryTilePresenter.Factory(wideMode),
                CategoryViewHolder.FACTORY));
        return this;
    }

    public StreamExtensionBuilder weatherTile(WeatherModule module) {
        builder.add(new StreamAdapter.Extension(
                WeatherStreamData.class,
                new WeatherStreamPresenter.Factory(module),
                WeatherViewHolder.FACTORY));
        return this;
    }

    public StreamExtensionBuilder featured(ContentRetriever contentRetriever) {
        builder.add(new StreamAdapter.Extension(
                FeaturedStreamData.class,
                new FeaturedFeedPresenter.Factory(contentRetriever),
                FeaturedFeedViewHolder.FACTORY));
        return this;
    }

    public StreamExtensionBuilder boxAd() {
        // Adds five entries. DFP and Facebook ads each get a tile variant built with false and a
        // full-span variant built with true, registered tile first. MLN ads get a single entry
        // that uses shared static factories.
        builder.add(new StreamAdapter.Extension(
                NativeDfpBoxAd.DfpAdStreamData.class,
                new DfpBoxAdPresenter.Factory(false),
                DfpBoxAdViewHolder.TILE_FACTORY));

        builder.add(new StreamAdapter.Extension(
                NativeDfpBoxAd.DfpAdStreamData.class,
                new DfpBoxAdPresenter.Factory(true),
                DfpBoxAdViewHolder.FULL_SPAN_FACTORY));

        builder.add(new StreamAdapter.Extension(
                NativeMLNBoxAd.MlnAdStreamData.class,
                MlnBoxAdPresenter.FACTORY,
                MlnBoxAdViewHolder.FACTORY));

        builder.add(new StreamAdapter.Extension(
                NativeFacebookBoxAd.FacebookAdStreamData.class,
                new FacebookAdPresenter.Factory(false),
                FacebookAdViewHolder.TILE_FACTORY));


        builder.add(new StreamAdapter.Extension(
                NativeFacebookBoxAd.FacebookAdStreamData.class,
                new FacebookAdPresenter.Factory(true),
                FacebookAdViewHolder.FULL_SPAN_FACTORY));
        return this;
    }

    public List<StreamAdapter.Extension> createExtensions() {
        // Guava's builder may be built repeatedly; each call returns an immutable snapshot of
        // every extension added so far, and later additions do not change lists already returned.
        return builder.build();
    }
}
