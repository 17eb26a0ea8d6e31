/*
 * Stand-in for Google Maps (Google Play services, not served): a map renderer, so a plain stand-in
 * that draws nothing. See GoogleMap for what it does.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    private final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }

    CameraPosition apply(CameraPosition current) {
        return position;
    }
}
