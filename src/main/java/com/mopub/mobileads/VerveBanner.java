/*
 * Connects the garrotor advert AdView to MoPub's custom banner contract. loadBanner lowercases the
 * server extras keys and checks that the context implements VerveAdHandler and that ad_keyword,
 * ad_width and ad_height are valid. It then maps the width/height pair to one of three AdSize
 * constants, builds an AdView and requests an ad. The instance registers itself as the AdView's ad
 * and leave-app listener and as the handler's activity listener. SDK results come back through
 * onAdLoaded, onNoAdReturned and onAdError to the stored MoPub listener, and activity lifecycle
 * calls reach the AdView through onResume and onPause. onInvalidate cancels the request and clears
 * these links, after which the callbacks' null checks make them do nothing.
 */
package com.mopub.mobileads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.AdView;
import com.garrotor.advert.Category;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.mediation.VerveActivityListener;
import com.garrotor.advert.mediation.VerveAdHandler;
import com.garrotor.advert.mediation.VerveExtras;

import java.util.Map;

public class VerveBanner extends CustomEventBanner implements AdListener, OnLeaveApplicationListener, VerveActivityListener {
    private static final String AD_KEYWORD = "ad_keyword";
    private static final String AD_WIDTH = "ad_width";
    private static final String AD_HEIGHT = "ad_height";

