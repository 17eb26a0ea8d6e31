/*
 * Streams device locations from the GPS and network providers and keeps, at each step, the fix
 * judged best so far. getLocationUpdates merges both provider streams and folds them with
 * GET_BEST_LOCATION, which defers to calculateBestLocation when both fixes exist. It then drops
 * repeats of the same best fix. getLocation puts a time window on that stream, stops at the first
 * fix GOOD_ENOUGH_LOCATION accepts, and emits only the last fix seen.
 */
package com.obdaro.android.mln.application.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.common.base.MoreObjects;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;

import timber.log.Timber;

public class ObservableLocationService {
	
	/**
	 * Two minutes in milliseconds (1000 * 60 * 2 = 120000), used both as the freshness limit and
	 * as the gap that makes one fix significantly newer.
	 */
	public static final int MIN_SIGNIFICANT_TIME = 1000 * 60 * 2;
	public static final int MIN_SIGNIFICANT_ACCURACY = 200;
	
	private static final Func2<Location, Location, Location> GET_BEST_LOCATION = new Func2<Location, Location, Location>() {
		@Override
		public Location call(Location lastLocation, Location currentLocation) {
			final Location bestLocation;
			
			// scan passes the running best as lastLocation; if one side is null, firstNonNull
			// returns the other, and Guava throws if both are null.
			if (lastLocation == null || currentLocation == null) {
				bestLocation = MoreObjects.firstNonNull(lastLocation, currentLocation);
			} else {
				bestLocation = calculateBestLocation(lastLocation, currentLocation);
			}
			
			Timber.d("Best location was %s", bestLocation.equals(lastLocation) ? "last" : "current");
			return bestLocation;
		}
	};
	
	private static final Func1<Location, Boolean> GOOD_ENOUGH_LOCATION = new Func1<Location, Boolean>() {
		@Override
		public Boolean call(Location location) {
			// A fix passes only if it is under two minutes old and its accuracy, cut to an int, is
			// below 200; e.g. 30 s old at 150 passes, while 3 min old at 150 fails.
			long timeElapsed = DateTime.now().getMillis() - location.getTime();
			int accuracy = (int) location.getAccuracy();
			boolean result = timeElapsed < MIN_SIGNIFICANT_TIME && accuracy < MIN_SIGNIFICANT_ACCURACY;
			Timber.d("good enough location = %b, time delta is %s, accuracy is %s: location > %s", result, timeElapsed,
					accuracy, location);
			return result;
		}
	};
	
	private final LocationManager manager;
	
	@SuppressLint("MissingPermission")
	public ObservableLocationService(Context context) {
		manager = (LocationManager) context
				.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
	}
	
	public static Location getLastLocation(Context ctx) {
		return ((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
				.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
	}
	
	public Observable<Location> getLocationUpdates() {
		Observable<Location> gpsObservable = LocationOnSubscribe.locate(manager, LocationManager.GPS_PROVIDER, 0, 0);
		Observable<Location> networkObservable = LocationOnSubscribe.locate(manager, LocationManager.NETWORK_PROVIDER, 0, 0);
		return Observable
				.merge(gpsObservable, networkObservable)
				.scan(GET_BEST_LOCATION)
				.distinctUntilChanged();
	}
	
	/**
	 * If no fix arrives before the window closes, last() ends the stream with an error instead of
	 * completing empty.
	 */
	public Observable<Location> getLocation(final int timeout, final TimeUnit timeoutUnit) {
		return getLocationUpdates()
				.take(timeout, timeoutUnit)
				.takeUntil(GOOD_ENOUGH_LOCATION)
				.last();
	}
	
	/**
	 * Time decides first, so a gap over two minutes picks the newer fix; otherwise a smaller
	 * accuracy value wins. Example: one at t=0 with accuracy 50, two at t=60 s with accuracy 180
	 * from the same provider: not significantly newer, not more accurate, delta 130 is at most
	 * 200, so two is returned.
	 */
	private static Location calculateBestLocation(Location one, Location two) {
		long timeDelta = two.getTime() - one.getTime();
		boolean isSignificantlyNewer = Math.abs(timeDelta) > MIN_SIGNIFICANT_TIME;
		boolean isNewer = timeDelta > 0;
		int accuracyDelta = (int) (two.getAccuracy() - one.getAccuracy());
		boolean isSignificantlyLessAccurate = accuracyDelta > MIN_SIGNIFICANT_ACCURACY;
		boolean isMoreAccurate = accuracyDelta < 0;
		
		String oneProvider = one.getProvider();
		String twoProvider = two.getProvider();
		// Null-tolerant comparison in which two null providers count as the same provider.
		boolean isFromSameProvider = oneProvider == null ? twoProvider == null : oneProvider.equals(twoProvider);
		
		final Location bestLocation;
		if (isSignificantlyNewer) {
			bestLocation = isNewer ? two : one;
		} else if (isMoreAccurate) {
			bestLocation = two;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			bestLocation = two;
		} else {
			bestLocation = one;
		}
		
		return bestLocation;
	}
}
