/*
 * Builds the home-screen stream for the highlighter layout: one tile per category, with only the
 * first tile flagged true. An optional native ad and a weather item are then inserted, and the
 * weather item lands directly after the ad when one is present. An empty category list yields an
 * empty list.
 */
package com.obdaro.android.mln.app.ui.homescreen;

import com.obdaro.android.mln.app.data.ads.NativeBoxAd;
import com.obdaro.android.mln.app.ui.stream.adapter.StreamData;
import com.obdaro.android.mln.app.ui.stream.data.BaseAdStreamData;
import com.obdaro.android.mln.app.ui.stream.data.CategoryTileData;
import com.obdaro.android.mln.app.ui.stream.data.WeatherStreamData;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class HighlighterStyle implements SelectorStyle {

    private final boolean useWideScreenLayout;

    public HighlighterStyle(boolean useWideScreenLayout) {
        this.useWideScreenLayout = useWideScreenLayout;
    }

    private int getAdSlot(boolean isWide){
        // Wide ads sit one slot lower than narrow ones.
        return isWide ? 3 : 2;
    }

    private StreamData getContentData(int position, Category category) {
        return CategoryTileData.fromCategory(category, 0 == position);
    }

    private StreamData getWeatherData(MlnUri wxUri) {
        return new WeatherStreamData(wxUri, null, null);
    }

    private BaseAdStreamData getFrontPageAd(NativeBoxAd nativeBoxAd, StreamData.Remover remover) {
        Preconditions.checkNotNull(nativeBoxAd);
        return nativeBoxAd.getStreamData(!useWideScreenLayout, remover);
    }

    @Override
    public List<StreamData> getStreamList(
            List<Category> categoryList,
            Optional<NativeBoxAd> nativeBoxAd,
            boolean showWeather,
            MlnUri wxUri,
            StreamData.Remover remover) {
        List<StreamData> buildList = new ArrayList<>();
        if (!categoryList.isEmpty()) {
            int position = 0;
            for (Category category : categoryList) {
                buildList.add(getContentData(position, category));
                position++;
            }

            int adSlot, weatherSlot;
            // Without an ad, weather is placed at index 3, or appended if fewer than four tiles
            // exist.
            weatherSlot = 3;
            if (nativeBoxAd.isPresent()) {
                BaseAdStreamData adStreamData = getFrontPageAd(nativeBoxAd.get(), remover);
                adSlot = getAdSlot(adStreamData.isWide());
                // Keeps weather just after the ad: wide ad 3, weather 4; narrow ad 2, weather 3.
                // Example with two categories and a narrow ad: slot 2 is not below size 2, so the
                // ad is appended, and weather at 3 is appended after it.
                weatherSlot = adStreamData.isWide() ? 4 : 3;
                StyleUtils.insertOrAppendStreamData(buildList, adStreamData, adSlot);
            }
            if (showWeather) {
                StreamData weatherStreamData = getWeatherData(wxUri);
                StyleUtils.insertOrAppendStreamData(buildList, weatherStreamData, weatherSlot);
            }
        }
        return buildList;
    }

}
