/*
 * Callbacks for each signal kind: app events, navigation, open requests, and readiness.
 */
package com.obdaro.android.mln.web.signals;

public interface SignalReceiver {

  void onAppEventSignal(AppEventSignal rSignal);

  void onNavigationSignal(NavigationSignal rSignal);

  void onOpenSignal(OpenSignal rOpenSignal);

  void onReadySignal();
}
