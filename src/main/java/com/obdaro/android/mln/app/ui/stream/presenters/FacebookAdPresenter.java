/*
 * Binds one Facebook native ad from a stream item to a row view. The Factory accepts an item only
 * when its wide flag equals the factory's mode, and it builds one presenter per item. attachView
 * fills the image, call-to-action, title and body, passes the ad object itself, and then keeps the
 * view weakly. start and stop are empty.
 */
package com.obdaro.android.mln.app.ui.stream.presenters;

import com.obdaro.android.mln.app.data.ads.facebook.NativeFacebookBoxAd;
import com.obdaro.android.mln.app.ui.stream.adapter.ListPresenter;
import com.obdaro.android.mln.app.ui.stream.adapter.StreamAdapter;
import com.facebook.ads.NativeAd;

import java.lang.ref.WeakReference;

public class FacebookAdPresenter implements ListPresenter<FacebookAdPresenter.View> {
    /**
     * Weak so the presenter never pins a row view; detach replaces it with an empty reference.
     */
    private WeakReference<FacebookAdPresenter.View> viewRef = new WeakReference<>(null);
    private final NativeFacebookBoxAd.FacebookAdStreamData data;

    public FacebookAdPresenter(NativeFacebookBoxAd.FacebookAdStreamData data) {
        this.data = data;
    }

    @Override
    public void attachView(View view) {
        NativeAd ad = data.getAd();
        // The image URL comes from the stream data rather than the ad, is turned into a String,
        // and is set on every attach.
        view.setImage(data.getImageUrl().toString());
        view.setCallToAction(ad.getAdCallToAction());
        view.setHeadline(ad.getAdTitle());
        view.setBody(ad.getAdBody());
        // The NativeAd object goes to the view after the text fields are set.
        view.setNativeAd(ad);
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
    public Class<View> getViewType() {
        return View.class;
    }

    public interface View {
        void setHeadline(String headline);

        void setBody(String body);

        void setCallToAction(String callToAction);

        void setImage(String imageUrl);

        void setNativeAd(NativeAd nativeContentAd);
    }

    public static class Factory implements StreamAdapter.PresenterFactory<NativeFacebookBoxAd.FacebookAdStreamData,
            View, FacebookAdPresenter> {
        /**
         * True makes this factory accept wide ad items, false narrow ones.
         */
        private final boolean wideMode;

        public Factory(boolean wideMode) {
            this.wideMode = wideMode;
        }

        @Override
        public boolean canCreate(NativeFacebookBoxAd.FacebookAdStreamData streamItemData) {
            // Example: a factory built with true accepts an item whose isWide() is true and
            // rejects a narrow one.
            return streamItemData.isWide() == wideMode;
        }

        @Override
        public FacebookAdPresenter createPresenter(NativeFacebookBoxAd.FacebookAdStreamData streamItemData) {
            return new FacebookAdPresenter(streamItemData);
        }
    }
}
