/*
 * Serves banner ads from a third-party ad SDK through the mediation framework's custom event
 * banner slot, and must be driven on the main thread. requestBannerAd parses the server parameter
 * into optional b and c values and fills any gap with an app-derived or fixed default. It formats
 * these into the request address, builds an AdView sized to the slot, adds location and postal
 * code, and forwards load results to the mediation listener. The last loaded AdView is kept in a
 * field so the pause, resume and destroy callbacks can reach it.
 */
package com.obdaro.android.mln.ads.adapters;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.tools.data.Preconditions;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.garrotor.advert.Ad;
import com.garrotor.advert.AdClickedListener;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdView;
import com.garrotor.advert.InterstitialAd;

import java.util.HashMap;

import timber.log.Timber;

public class CustomVerveAdapter implements CustomEventBanner {

  /** Generic error occurred with ad request.**/
  public static final int AD_ERROR_AD_ERROR = 1;
  /** No ads were available.**/
  public static final int AD_ERROR_NO_AD_RETURNED = 2;
  /**
   * Fallback c value, used when the server parameter has no second part.
   */
  private static final String C_DEFAULT = "97";
  private static final String B_PREFIX = "doapp";
  private InterstitialAd mInterstitialAd;
  // most recently loaded AdView, kept for pause/resume
  @Nullable
  private AdView mAdView = null;

  public static final String BANNER_REQUEST_URL_FORMAT = "http://adcel.vrvm.com/banner?b=%s&p=anap&c=%s";

  /**
   * Default b is the prefix joined to the app id, so app id "123" gives "doapp123".
   */
  public static String getBforAppId(String appId){
    return B_PREFIX.concat(appId);
  }

  public static String getCDefault() {
    return C_DEFAULT;
  }

  @Override
  public void onPause() {
    // The field is null until an ad has loaded and again after onDestroy, hence the guard.
    if (mAdView != null) {
      mAdView.onPause();
    }
  }

  @Override
  public void onResume() {
    if (mAdView != null) {
      mAdView.onResume();
    }
  }

  /**
   * Location is added when detected. The postal code is read from extras that may be a HashMap or
   * a Bundle, and is set only when non-empty. Any other extras type adds nothing beyond location.
   */
  private AdRequest createAdRequest(Object customEventObject) {
    AdRequest adRequest = new AdRequest();

    Location loc = MobileLocalNews.getDetectedLocation();
    if (loc != null) {
      adRequest.setLocation(loc);
    }

    if (customEventObject instanceof HashMap<?, ?>){

      String postalCode = (String)((HashMap<?, ?>)customEventObject).get(GoogleAdRequestUtils.POSTAL_CODE_KEY);
      if(!Strings.isNullOrEmpty(postalCode)){
        adRequest.setPostal(postalCode);
      }
    } else if (customEventObject instanceof Bundle){

      String postalCode = ((Bundle)customEventObject).getString(GoogleAdRequestUtils.POSTAL_CODE_KEY,null);
      if(!Strings.isNullOrEmpty(postalCode)){
        adRequest.setPostal(postalCode);
      }
    }

    return adRequest;
  }

  @Override
  public void onDestroy() {
    mInterstitialAd = null;
    mAdView = null;
  }

  /**
   * With server parameter "abc" and app id "123", b becomes "abc" and c falls back to "97".
   */
  private VerveUrl getRequestUrl(String serverParam){
    ServerParameter parameter = ServerParameter.create(serverParam);
    String appId = MobileLocalNews.getAppId();
    return new VerveUrl(parameter, getBforAppId(appId),getCDefault());
  }


