/*
 * Binds one DFP native content ad from a stream item to a row view. The Factory sends an item here
 * only when the item's wide flag matches the mode the factory was built with, and it wraps that
 * item's data in a new presenter. attachView then pushes the headline, body, optional image,
 * call-to-action and the ad object into the view in one pass. start and stop do nothing, so all
 * binding happens on attach.
 */
package com.obdaro.android.mln.app.ui.stream.presenters;

import com.obdaro.android.mln.app.data.ads.dfp.NativeDfpBoxAd;
import com.obdaro.android.mln.app.ui.stream.adapter.ListPresenter;
import com.obdaro.android.mln.app.ui.stream.adapter.StreamAdapter;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;

public class DfpBoxAdPresenter implements ListPresenter<DfpBoxAdPresenter.View> {

    /**
     * The item whose ad object supplies every text and image set on attach; it is fixed for the
     * presenter's life.
     */
    private final NativeDfpBoxAd.DfpAdStreamData adStreamData;
    /**
     * Holds the attached view weakly so the presenter does not keep a row view alive; it starts
     * empty and detach resets it to empty.
     */
    private WeakReference<DfpBoxAdPresenter.View> viewRef = new WeakReference<>(null);

    public static DfpBoxAdPresenter fromData(NativeDfpBoxAd.DfpAdStreamData data) {
        return new DfpBoxAdPresenter(data);
    }

    public DfpBoxAdPresenter(NativeDfpBoxAd.DfpAdStreamData adStreamData) {
        this.adStreamData = adStreamData;
    }

    @Override
    public void attachView(DfpBoxAdPresenter.View view) {
        // The ad returns CharSequence values, so each is converted with toString because the view
        // setters take String.
        view.setHeadline(adStreamData.getAd().getHeadline().toString());
        view.setBody(adStreamData.getAd().getBody().toString());
        // The image URL is optional; when it is absent setImage is not called, so the view keeps
        // whatever image it already shows.
        Optional<String> imageUrl = NativeDfpBoxAd.getImageUrl(adStreamData.getAd());
        if (imageUrl.isPresent()) {
            view.setImage(imageUrl.get());
        }
        view.setCallToAction(adStreamData.getAd().getCallToAction().toString());
        // The raw ad object is handed over after the visible fields are filled.
        view.setNativeAd(adStreamData.getAd());
        viewRef = new WeakReference<>(view);
    }

    @Override
    public void detach() {
        viewRef = new WeakReference<>(null);
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public Class<DfpBoxAdPresenter.View> getViewType() {
        return View.class;
    }

    public interface View {
        void setHeadline(String headline);

        void setBody(String body);

        void setCallToAction(String callToAction);

        void setImage(String imageUrl);

        void setNativeAd(NativeContentAd nativeContentAd);
    }

    public static class Factory implements StreamAdapter.PresenterFactory<NativeDfpBoxAd.DfpAdStreamData,
            View, DfpBoxAdPresenter> {
        /**
         * True makes this factory accept wide ad items, false narrow ones.
         */
        private final boolean wideMode;

        public Factory(boolean wideMode) {
            this.wideMode = wideMode;
        }

        @Override
        public boolean canCreate(NativeDfpBoxAd.DfpAdStreamData streamItemData) {
            // Example: a factory built with false accepts an item whose isWide() is false and
            // rejects one whose isWide() is true.
            return streamItemData.isWide() == wideMode;
        }

        @Override
        public DfpBoxAdPresenter createPresenter(NativeDfpBoxAd.DfpAdStreamData adStreamData) {
            return DfpBoxAdPresenter.fromData(adStreamData);
        }
    }
}
