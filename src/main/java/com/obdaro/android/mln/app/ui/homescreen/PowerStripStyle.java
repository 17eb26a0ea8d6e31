/*
 * Builds the home-screen stream for the power-strip layout: one tile per category, all built with
 * a true flag, plus an optional weather item at index 2. A native ad is never added, only logged,
 * and the remover is not used. An empty category list yields an empty list.
 */
package com.obdaro.android.mln.app.ui.homescreen;

import com.obdaro.android.mln.app.data.ads.NativeBoxAd;
import com.obdaro.android.mln.app.ui.stream.adapter.StreamData;
import com.obdaro.android.mln.app.ui.stream.data.CategoryTileData;
import com.obdaro.android.mln.app.ui.stream.data.WeatherStreamData;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PowerStripStyle implements SelectorStyle {

    private int getWeatherSlot(){
        // Fixed slot; with fewer than two tiles the weather item is appended instead.
        return 2;
    }

    private StreamData getContentData(int position, Category category) {
        // Position is ignored, so every tile is built the same way.
        return CategoryTileData.fromCategory(category, true);
    }

    private StreamData getWeatherData(MlnUri wxUri) {
        return new WeatherStreamData(wxUri, null, null);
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

            if (nativeBoxAd.isPresent()){
                Timber.d("Though front page ad was present, powerstrip style does not support so it will not be displayed");
            }

            if (showWeather) {
                StreamData weatherStreamData = getWeatherData(wxUri);
                int weatherSlot = getWeatherSlot();
                // Example: with one category the size is 1, so slot 2 falls past the end and
                // weather is appended after the single tile.
                StyleUtils.insertOrAppendStreamData(buildList, weatherStreamData,weatherSlot);
            }
        }
        return buildList;
    }
}