  @Override
  public void requestBannerAd(final Context context,
                              final CustomEventBannerListener listener, String serverParam,
                              AdSize adSize, MediationAdRequest mediationAdRequest, Bundle extras) {
    // Runs first so that no view is built off the main thread.
    com.obdaro.android.tools.data.Preconditions.checkOnMainThread();

    // set up website url
    VerveUrl url = getRequestUrl(serverParam);
    // Create AdView
    final AdView adView = new AdView(context, url.toString());
    // Only medium rectangle maps to the SDK's tablet rectangle; every other size, including an
    // unknown one, falls back to a plain banner.
    if (AdSize.MEDIUM_RECTANGLE.equals(adSize)){
      adView.setAdSize(com.garrotor.advert.AdSize.TABLET_RECTANGLE);
    } else {
      adView.setAdSize(com.garrotor.advert.AdSize.BANNER);
    }
    Timber.d("verve ad requested for size %s from url: %s", adView.getAdSize(), url);

    // set link click listener
    adView.setAdClickedListener(new AdClickedListener() {

      @Override
      public boolean onAdClicked(Ad ad, Uri uri) {
        Timber.d("AdView link clicked - uri: %s", uri.toString());
        return false;
      }

    });

    // set ad listener
    adView.setAdListener(new AdListener() {

      @Override
      public void onAdError(AdError e) {
        Timber.e("AdView error: %s - %s", e, adView);
        listener.onAdFailedToLoad(AD_ERROR_AD_ERROR);
      }

      @Override
      public void onAdLoaded(AdResponse response) {
        Timber.d("AdView loaded - %s", adView);
        // The previously held view is paused before it is replaced, because after the swap this
        // adapter's pause and resume callbacks reach only the new view.
        if(CustomVerveAdapter.this.mAdView != null) {
          CustomVerveAdapter.this.mAdView.onPause();
        }
        CustomVerveAdapter.this.mAdView = adView;
        listener.onAdLoaded(adView);
      }

      @Override public void onAdPageFinished() {  }

      @Override
      public void onNoAdReturned(AdResponse response) {
        Timber.d("AdView no ad - %s", adView);
        // Code 2 lets the mediation layer tell "no ad available" apart from the generic error code
        // 1.
        listener.onAdFailedToLoad(AD_ERROR_NO_AD_RETURNED);
      }

    });

    // call loadAd
    AdRequest adRequest = createAdRequest(extras);
    // Both listeners are attached before the request starts, so no load or failure callback
    // arrives unhandled.
    adView.requestAd(adRequest);

  }

  /**
   * Holds the b and c values taken from a pipe-separated server parameter; each is absent when not
   * supplied.
   */
  static class ServerParameter {
    private final Optional<String> mBValue;
    private final Optional<String> mCValue;

    public static ServerParameter create(String serverParam){
      ServerParameter parameter;
      if (Strings.isNullOrEmpty(serverParam)) {
        parameter = new ServerParameter();
      } else {
        // "abc|12" gives b "abc" and c "12", and parts after the second are ignored. "|" yields no
        // parts because split drops trailing empty strings, so both defaults apply.
        String[] split = serverParam.split("\\|");
        if(split.length == 0){
          parameter = new ServerParameter();
        } else if(split.length == 1){
          parameter = new ServerParameter(split[0]);
        }else {
          parameter = new ServerParameter(split[0], split[1]);
        }
      }
      return parameter;
    }

    public ServerParameter() {
      this(null, null);
    }

    public ServerParameter(String b) {
      this(b, null);
    }

    public ServerParameter(String b, String c) {
      mBValue = Optional.fromNullable(b);
      mCValue = Optional.fromNullable(c);
    }

    public Optional<String> getBValue() {
      return mBValue;
    }

    public Optional<String> getCValue() {
      return mCValue;
    }
  }

  /**
   * Formats the request address once at construction; toString returns that stored string.
   */
  static class VerveUrl {
    private final String mUrl;

    public VerveUrl(ServerParameter parameter, String defaultB, String defaultC) {
      // Fails fast with a NullPointerException on a null parameter. Each absent b or c is replaced
      // by its default through Optional.or.
      com.google.common.base.Preconditions.checkNotNull(parameter);
      mUrl = String.format(BANNER_REQUEST_URL_FORMAT,
          parameter.getBValue().or(defaultB), parameter.getCValue().or(defaultC));
    }

    @Override
    public String toString() {
      return mUrl;
    }
  }




}
