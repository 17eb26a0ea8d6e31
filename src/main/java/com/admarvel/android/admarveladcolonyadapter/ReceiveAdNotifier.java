/*
 * Wraps a received-ad callback in a Runnable; running it calls the listener's onReceiveAd, or does
 * nothing when the listener is null.
 */
package com.admarvel.android.admarveladcolonyadapter;

import com.admarvel.android.ads.AdMarvelAdapterListener;

class ReceiveAdNotifier implements Runnable{

	final AdMarvelAdColonyAdapter adapter;
	final AdMarvelAdapterListener listener;
	
	ReceiveAdNotifier(AdMarvelAdColonyAdapter adapter, AdMarvelAdapterListener listener) {
		this.adapter = adapter;
		this.listener = listener;
	}

	@Override
	public void run() {
		if (listener != null) {
			listener.onReceiveAd();
		}
	}
}
