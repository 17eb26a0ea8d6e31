/*
 * Contract for turning home-screen categories, an optional native ad and a weather flag into the
 * ordered list of stream items for one layout style.
 */
package com.obdaro.android.mln.app.ui.homescreen;

import com.obdaro.android.mln.app.data.ads.NativeBoxAd;
import com.obdaro.android.mln.app.ui.stream.adapter.StreamData;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.base.Optional;

import java.util.List;

public interface SelectorStyle {
    List<StreamData> getStreamList(
            List<Category> categoryList,
            Optional<NativeBoxAd> nativeBoxAd,
            boolean showWeather,
            MlnUri wxUri,
            StreamData.Remover remover);
}
