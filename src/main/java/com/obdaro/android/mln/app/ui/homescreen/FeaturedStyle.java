/*
 * Builds the home-screen stream for the featured layout. The first category becomes a featured
 * item built from one of its subcategories, and every later category becomes a plain tile. An
 * optional native ad and a weather item are then placed at slots that depend on whether the ad is
 * wide. getStreamList drives the work and the private helpers each build one kind of item. An
 * empty category list yields an empty list, with no ad or weather.
 */
package com.obdaro.android.mln.app.ui.homescreen;

import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.data.ads.NativeBoxAd;
import com.obdaro.android.mln.app.ui.stream.adapter.StreamData;
import com.obdaro.android.mln.app.ui.stream.data.BaseAdStreamData;
import com.obdaro.android.mln.app.ui.stream.data.CategoryTileData;
import com.obdaro.android.mln.app.ui.stream.data.FeaturedStreamData;
import com.obdaro.android.mln.app.ui.stream.data.WeatherStreamData;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.utility.Subcategories;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Func1;

public class FeaturedStyle implements SelectorStyle {

    /**
     * Passed negated to the ad's getStreamData, so a wide-screen layout asks for the non-default
     * ad form.
     */
    private final boolean useWideScreenLayout;

    public FeaturedStyle(boolean useWideScreenLayout) {
        this.useWideScreenLayout = useWideScreenLayout;
    }

    /**
     * Position 0 gets the featured item and every later position gets a tile built with a false
     * flag.
     */
    private StreamData getContentData(int position, Category category) {
        StreamData result;
        if (position > 0) {
            result = CategoryTileData.fromCategory(category, false);
        } else {
            Subcategory subcat = findFeaturedSubcat(category);
            //if we fail to find an article subcat, as a fallback just grab the first subcat
            if(subcat == null){
                // Reached only when no subcategory has an article type; findFeaturedSubcat has
                // already rejected an empty list, so get(0) has an element to return.
                subcat = category.getSubcategories().get(0);
            }
            //noinspection ConstantConditions
            result = FeaturedStreamData.Builder.fromSubcategory(subcat).build();

        }
        return result;
    }

    @Nullable
    private Subcategory findFeaturedSubcat(Category category) {
        final List<Subcategory> subcategories = category.getSubcategories();
        // Throws IllegalArgumentException for a category with no subcategories, which also makes
        // the get(0) fallback in getContentData reachable only with a non-empty list.
        Preconditions.checkArgument(!subcategories.isEmpty(), "Category must have at least one subcategory");
        final Func1<Subcategory, Boolean> typeFilter = Subcategories.getTypeFilter(SubcategoryType.ARTICLE_STREAM,
                SubcategoryType.ARTICLE);
        // Takes the first subcategory in list order whose type is ARTICLE_STREAM or ARTICLE;
        // first() is absent when none match, which orNull turns into null.
        final Optional<Subcategory> firstOrAbsent = FluentIterable.from(subcategories)
                .filter(RxDataUtils.filterAsPredicate(typeFilter))
                .first();
        return firstOrAbsent.orNull();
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
            // Without an ad, weather goes at index 1, right after the featured item.
            weatherSlot = 1;

            if (nativeBoxAd.isPresent()) {
                BaseAdStreamData adStreamData = getFrontPageAd(nativeBoxAd.get(), remover);
                // A wide ad takes index 1 and pushes weather to 2; a narrow ad takes 2 and weather
                // 3, so weather always sits directly after the ad. Example with four categories
                // and a narrow ad: F,T1,T2,T3 becomes F,T1,AD,T2,T3, then F,T1,AD,W,T2,T3.
                if (adStreamData.isWide()) {
                    adSlot = 1;
                    weatherSlot = 2;
                } else {
                    adSlot = 2;
                    weatherSlot = 3;
                }
                // The ad must go in before the weather item, because weatherSlot counts the ad's
                // position.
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
