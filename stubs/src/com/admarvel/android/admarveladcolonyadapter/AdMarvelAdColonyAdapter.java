/*
 * Stand-in for the AdMarvel SDK's AdColony adapter (not served): the type only, as the app's
 * ReceiveAdNotifier names it.
 */
package com.admarvel.android.admarveladcolonyadapter;

public class AdMarvelAdColonyAdapter {
}
