/*
 * Stand-in for Google Maps (Google Play services, not served): a map renderer, so a plain stand-in
 * that draws nothing. See GoogleMap for what it does.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator projection of the camera onto the map view: 256dp tiles, 2^zoom tiles across the
 * world, the camera target at the centre of the view.
 */
public final class Projection {
    static final int TILE_SIZE_DP = 256;

    private final double centerX;
    private final double centerY;
    private final double worldSize;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.worldSize = TILE_SIZE_DP * density * Math.pow(2, camera.zoom);
        this.width = width;
        this.height = height;
        this.centerX = worldX(camera.target.longitude);
        this.centerY = worldY(camera.target.latitude);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(worldX(location.longitude) - centerX + width / 2.0),
                (int) Math.round(worldY(location.latitude) - centerY + height / 2.0));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreen(0, height);
        LatLng northeast = fromScreen(width, 0);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    /** World pixel of the view's left, top, right and bottom edges. */
    double[] worldViewport() {
        return new double[]{centerX - width / 2.0, centerY - height / 2.0,
                centerX + width / 2.0, centerY + height / 2.0};
    }

    double worldSize() {
        return worldSize;
    }

    private LatLng fromScreen(double x, double y) {
        double wx = x + centerX - width / 2.0;
        double wy = Math.max(0, Math.min(worldSize, y + centerY - height / 2.0));
        double longitude = wx / worldSize * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize))));
        return new LatLng(latitude, longitude);
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    private double worldY(double latitude) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double rad = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2 * worldSize;
    }
}