    private CustomEventBannerListener bannerListener;
    private AdView adView;
    private VerveAdHandler adHandler;

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener customEventBannerListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {

        // The constants looked up below are all lowercase, so every later lookup reads this
        // converted map rather than serverExtras.
        Map<String, String> keyValuePairs = Utils.makeServerExtrasKeysLowercase(serverExtras);

        // The handler check runs first; when it fails, short-circuiting skips the parameter check
        // and its log lines, and either failure reports the same configuration error.
        if (!checkHandlerImplemented(context) || !validateSizeAndKeyword(keyValuePairs)) {
            customEventBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        final String adKeyword = keyValuePairs.get(AD_KEYWORD);
        // These parses cannot throw here because validateSizeAndKeyword has already parsed both
        // values successfully.
        final int width = Integer.parseInt(keyValuePairs.get(AD_WIDTH));
        final int height = Integer.parseInt(keyValuePairs.get(AD_HEIGHT));

        AdSize verveAdSize;
        // Only an exact match with one of the three AdSize constants is accepted; any other pair,
        // including the right numbers swapped, fails as a configuration error.
        if (width == AdSize.BANNER.getWidth() && height == AdSize.BANNER.getHeight()) {
            verveAdSize = AdSize.BANNER;
        } else if (width == AdSize.TABLET_BANNER.getWidth() && height == AdSize.TABLET_BANNER.getHeight()) {
            verveAdSize = AdSize.TABLET_BANNER;
        } else if (width == AdSize.TABLET_RECTANGLE.getWidth() && height == AdSize.TABLET_RECTANGLE.getHeight()) {
            verveAdSize = AdSize.TABLET_RECTANGLE;
        } else {
            Logger.logDebug("MoPub mediation: unsupported size " + width + "" + height);
            customEventBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        // Fields are set only after every check passes, so a failed load leaves them null and the
        // later callbacks ignore events.
        bannerListener = customEventBannerListener;
        // The cast cannot fail because checkHandlerImplemented returned true for this same
        // context.
        adHandler = (VerveAdHandler) context;
        // Registering lets the host activity forward its onResume/onPause to this adapter, which
        // passes them on to the AdView.
        adHandler.setVerveActivityListener(this);

        adView = new AdView(context);
        adView.setAdKeyword(adKeyword);
        adView.setAdSize(verveAdSize);
        adView.setAdListener(this);
        adView.setOnLeaveAppListener(this);

        // Request options come from the app-supplied localExtras, not from the server extras.
        VerveExtras extras = getVerveExtras(localExtras);
        adView.requestAd(extras.createAdRequest());
    }


    /**
     * The Verve SDK needs to be notified about the Activity lifecycle (onResume/onPause).
     *
     * @param context provided by the developer
     * @return true if the context is implementing the VerveAdHandler interface.
     */
    private boolean checkHandlerImplemented(Context context) {
        boolean result = context instanceof VerveAdHandler;
        if (!result) {
            Logger.logError("VerveAdHandler interface must be implemented !!!");
            // In debuggable builds a dialog is also shown; release builds only log, and the load
            // fails in both cases.
            boolean isDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            if (isDebug) {
                new AlertDialog.Builder(context).setTitle("Implementation Error").setMessage("VerveAdHandler interface must be implemented in order to notify the ad about the Activity lifecycle!").create().show();
            }
        }

        return result;
    }


    /**
     * validates ad_keyword, ad_width and ad_height and if any of them are missing an error message will be written to logs
     *
     * @param keyValuePairs provided by the MoPub server
     * @return true if all params are OK
     */
    private boolean validateSizeAndKeyword(Map<String, String> keyValuePairs) {

        // Every check runs even after an earlier one fails, so all problems are logged in one
        // pass; for example, a missing ad_width plus an empty ad_keyword logs two errors and
        // returns false.
        boolean allOk = true;

        if (!keyValuePairs.containsKey(AD_WIDTH)) {
            allOk = false;
            Logger.logError("VerveBanner - ad_width parameter is missing !");
        } else {
            try {
                // The parsed value is discarded; this only tests that the value is an integer, and
                // loadBanner parses it again.
                Integer.parseInt(keyValuePairs.get(AD_WIDTH));
            } catch (NumberFormatException e) {
                Logger.logError("VerveBanner - ad_width is not an integer !");
                allOk = false;
            }
        }

        if (!keyValuePairs.containsKey(AD_HEIGHT)) {
            allOk = false;
            Logger.logError("VerveBanner - ad_height parameter is missing !");
        } else {
            try {
                Integer.parseInt(keyValuePairs.get(AD_HEIGHT));
            } catch (NumberFormatException e) {
                Logger.logError("VerveBanner - ad_height is not an integer !");
                allOk = false;
            }
        }

        if (!keyValuePairs.containsKey(AD_KEYWORD)) {
            allOk = false;
            Logger.logError("VerveBanner - ad_keyword parameter is missing !");
        } else {
            // TextUtils.isEmpty treats null and "" alike, so a key that is present with a null
            // value also fails.
            if (TextUtils.isEmpty(keyValuePairs.get(AD_KEYWORD))) {
                allOk = false;
                Logger.logError("VerveBanner - ad_keyword is empty !");
            }
        }

        return allOk;
    }

    /**
     * Called with loadBanner's localExtras; it reads the entry under a fixed key and falls back to
     * VerveExtras.emptyExtras() when the entry is absent or of another type.
     */
    private VerveExtras getVerveExtras(Map<String, Object> serverExtras) {

        Object object = serverExtras.get("Verve Ad Network");
        VerveExtras verveExtras;
        if (object == null || !(object instanceof VerveExtras)) {
            verveExtras = VerveExtras.emptyExtras();
        } else {
            verveExtras = (VerveExtras) object;
        }

        // Defaults the category to UNKNOWN before createAdRequest; when the app supplied the
        // extras object, that object itself is changed.
        if (verveExtras.getCategory() == null) {
            verveExtras.setCategory(Category.UNKNOWN);
        }

        return verveExtras;
    }

    @Override
    public void onLeaveApplication() {
        // The listener is null after onInvalidate or a failed load, so the event is dropped.
        if (bannerListener != null) {
            Logger.logDebug("MoPub mediation: banner - onLeaveApplication()");
            bannerListener.onLeaveApplication();
        }
    }

    @Override
    protected void onInvalidate() {
        Logger.logDebug("MoPub mediation: destroy banner");

        // The request is cancelled and the listener detached so a response arriving after
        // invalidation never reaches MoPub.
        if (adView != null) {
            adView.cancelAdRequest();
            adView.setAdListener(null);
            adView = null;
        }

        // Unregistering stops the activity from forwarding lifecycle calls to an adapter whose
        // AdView is gone.
        if (adHandler != null) {
            adHandler.setVerveActivityListener(null);
            adHandler = null;
        }

        bannerListener = null;
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.onPause();
        }
    }

    @Override
    public void onAdLoaded(AdResponse adResponse) {
        // The AdView itself is handed to MoPub as the banner view; it must still be set, so a load
        // finishing after invalidation is ignored.
        if (bannerListener != null && adView != null) {
            Logger.logDebug("MoPub mediation: ad loaded");
            bannerListener.onBannerLoaded(adView);
        }
    }

    @Override
    public void onNoAdReturned(AdResponse adResponse) {
        if (bannerListener != null) {
            Logger.logDebug("MoPub mediation: no ad returned");
            // An empty response is reported as no fill, separately from SDK errors.
            bannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    public void onAdPageFinished() {
        //nothing to do
    }

    @Override
    public void onAdError(AdError adError) {
        if (bannerListener != null) {
            Logger.logDebug("MoPub mediation: ad error");
            // Every SDK error maps to NETWORK_INVALID_STATE, whatever the AdError contains.
            bannerListener.onBannerFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
        }
    }
}
