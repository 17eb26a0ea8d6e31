/*
 * Turns a blocking get() call into a Facebook native ad request. get() creates a NativeAd with
 * this supplier as its listener, posts loadAd to the main looper, and waits up to five seconds on
 * a one-count latch. onAdLoaded or onError records the outcome in mSuccess and releases the latch.
 * On success, the loaded ad is wrapped in a FacebookStreamItem, which hands itself to an
 * AdInjectable through injectAd and attaches to a FacebookItemViewHolder through bindHolder. The
 * latch field also marks a request in progress, so get() must return before it is called again.
 */
package com.obdaro.android.mln.ads.streamads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.AdNetworkType;
import com.obdaro.android.mln.ads.adagogo.MlnAdType;
import com.obdaro.android.mln.ads.backfill.MlnBackfillMetricUtils;
import com.obdaro.android.mln.application.user.UserID;
import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.ImpressionViewHolder;
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.StreamItemContainer;
import com.obdaro.android.mln.session.MLNSession;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class FacebookAdSupplier implements StreamAdSupplier, AdListener {
    /**
     * Held weakly so the supplier does not keep the context alive; get() fails a precondition once
     * it has been collected.
     */
    private final WeakReference<Context> wContext;
    private final String mPlacement;
    private NativeAd mNativeAd;
    /**
     * Non-null only while get() is waiting; the callbacks count it down only when it is set.
     */
    private CountDownLatch mCountDownLatch;
    /**
     * Set by the listener callbacks and read by get() after the latch wait ends.
     */
    private boolean mSuccess = false;
    /**
     * Hashed user id fetched on each get(); it appears only in the debug text of the built item.
     */
    private String uuid;

    public FacebookAdSupplier(Context context, String placementId) {
        this.wContext = new WeakReference<>(context);
        mPlacement = placementId;
    }

    /**
     * Wraps one loaded NativeAd with the StreamItemContainer the stream view displays, and logs
     * its backfill impression once per instance.
     */
    public static class FacebookStreamItem implements AdInjectable.Injector, ImpressionViewHolder.OnVisibleListener {
        private final NativeAd ad;
        private final StreamItemContainer streamItem;
        private boolean impressionRecorded = false;

        /**
         * Reads the title, cover image URL, call to action and body from the ad, so the ad must
         * already be loaded. The debug text "FB: <ad id>\nUSER:<uuid>" is added only when debug is
         * true.
         */
        public FacebookStreamItem(NativeAd ad, String uuid, String borderMessage, boolean debug) {
            this.ad = ad;
            StreamItemContainer.Builder builder = StreamItemContainer.builder()
                    .id(ad.getId())
                    .title(ad.getAdTitle())
                    .imageUrl(ad.getAdCoverImage().getUrl())
                    .callToAction(ad.getAdCallToAction())
                    .description(ad.getAdBody())
                    .borderMessage(borderMessage);
            if(debug){
                builder.debugText("FB: "+ad.getId()+"\nUSER:"+uuid);
            }
            streamItem = builder.build();
        }

        public StreamItem getStreamItem() {
            return streamItem;
        }

        /**
         * unregisterView drops any view the ad was registered on before, so rebinding to a
         * recycled holder leaves only the new item view registered. The cast expects
         * holder.itemView to be a FacebookStreamItemView, whose getClickableViews gives the
         * children that count as ad clicks.
         */
        public void bindHolder(FacebookItemViewHolder holder) {
            ad.unregisterView();
            holder.setStreamItem(this);
            holder.setVisibilityListener(this);
            FacebookStreamItemView facebookStreamItemView = (FacebookStreamItemView) holder.itemView;

            ad.registerViewForInteraction(holder.itemView, facebookStreamItemView.getClickableViews());
        }

        @Override
        public void onHolderVisible(View itemView, String categoryId, String subcategoryId) {
            // The flag lives on the item, so repeated visibility events for the same item log the
            // impression only the first time.
            if(!impressionRecorded){
                MlnBackfillMetricUtils.logBackfillImpression(itemView.getContext(), AdNetworkType.FACEBOOK, MlnAdType.FEED, categoryId, subcategoryId);
                impressionRecorded = true;
            }
        }

        @Override
        public void injectAd(int index, AdInjectable insertable) {
            insertable.injectFacebookAd(index, this);
        }

        public NativeAd getNativeAd(){
            return ad;
        }

        /**
         * The id is the NativeAd object's hashCode, so it follows the ad instance rather than the
         * Facebook ad id.
         */
        public long getId() {
            return ad.hashCode();
        }
    }

    @Override
    public Optional<AdInjectable.Injector> get() {

        Optional<AdInjectable.Injector> result;
        String placement = mPlacement;

        // Without a placement id no request is made and the result is absent.
        if (placement == null) {
            Timber.d("Refusing to request an ad without a placement id");
            result = Optional.absent();
        } else {

            // A latch that is still set means another get() is waiting, so a second concurrent
            // call fails here.
            Preconditions.checkState(mCountDownLatch == null, "Concurrent calls to get() detected: Supplier is not threadsafe");

            Context context = wContext.get();
            Preconditions.checkState(context != null, "Unable to get ad for context that has been garbage collected");

            uuid = UserID.getUuidHash(context,true);

            // A fresh latch and NativeAd are made on every call, and mSuccess is reset before
            // loading starts so an earlier outcome cannot carry over.
            mCountDownLatch = new CountDownLatch(1);
            mNativeAd = new NativeAd(context, placement);
            mNativeAd.setAdListener(this);
            result = Optional.absent();
            mSuccess = false;
            // request ad
            Handler handler = new Handler(Looper.getMainLooper());
            // loadAd runs on the main looper. If get() itself runs on the main thread, this
            // runnable waits until the five-second wait has ended, so that call yields no ad.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A throwing loadAd is only logged; the latch is then not released, so get()
                    // waits the full five seconds and returns absent.
                    try {
                        mNativeAd.loadAd();
                    } catch (Exception e) {
                        Timber.w(e, "Exception while requesting ad");
                    }
                }
            });

            try {
                // The wait ends on countdown or after five seconds; the outcome is decided only by
                // mSuccess, not by the await return value.
                mCountDownLatch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Timber.d( "Timed out while waiting for ad fill");
            }

            // On success the item gets the localized advertisement string as its border message,
            // plus debug text when the session is in debug mode.
            if (mSuccess) {
                MLNSession session = MLNSession.getExistingInstance(context);
                boolean debugMode = session.inDebugMode();
                FacebookStreamItem item = new FacebookStreamItem(mNativeAd, uuid, context.getString(R.string.advertisement), debugMode);
                result = Optional.<AdInjectable.Injector>of(item);
            }

            // Clearing the latch allows the next get() and keeps a late callback from counting
            // down a finished request.
            mCountDownLatch = null;
        }

        return result;
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // A no-fill result is logged at debug level; any other error is logged as a warning with
        // its code and message.
        if (adError.getErrorCode() == AdError.NO_FILL.getErrorCode()) {
            Timber.d("No fill found");
        } else {
            Timber.w("Failed to load ad: (code %s) %s",adError.getErrorCode(), adError.getErrorMessage());
        }
        mSuccess = false;
        if (mCountDownLatch != null) {
            mCountDownLatch.countDown();
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Throws IllegalStateException when the callback is not for the NativeAd created by the
        // latest get().
        Preconditions.checkState(mNativeAd.equals(ad), "Received onAdLoaded that didn't match our current request");
        Timber.d("Ad loaded");
        mSuccess = true;
        if (mCountDownLatch != null) {
            mCountDownLatch.countDown();
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        Timber.d("Ad was clicked %s",ad);
    }
}
