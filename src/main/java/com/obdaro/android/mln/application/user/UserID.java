/*
 * Returns an identifier for the user: the Play Services advertising ID when it can be read, or
 * else a random UUID kept in shared preferences and reused on later calls. It must be called off
 * the main thread, which the precondition enforces.
 */
package com.obdaro.android.mln.application.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.tools.data.Preconditions;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

import timber.log.Timber;

public class UserID {
	
	public static String getUuidHash(Context context, boolean adRelated) {
		Preconditions.checkNotMainThread("Unable to getUuid hash on main thread");
		String returnValue = null;
		
		AdvertisingIdClient.Info adInfo = null;
		// Each failure is only logged, so adInfo stays null and the method falls back to the
		// stored UUID instead of throwing.
		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
		} catch (final IOException e) {
			Timber.w(e, "IOException while attempting to get advertising info from google play services");
		} catch (final GooglePlayServicesNotAvailableException e) {
			Timber.w("Google Play Services is not available during attempt to get advertising info ConnectionResult error code = "
					+ e.errorCode);
		} catch (final GooglePlayServicesRepairableException e) {
			Timber.w("Unable to connect to google play services due to configuration issues");
		}
		
		if (adInfo != null) {
			// When the caller asks for an ad-related ID and the user has limited ad tracking, the
			// fixed placeholder is returned in place of the real ID.
			returnValue = (adRelated && adInfo.isLimitAdTrackingEnabled()) ?
					"UNKNOWN_ID" :
					adInfo.getId();
		} else {
			// at this point it appears we are on a device that may not
			// support android admanger services or google play
			// so we will use a UUID that is locally stored on the device
			SharedPreferences sp = MobileLocalNews.getSharedPreferences(context);
			returnValue = Persistence.getUserId(sp);
			// The first call on such a device creates and saves the UUID, so later calls return
			// the same value.
			if (returnValue == null) {
				returnValue = UUID.randomUUID().toString();
				Persistence.setUserId(sp, returnValue);
			}
		}
		
		Timber.d(String.format("UUID set from adInfo = %B: uuid = %s, related = %B", adInfo != null, returnValue, adRelated));
		return returnValue;
	}
}
