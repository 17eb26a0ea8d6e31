/*
 * Bridges a Google mobile ads custom-event banner request to an AdMarvel banner view.
 * requestBannerAd splits the "partnerId|siteId" server parameter and picks a height. It gets the
 * single reused AdMarvelView from getAdView, which initializes the SDK on first creation and
 * records the activity in a weak reference. It then installs a listener that forwards load success
 * or failure to the mediation listener and sends a targeting map built from the request and
 * extras. onPause, onResume and onDestroy act through that shared view and weak activity
 * reference. onDestroy also uninitializes the SDK, so the next request creates and initializes
 * everything again.
 */
package com.obdaro.android.mln.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.AdSize;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.ads.AdRequest;
import com.google.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

import timber.log.Timber;

public class CustomAdMarvelAdapter implements CustomEventBanner {
	private static final String GEOLOCATION_KEY = "GEOLOCATION";
	private static final String POSTAL_CODE_KEY = "POSTAL_CODE";
	private static final String KEYWORDS = "KEYWORDS";
	private static final String DOB_KEY = "DOB";
	private static final String GENDER_KEY = "GENDER";
	private static final String AGE_KEY = "AGE";
	private static final String AD_SIZE_KEY = "adSize";
	private static final String AD_SIZE_BANNER = "BANNER";
	// AdMarvel AdView reused across requests of this adapter
	private AdMarvelView mAdView;
	/**
	 * Weak so the adapter does not keep the activity alive; it starts empty, so lifecycle calls
	 * made before any request only log.
	 */
	private WeakReference<Activity> wActivity = new WeakReference<>(null);

	private AdMarvelView getAdView(Context context, AdSize adSize) {
		// A context that is not an Activity throws IllegalStateException here, which the try in
		// requestBannerAd catches and logs.
		Preconditions.checkState(context instanceof Activity);
		Activity activity = (Activity) context;
		// always treat this activity reference and the most recent treated as best owner
		wActivity = new WeakReference<>(activity);
		// The SDK is initialized only when a new view is created, pairing with the uninitialize in
		// onDestroy; a reused view keeps the size it was created with, so a banner request after a
		// medium-rectangle one still gets the HEIGHT_250 view.
		if (mAdView == null) {
			AdMarvelUtils.initialize(activity, null);

			// Create the AdView
			mAdView = new AdMarvelView(activity, adSize);
			mAdView.setDisableAnimation(true);
			Timber.d("in getAdView and created ad %s", mAdView);
		} else {
			Timber.d("getAdView is returning existing ad %s", mAdView);
		}

		// whenever invoked by an AdMob ad mediation request, we want to treat that as the new Activity
		mAdView.updateCurrentActivity(activity);
		return mAdView;
	}

