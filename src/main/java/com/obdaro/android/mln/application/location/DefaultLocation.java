/*
 * Supplies one shared fallback Location, built on the first call to get() through a lazy holder
 * class and placed at the build-config coordinates.
 */
package com.obdaro.android.mln.application.location;

import android.location.Location;

import com.obdaro.android.mln.BuildConfig;

public class DefaultLocation {

	private DefaultLocation() {
		
	}
	
	public static Location get() {
		return LazyHolder.INSTANCE;
	}
	
	private static class LazyHolder {
		private static final Location INSTANCE;
		static {
			INSTANCE = new Location("mlnDefault");
			INSTANCE.setLatitude(BuildConfig.DEFAULT_LATITUDE);
			INSTANCE.setLongitude(BuildConfig.DEFAULT_LONGITUDE);
			INSTANCE.setAltitude(0d);
			INSTANCE.setAccuracy((float) 0);
			INSTANCE.setBearing((float) 0);
			INSTANCE.setSpeed((float) 0);
			// Stamped once when the holder class loads, so every later get() returns the same
			// instance with that first time.
			INSTANCE.setTime(System.currentTimeMillis());
		}
		
	}
}
