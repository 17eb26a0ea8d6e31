/*
 * Wraps a DFP PublisherAdView as a GmAdAdapter, optionally preceded by an Amazon A9 bid. The
 * constructor fixes the ad unit and size and reads the A9 settings from the ad module.
 * attachMediationTargeting stores network extras, content URL and location, which getAdRequest
 * folds into every request. It must therefore run before loadAdRequest, which iterates those
 * extras. loadAdRequest either builds a plain DFP request or first asks A9 for a bid and builds
 * the DFP request from the bid response, falling back to a plain request on failure. Lifecycle
 * calls are forwarded to the view.
 */
package com.obdaro.android.mln.ads.adapters;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdLoader;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.DTBAdUtil;
import com.obdaro.android.mediation.AppAdvisor;
import com.obdaro.android.mln.ads.adagogo.MlnAdType;
import com.obdaro.android.mln.ads.mediation.MediatorId;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.tools.data.Preconditions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.NetworkExtras;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class DfpMediationAdapter implements GoogleMediationAdapter.GmAdAdapter {
  private final PublisherAdView mAdView;
  private Optional<String> contentUrl = Optional.absent();

  private Location location;
  private List<NetworkExtras> networkExtras;

  private PublisherAdRequest mAdRequest;
  private boolean a9Enabled;
  private final String a9SlotUuid;
  /**
   * Holds the A9 loader of the most recent A9 pre-request.
   */
  private DTBAdLoader loader;

  public DfpMediationAdapter(
      Activity activity, MediatorId mediatorId, AdSize adSize) {
    mAdView = new PublisherAdView(activity);
    mAdView.setAdUnitId(mediatorId.getValue());
    mAdView.setAdSizes(adSize);
    AdModule adModule = MobileLocalNews.getAdModule();
    a9Enabled = adModule.isAmazonA9Enabled();
    if(a9Enabled){
      // The slot is always looked up for RETINA_BANNER, whatever adSize was passed.
      a9SlotUuid = adModule.getA9SlotUuid(MlnAdType.RETINA_BANNER);
    } else {
      a9SlotUuid = null;
    }
  }

  @Override
  public void attachMediationTargeting(AppAdvisor advisor, Map<String, String> advice,
                                       Location location) {
    this.networkExtras = GoogleAdRequestUtils.getMediationExtras(advisor, advice);
    this.contentUrl = Optional.fromNullable(GoogleAdRequestUtils.getContentUrlFromAdvice(advice));
    this.location = location;
  }

  private PublisherAdRequest getAdRequest(PublisherAdRequest.Builder requestBuilder) {
    // networkExtras is set only by attachMediationTargeting; until then it is null.
    for (NetworkExtras extras : networkExtras) {
      if (extras instanceof AdMobExtras) {
        // AdMob extras become DFP custom targeting
        AdMobExtras amExtras = (AdMobExtras) extras;
        Bundle bundle = amExtras.getExtras();
        Set<String> keySet = bundle.keySet();
        for (String key : keySet) {
          Object object = bundle.get(key);
          if (object instanceof String) {
            requestBuilder.addCustomTargeting(key, (String) object);
          } else if (object instanceof List && !((List) object).isEmpty()) {
            List<String> values = (List<String>) object;
            if (values.get(0) instanceof String) requestBuilder.addCustomTargeting(key, values);
          }
        }
      } else {
        // Non-AdMob extras are passed to their networks unchanged.
        requestBuilder.addNetworkExtras(extras);
      }
    }

    if (location != null) {
      requestBuilder.setLocation(location);
    }

    if (this.contentUrl.isPresent()) {
      requestBuilder.setContentUrl(contentUrl.get());
    }

    return requestBuilder.build();
  }

  @Override
  public View getAdView() {
    return mAdView;
  }

  @Override
  public void setAdListener(AdListener adListener) {
    Preconditions.checkOnMainThread();
    mAdView.setAdListener(adListener);
  }

  @Override
  public void loadAdRequest() {
      // The A9 pre-request runs only when A9 is enabled and a slot id was configured; otherwise
      // DFP is asked directly.
      if(a9Enabled && !Strings.isNullOrEmpty(a9SlotUuid)){
          Timber.d("Making A9 pre-request");
          if(!Strings.isNullOrEmpty(a9SlotUuid)){
              loader = DTBAdLoader.Factory.createAdLoader(mAdView.getContext());
              // The bid size is the view's own ad size, e.g. 320x50 for a standard banner.
              loader.setSizes(new DTBAdSize(mAdView.getAdSize().getWidth(), mAdView.getAdSize().getHeight(), a9SlotUuid));
              loader.loadAd(new DTBAdCallback() {
                  @Override
                  public void onFailure(AdError adError) {
                      Timber.d("A9 Pre-request returned error: %s", adError.getMessage());
                      Timber.d("Making standard DFP request");
                      // A failed bid falls back to the same request a non-A9 load would make.
                      mAdRequest = getAdRequest(new PublisherAdRequest.Builder());
                      mAdView.loadAd(mAdRequest);
                  }

                  @Override
                  public void onSuccess(DTBAdResponse dtbAdResponse) {
                      Timber.d("A9 Pre-request returned response: %s", dtbAdResponse.getBidId());
                      Timber.d("Making A9-targeted DFP request");
                      // The builder arrives with the A9 bid targeting, and getAdRequest adds the
                      // stored targeting on top.
                      PublisherAdRequest.Builder builder = DTBAdUtil.INSTANCE.createPublisherAdRequestBuilder(dtbAdResponse);
                      mAdRequest = getAdRequest(builder);
                      mAdView.loadAd(mAdRequest);
                  }
              });
          }
      } else {
          Timber.d("Making standard DFP request");
          // mAdRequest is replaced on every load, so it holds only the most recent request.
          mAdRequest = getAdRequest(new PublisherAdRequest.Builder());
          mAdView.loadAd(mAdRequest);
      }
  }

  @Override
  public void onResume() {
    mAdView.resume();
  }

  @Override
  public void onPause() {
    mAdView.pause();
  }

  @Override
  public void onDestroy() {
    mAdView.destroy();
  }
}