	/**
	 * request is an Object so both the legacy and the Play services request types are accepted;
	 * any other type adds no birthday, gender or keywords.
	 */
	private Map<String, Object> convertAdMobTargetingInfo(Object request,
														  Object extras, String size) {
		Map<String, Object> targettingInfo = new HashMap<>();
		Location loc = MobileLocalNews.getDetectedLocation();
		if (loc != null) {
			// For example, latitude 40.5 and longitude -74.25 give "40.5,-74.25".
			String latLng = Double.toString(loc.getLatitude()) + ","
					+ Double.toString(loc.getLongitude());
			targettingInfo.put(GEOLOCATION_KEY, latLng);
		}
		Date dob = null;
		// 0 = unknown, 1 = male, 2 = female
		int gender = 0;
		Set<String> keywords = null;
		if (request instanceof MediationAdRequest) {
			// legacy AdMob SDK request
			MediationAdRequest mediatedRequest = (MediationAdRequest) request;
			dob =  mediatedRequest.getBirthday();
			keywords = mediatedRequest.getKeywords();
			AdRequest.Gender rawGender = mediatedRequest.getGender();
			if (rawGender == AdRequest.Gender.FEMALE) {
				gender = 2;
			} else if (rawGender == AdRequest.Gender.MALE) {
				gender = 1;
			}
		} else if (request instanceof com.google.android.gms.ads.mediation.MediationAdRequest) {
			// Google Play services AdMob request
			com.google.android.gms.ads.mediation.MediationAdRequest mediatedRequest =
					(com.google.android.gms.ads.mediation.MediationAdRequest) request;
			dob =  mediatedRequest.getBirthday();
			// The Play services gender int is passed through unchanged; below, 1 becomes "m" and
			// any other nonzero value becomes "f".
			gender = mediatedRequest.getGender();
			keywords = mediatedRequest.getKeywords();
		}

		// date
		if(dob != null) {
			DateTime dobDateTime = new DateTime(dob);
			// Month and day are not zero-padded, so 5 March 1990 becomes "1990-3-5".
			targettingInfo.put(DOB_KEY,
					dobDateTime.getYear() + "-" + dobDateTime.getMonthOfYear() + "-" + dobDateTime.getDayOfMonth());
		}
		// gender
		if(gender != 0) {
			targettingInfo.put(GENDER_KEY, gender == 1 ? "m" : "f");
		}
		// keywords
		if(keywords != null && !keywords.isEmpty()) {
			// Keywords are space-separated in the set's iteration order, e.g. {news, sports} gives
			// "news sports".
			String keyString = Joiner.on(' ').join(keywords);
			targettingInfo.put(KEYWORDS, keyString);
		}
		// postal code and arbitrary extras
		String postalCodeExtra = null;
		if(extras instanceof Bundle) {
			Bundle bundle = (Bundle) extras;
			postalCodeExtra = bundle.getString("postalCode");
			// Every extra is copied under its own key as a string, so an extra with the same name
			// as an earlier key, such as GENDER, replaces it; postalCode is also kept under its
			// own name.
			for(String key : bundle.keySet()) {
				targettingInfo.put(key, bundle.get(key).toString());
			}
		} else if(extras instanceof HashMap) {
			HashMap<?, ?> map = (HashMap<?, ?>) extras;
			postalCodeExtra = (String) map.get("postalCode");
			for(Object key : map.keySet()) {
				targettingInfo.put(key.toString(), map.get(key).toString());
			}
		}
		// Put after the extras loops so POSTAL_CODE comes from the postalCode extra even if
		// another extra used that key.
		if(postalCodeExtra != null) {
			targettingInfo.put(POSTAL_CODE_KEY, postalCodeExtra);
		}

		// The only caller passes "BANNER", so adSize is set on every request made through
		// requestBannerAd.
		if(size != null) {
			targettingInfo.put(AD_SIZE_KEY, size);
		}
		return targettingInfo;
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		// The null check lets onDestroy run more than once without touching a destroyed view.
		if(mAdView != null) {
			Timber.d("in onDestroy with adView=%s and adView Parent=%s",
					mAdView, mAdView.getParent());
			mAdView.destroy();
			mAdView = null;
		} else {
			Timber.d("In adView onDestory but adView is already null");
		}
		Activity activity = wActivity.get();
		if (activity != null) {
			Timber.d("Uninitializing AdMarvel SDK due to onDestroy invocation");
			AdMarvelUtils.uninitialize(activity);
			// Cleared so a second onDestroy does not uninitialize the SDK again.
			wActivity = new WeakReference<>(null);
		} else {
			Timber.w("Unable to uninitialize AdMarvel SDK because owning activity WeakReference is gone");
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onPause() {
		Timber.d("onPause called with mAdView=%s and activity=%s",
				mAdView, wActivity.get());
		Activity activity = wActivity.get();
		// Both are needed; before the first request or after onDestroy this only logs a warning.
		if(activity != null && mAdView != null) {
			mAdView.pause(activity);
		} else {
			Timber.w("Unable to pause AdMarvelView Activity=%s, mAdView=%s", activity, mAdView);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onResume() {
		Timber.d("onResume called with mAdView=%s and activity=%s", mAdView, wActivity.get());
		Activity activity = wActivity.get();
		if(activity != null && mAdView != null) {
			mAdView.resume(activity);
		} else {
			Timber.w("Unable to resume AdMarvelView Activity=%s, mAdView=%s", activity, mAdView);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void requestBannerAd(final Context context,
								final CustomEventBannerListener listener,
								String serverParameter,
								com.google.android.gms.ads.AdSize adSize,
								com.google.android.gms.ads.mediation.MediationAdRequest mediationRequest,
								Bundle extras) {
		// AdMarvel view creation and updates here must happen on the main thread.
		com.obdaro.android.tools.data.Preconditions.checkOnMainThread();
		// server parameter has the form "partnerId|siteId"
		Preconditions.checkArgument(serverParameter.indexOf('|') > 0);
		final AdMarvelInfo info = new AdMarvelInfo(serverParameter);
		AdSize height;
		// Only a medium rectangle gets the fixed 250 height; every other Google size uses
		// automatic height.
		if (com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE.equals(adSize)) {
			height = AdSize.HEIGHT_250;
		} else {
			height = AdSize.HEIGHT_AUTO;
		}
		Timber.d("Making request with partner id: %s site id: %s height: %s object id: %s",
				info.getPartnerId(), info.getSiteId(), height, this);
		try {
			final AdMarvelView adView = getAdView(context, height);
			// The view is shared, so each request replaces the previous listener and only the
			// latest mediation listener is notified.
			adView.setListener(new AdMarvelView.AdMarvelViewListener() {
				@Override
				public void onClickAd(AdMarvelView view, String url) {
					Timber.d("onClickAd");
				}

				@Override
				public void onClose(AdMarvelView view) {
					Timber.d("onClose");
				}

				@Override
				public void onExpand(AdMarvelView view) {
					Timber.d("onExpand");
				}

				@Override
				public void onFailedToReceiveAd(AdMarvelView view, int errorCode,
												AdMarvelUtils.ErrorReason errorReason) {
					Timber.d("onFailedToREceiveAd error code: %s reqson: %s", errorCode, errorReason);
					// The AdMarvel error code is handed to AdMob unchanged.
					listener.onAdFailedToLoad(errorCode);
				}

				@Override
				public void onReceiveAd(AdMarvelView view) {
					Timber.d("onReceiveAd");
					// Reports the shared view captured above as the loaded banner.
					listener.onAdLoaded(adView);
				}

				@Override
				public void onRequestAd(AdMarvelView view) {
					Timber.d("onRequestAd");
				}
			});
			Map<String, Object> targetingInfo = convertAdMobTargetingInfo(mediationRequest, extras, AD_SIZE_BANNER);
			adView.requestNewAd(targetingInfo, info.getPartnerId(), info.getSiteId());
		} catch(Exception e){
			Timber.d(e, "Failed to request AdMarvel Ad");
		}
	}

	/**
	 * Splits the server parameter at its first '|': "12|abc|d" gives partner "12" and site
	 * "abc|d", and "12|" gives an empty site id.
	 */
	private static class AdMarvelInfo {
		private final String mPartnerId;
		private final String mSiteId;

		public AdMarvelInfo(String serverParameter) {
			Preconditions.checkArgument(serverParameter.indexOf('|') > 0);
			int lineIndex = serverParameter.indexOf('|');
			mPartnerId = serverParameter.substring(0, lineIndex);
			mSiteId = serverParameter.substring(lineIndex + 1);
		}

		public String getPartnerId() {
			return mPartnerId;
		}

		public String getSiteId() {
			return mSiteId;
		}
	}
}
