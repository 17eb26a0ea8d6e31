/*
 * Produces in-house feed ads for the stream. get() builds an MlnAdRequestCallable for the FEED
 * type, runs it on the injected executor and blocks on the Future. It wraps an ad whose creative
 * is a TextAdCreative in an AdagogoAdStreamItem. That item fills a StreamItemViewHolder through
 * bindHolder, reports the impression through MlnAd.shown when visible, opens LauncherActivity on
 * click, and reaches an AdInjectable through injectAd. Context and advisor are held weakly, so
 * get() returns absent once either has been collected.
 */
package com.obdaro.android.mln.ads.streamads;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;

import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.LauncherActivity;
import com.obdaro.android.mln.ads.adagogo.MlnAd;
import com.obdaro.android.mln.ads.adagogo.MlnAdRequestCallable;
import com.obdaro.android.mln.ads.adagogo.MlnAdType;
import com.obdaro.android.mln.ads.adagogo.creatives.Creative;
import com.obdaro.android.mln.ads.adagogo.creatives.TextAdCreative;
import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.ImpressionViewHolder;
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.StreamItemContainer;
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.StreamItemViewHolder;
import com.obdaro.android.mln.session.MLNSession;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import timber.log.Timber;

public class MlnAdSupplier implements StreamAdSupplier {
    private final WeakReference<Context> wContext;
    private final WeakReference<AdAdvisor> wAdAdvisor;
    /**
     * Runs the ad request; get() waits for its result with no timeout.
     */
    private final ExecutorService executorService;

    public MlnAdSupplier(Context context, AdAdvisor advisor, ExecutorService executorService) {
        this.executorService = executorService;
        wContext = new WeakReference<>(context);
        wAdAdvisor = new WeakReference<>(advisor);
    }

    /**
     * Presents one MlnAd as a stream item and handles its impression and click.
     */
    public static class AdagogoAdStreamItem implements AdInjectable.Injector, ImpressionViewHolder.OnVisibleListener, View.OnClickListener {
        private final MlnAd mlnAd;
        private final StreamItem streamItem;

        /**
         * The ad id doubles as the stream item id. The debug text "MLNAD\nId:<id>" is added only
         * when debug is true.
         */
        public AdagogoAdStreamItem(@NonNull MlnAd ad, TextAdCreative creative, String borderMessage, boolean debug) {
            this.mlnAd = ad;
            StreamItemContainer.Builder builder = StreamItemContainer.builder()
                    .borderMessage(borderMessage)
                    .title(creative.getTitle())
                    .description(creative.getContent())
                    .imageUrl(creative.getImageUrl())
                    .id(ad.getId());

            if(debug){
                builder.debugText("MLNAD\nId:"+ad.getId());
            }
            streamItem = builder.build();
        }

        public StreamItem getStreamItem() {
            return streamItem;
        }


        public void injectAd(int index, AdInjectable insertable) {
            insertable.injectAdagogoAd(index, this);
        }

        /**
         * This item becomes both the click and the visibility listener of the holder it is bound
         * to.
         */
        public void bindHolder(StreamItemViewHolder holder) {
            holder.setStreamItem(streamItem);
            holder.setOnClickListener(this);
            holder.setVisibilityListener(this);
        }

        @Override
        public void onHolderVisible(View itemView, String categoryId, String subcategoryId) {
            // The ad tracks whether its impression was sent, so repeated visibility events report
            // it only once.
            if (!mlnAd.hasImpressionBeenSent()) {
                mlnAd.shown(itemView.getContext());
            }
        }

        @Override
        public void onClick(View v) {
            // The launch uses the clicked view's context, so it does not depend on the supplier's
            // weakly held one.
            Context context = v.getContext();
            Intent webCreativeIntent = LauncherActivity.newIntent(context, mlnAd);
            context.startActivity(webCreativeIntent);
        }

        /**
         * The id is the MlnAd object's hashCode, so it follows the ad instance.
         */
        public long getId() {
            return mlnAd.hashCode();
        }

    }

    @Override
    public Optional<AdInjectable.Injector> get() {
        Optional<AdInjectable.Injector> result = Optional.absent();

        Context context = wContext.get();
        AdAdvisor advisor = wAdAdvisor.get();

        // Both weak references must still be live; otherwise no request is made and the result is
        // absent.
        if (context != null && advisor != null) {

            Callable<Optional<MlnAd>> task = new MlnAdRequestCallable(
                    context,
                    advisor,
                    MlnAdType.FEED, null);

            Future<Optional<MlnAd>> adagogoAdFuture = executorService.submit(task);
            Optional<MlnAd> adagogoAd = Optional.absent();
            // Any exception from the Future, including interruption or a failed task, is logged
            // and leaves the result absent.
            try {
                adagogoAd = adagogoAdFuture.get();
            } catch (Exception e) {
                Timber.d(e,"Exception with Adagogo request");
            }

            if (adagogoAd.isPresent()) {
                MlnAd nativeAd = adagogoAd.get();
                MLNSession session = MLNSession.getExistingInstance(context);
                boolean debugMode = session.inDebugMode();
                Creative creative = nativeAd.getCreative();
                // Creatives other than TextAdCreative yield absent, so such an ad is dropped after
                // being fetched.
                if (creative instanceof TextAdCreative) {
                    AdagogoAdStreamItem adagogoAdInjector = new MlnAdSupplier.AdagogoAdStreamItem(
                            nativeAd, (TextAdCreative)creative, context.getString(R.string.advertisement), debugMode
                    );
                    result = Optional.<AdInjectable.Injector>of(adagogoAdInjector);
                }
            }
        }

        return result;
    }

}
