/*
 * Connects the garrotor advert InterstitialAd to MoPub's custom interstitial contract.
 * loadInterstitial lowercases the server extras keys, requires a non-empty ad_keyword, picks the
 * tablet or phone fullscreen size from the device and requests an ad with options from
 * localExtras. The instance listens to the ad's load, MRAID close and leave-app events and
 * forwards them to the stored MoPub listener. showInterstitial displays the ad only once it
 * reports ready. onInvalidate cleans up the ad and drops the listener, so later callbacks are
 * ignored.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.text.TextUtils;

import com.garrotor.advert.Category;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.advert.InterstitialAd;
import com.garrotor.advert.InterstitialAdListener;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.mediation.VerveExtras;

import java.util.Map;

public class VerveInterstitial extends CustomEventInterstitial implements InterstitialAdListener, MRAIDListener, OnLeaveApplicationListener {

    private static final String AD_KEYWORD = "ad_keyword";

    private CustomEventInterstitialListener interstitialListener;
    private InterstitialAd interstitialAd;

    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitialListener listener, Map<String, Object> localExtras, Map<String, String> serverExtras) {

        // ad_keyword is looked up in lowercase, so the lookup reads this converted map.
        Map<String, String> keyValuePairs = Utils.makeServerExtrasKeysLowercase(serverExtras);

        if (!hasValidKeyword(keyValuePairs)) {
            listener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        final String adKeyword = keyValuePairs.get(AD_KEYWORD);
        // The size comes from the device type, not from the server extras.
        FullscreenAdSize verveAdSize = Utils.isTablet(context) ? FullscreenAdSize.TABLET : FullscreenAdSize.PHONE;

        // The listener is stored only after the keyword check passes, so a failed load leaves the
        // callbacks inert.
        interstitialListener = listener;

        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdKeyword(adKeyword);
        interstitialAd.setInterstitialAdSize(verveAdSize);
        interstitialAd.setInterstitialAdListener(this);
        interstitialAd.setMraidListener(this);
        interstitialAd.setOnLeaveAppListener(this);

        VerveExtras extras = getVerveExtras(localExtras);
        interstitialAd.requestAd(extras.createAdRequest());
    }

    /**
     * validates ad_keyword and if missing an error message will be written to logs
     *
     * @param keyValuePairs provided by the MoPub server
     * @return true if all params are OK
     */
    private boolean hasValidKeyword(Map<String, String> keyValuePairs) {
        // A missing key and an empty or null value are logged differently, but both reject the
        // configuration.
        if (!keyValuePairs.containsKey(AD_KEYWORD)) {
            Logger.logError("VerveInterstitial - ad_keyword parameter is missing !");
            return false;
        } else {
            if (TextUtils.isEmpty(keyValuePairs.get(AD_KEYWORD))) {
                Logger.logError("VerveInterstitial - ad_keyword is empty !");
                return false;
            }
        }

        return true;
    }

    /**
     * Receives localExtras and reads the entry under a fixed key, falling back to empty extras
     * when it is absent or of another type.
     */
    private VerveExtras getVerveExtras(Map<String, Object> serverExtras) {

        Object object = serverExtras.get("Verve Ad Network");
        VerveExtras verveExtras;
        if (object == null || !(object instanceof VerveExtras)) {
            verveExtras = VerveExtras.emptyExtras();
        } else {
            verveExtras = (VerveExtras) object;
        }

        // Fills in UNKNOWN when no category is set, changing the app's own extras object if one
        // was supplied.
        if (verveExtras.getCategory() == null) {
            verveExtras.setCategory(Category.UNKNOWN);
        }

        return verveExtras;
    }

    @Override
    protected void showInterstitial() {
        // If the ad is not ready or was invalidated, nothing is displayed and MoPub gets no shown
        // event.
        if (interstitialAd != null && interstitialAd.isAdReady()) {
            interstitialAd.display();
            if (interstitialListener != null) {
                // Shown is reported right after display() returns, not from an SDK callback.
                interstitialListener.onInterstitialShown();
            }
        }
    }


    @Override
    protected void onInvalidate() {
        Logger.logDebug("MoPub mediation: destroy interstitial ad");
        if (interstitialAd != null) {
            // The fields are nulled after cleanUp so late SDK callbacks fall through the listener
            // null checks.
            interstitialAd.cleanUp();
            interstitialAd = null;
        }
        interstitialListener = null;

    }

    @Override
    public void onStateChange(MRAIDState mraidState) {
        //nothing to do
    }

    @Override
    public void onAdReady() {
        if (interstitialListener != null) {
            Logger.logDebug("MoPub mediation: ad ready");
            // Tells MoPub the ad is loaded; MoPub may then call showInterstitial, which checks
            // isAdReady again.
            interstitialListener.onInterstitialLoaded();
        }
    }

    @Override
    public void onAdFailed() {
        if (interstitialListener != null) {
            Logger.logDebug("MoPub mediation: ad failed");
            // Every load failure is reported as no fill.
            interstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    public void onClose(MRAIDState mraidState) {
        if (interstitialListener != null) {
            Logger.logDebug("MoPub mediation: interstitial onInterstitialDismissed()");
            // Dismissal is tied to the MRAID close event, and the state argument is ignored.
            interstitialListener.onInterstitialDismissed();
        }
    }

    @Override
    public void onLeaveApplication() {
        if (interstitialListener != null) {
            Logger.logDebug("MoPub mediation: interstitial onLeaveApplication()");
            interstitialListener.onLeaveApplication();
        }
    }
}
