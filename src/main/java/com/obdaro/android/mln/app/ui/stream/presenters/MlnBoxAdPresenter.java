/*
 * Binds one in-house box ad to a row view and reports its impression. The public FACTORY accepts
 * every MlnAdStreamData item and wraps it in a new presenter. attachView sets the image and the ad
 * only when the item carries an ad, and it keeps the view weakly in either case. start asks the
 * attached view to fire an impression, so attach must precede start for the impression to be sent.
 */
package com.obdaro.android.mln.app.ui.stream.presenters;

import com.obdaro.android.mln.app.data.ads.mlnads.NativeMLNBoxAd;
import com.obdaro.android.mln.app.data.ads.mlnads.NativeMLNBoxAd.MlnAdStreamData;
import com.obdaro.android.mln.app.ui.stream.adapter.ListPresenter;
import com.obdaro.android.mln.app.ui.stream.adapter.StreamAdapter;

import java.lang.ref.WeakReference;

public class MlnBoxAdPresenter implements ListPresenter<MlnBoxAdPresenter.View> {
    /**
     * One shared factory instance that holds no state.
     */
    public static final StreamAdapter.PresenterFactory<MlnAdStreamData, View, MlnBoxAdPresenter>
            FACTORY = new StreamAdapter.PresenterFactory<MlnAdStreamData,
            View, MlnBoxAdPresenter>() {
        @Override
        public boolean canCreate(MlnAdStreamData streamItemData) {
            return true;
        }

        @Override
        public MlnBoxAdPresenter createPresenter(MlnAdStreamData streamItemData) {
            return MlnBoxAdPresenter.fromData(streamItemData);
        }
    };
    private final NativeMLNBoxAd.MlnAdStreamData adStreamData;
    private WeakReference<View> viewRef = new WeakReference<>(null);

    public static MlnBoxAdPresenter fromData(NativeMLNBoxAd.MlnAdStreamData data) {
        return new MlnBoxAdPresenter(data);
    }

    public MlnBoxAdPresenter(NativeMLNBoxAd.MlnAdStreamData adStreamData) {
        this.adStreamData = adStreamData;
    }

    @Override
    public void attachView(View view) {
        NativeMLNBoxAd ad = adStreamData.getAd();
        // The item may carry no ad; in that case the view is left untouched but still remembered.
        if (ad != null) {
            view.setImage(ad.getNativeAd().getImageUrl());
            view.setMlnAD(ad);
        }
        viewRef = new WeakReference<>(view);
    }

    @Override
    public void detach() {
        viewRef = new WeakReference<>(null);
    }

    @Override
    public void start() {
        View view = viewRef.get();
        // Fires each time start runs while a view is attached; after detach it does nothing.
        if (view != null) view.fireImpression(adStreamData.getAd());
    }

    @Override
    public void stop() {

    }

    @Override
    public Class<View> getViewType() {
        return View.class;
    }

    public interface View {
        void setMlnAD(NativeMLNBoxAd adStreamData);

        void setImage(String imageUrl);

        void fireImpression(NativeMLNBoxAd ad);
    }
}
