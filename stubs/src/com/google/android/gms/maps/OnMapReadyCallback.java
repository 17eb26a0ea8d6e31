/*
 * Stand-in for Google Maps (Google Play services, not served): a map renderer, so a plain stand-in
 * that draws nothing. See GoogleMap for what it does.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
