/*
 * Wraps Android location updates from one provider as an RxJava Observable of Location. locate
 * starts a new background HandlerThread for each subscription and subscribes a LocationOnSubscribe
 * on that thread's looper. It quits the thread when the subscription ends. call emits the last
 * known fix first, then registers a listener whose updates are forwarded until unsubscribing
 * removes it. An unknown or disabled provider yields an empty stream that completes at once.
 */
package com.obdaro.android.mln.application.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Process;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.subscriptions.Subscriptions;

import timber.log.Timber;

@SuppressWarnings("MissingPermission")
public class LocationOnSubscribe implements Observable.OnSubscribe<Location> {
	
	private final LocationManager manager;
	private final String provider;
	private final int minTime;
	private final int minDistance;
	
	public static Observable<Location> locate(final LocationManager manager, final String provider, final int minTime,
											  final int minDistance) {
		return Observable.using(new Func0<HandlerThread>() {
			@Override
			public HandlerThread call() {
				// Each subscription gets its own thread, so separate subscribers never share a
				// looper.
				final HandlerThread handlerThread = new HandlerThread("Location-" + provider, Process.THREAD_PRIORITY_BACKGROUND);
				handlerThread.start();
				return handlerThread;
			}
		}, new Func1<HandlerThread, Observable<? extends Location>>() {
			@Override
			public Observable<? extends Location> call(HandlerThread handlerThread) {
				return Observable
						.create(new LocationOnSubscribe(manager, provider, minTime, minDistance))
						.subscribeOn(AndroidSchedulers.from(handlerThread.getLooper()));
			}
		}, new Action1<HandlerThread>() {
			@Override
			public void call(HandlerThread handlerThread) {
				// quitSafely, available from API 18, lets messages already queued, such as pending
				// location callbacks, run before the looper stops; older releases can only quit
				// immediately.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					handlerThread.quitSafely();
				} else {
					handlerThread.quit();
				}
			}
		});
	}
	
	private LocationOnSubscribe(final LocationManager manager, final String provider, final int minTime, final int minDistance) {
		this.manager = manager;
		this.provider = provider;
		this.minTime = minTime;
		this.minDistance = minDistance;
	}
	
	@Override
	public void call(final Subscriber<? super Location> subscriber) {
		// getProvider returns null for a provider name the device lacks; completing rather than
		// erroring gives callers an empty stream.
		if (manager.getProvider(provider) == null) {
			Timber.d("Unknown location provider " + provider + ".");
			subscriber.onCompleted();
		} else if (!manager.isProviderEnabled(provider)){
			Timber.d("Location provider " + provider + " is disabled.");
			subscriber.onCompleted();
		} else {
			final Location lastKnown = manager.getLastKnownLocation(provider);
			final LocationListener listener = new ObservableLocationListener() {
				
				@Override
				public void onLocationChanged(final Location location) {
					// Callbacks already queued on the looper can still arrive after removeUpdates,
					// so they are dropped here.
					if (!subscriber.isUnsubscribed()) {
						Timber.d("Sending %s", location);
						subscriber.onNext(location);
					}
				}
				
			};
			// Added before any emission, so an unsubscribe triggered inside the onNext below still
			// removes the listener.
			subscriber.add(Subscriptions.create(new Action0() {
				@Override
				public void call() {
					Timber.d("Stopped listening for update");
					manager.removeUpdates(listener);
				}
			}));
			if (lastKnown != null) {
				Timber.d("Sending last known %s", lastKnown);
				subscriber.onNext(lastKnown);
			}
			// A subscriber that unsubscribed while handling the last known location, for example
			// through take(1), skips registration entirely.
			if (!subscriber.isUnsubscribed()) {
				Timber.d("Starting to listen for location on provider " + provider);
				manager.requestLocationUpdates(this.provider, this.minTime, this.minDistance, listener);
			}
		}
	}
	
	/**
	 * Gives log-only bodies for the non-location callbacks, so the anonymous subclass above only
	 * overrides onLocationChanged.
	 */
	private static abstract class ObservableLocationListener implements LocationListener {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Timber.d(String.format("Provider %s changed status to %d", provider, status));
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			Timber.d("Provider enabled: " + provider);
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			Timber.d("PRovider disabled: " + provider);
		}
		
		
	}
}
