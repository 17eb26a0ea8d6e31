/*
 * Stand-in for Google Maps (Google Play services, not served): a map renderer, so a plain stand-in
 * that draws nothing.
 *
 * It keeps the camera (moveCamera; the Web Mercator Projection of the camera onto the MapView's size)
 * and reports each move to the OnCameraChangeListener on the main thread. A tile overlay added with
 * addTileOverlay asks its TileProvider, on a background thread as the real map does, for each tile
 * square of the visible region at the camera's zoom, again whenever the camera or the overlay's
 * visibility brings new squares into view. The tiles are not drawn.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class GoogleMap implements TileOverlay.Host {
    private static final int MAX_TILE_ZOOM = 21;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService tileLoader = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "map-tiles");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final UiSettings uiSettings = new UiSettings();
    private final Map<TileOverlay, Set<String>> overlays = new HashMap<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private OnCameraChangeListener cameraChangeListener;
    private boolean myLocationEnabled = false;

    GoogleMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /** The stand-in has no location source, so no location dot is shown. */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(),
                view.getResources().getDisplayMetrics().density);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(camera);
                }
                for (TileOverlay overlay : new ArrayList<>(overlays.keySet())) {
                    loadVisibleTiles(overlay);
                }
            }
        });
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(this, options);
        overlays.put(overlay, new HashSet<String>());
        loadVisibleTiles(overlay);
        return overlay;
    }

    @Override
    public void onOverlayShown(TileOverlay overlay) {
        loadVisibleTiles(overlay);
    }

    @Override
    public void onOverlayRemoved(TileOverlay overlay) {
        overlays.remove(overlay);
    }

    void release() {
        overlays.clear();
        tileLoader.shutdownNow();
    }

    private void loadVisibleTiles(final TileOverlay overlay) {
        final Set<String> requested = overlays.get(overlay);
        final TileProvider provider = overlay.getTileProvider();
        if (requested == null || provider == null || !overlay.isVisible() || tileLoader.isShutdown()) {
            return;
        }
        final Projection projection = getProjection();
        final int zoom = Math.max(0, Math.min(MAX_TILE_ZOOM, Math.round(camera.zoom)));
        final int tilesAcross = 1 << zoom;
        final double span = projection.worldSize() / tilesAcross;
        final double[] viewport = projection.worldViewport();
        final int firstX = (int) Math.floor(viewport[0] / span);
        final int lastX = Math.max(firstX, (int) Math.ceil(viewport[2] / span) - 1);
        final int firstY = Math.max(0, (int) Math.floor(viewport[1] / span));
        final int lastY = Math.min(tilesAcross - 1, Math.max(firstY, (int) Math.ceil(viewport[3] / span) - 1));
        for (int y = firstY; y <= lastY; y++) {
            for (int column = firstX; column <= Math.min(lastX, firstX + tilesAcross - 1); column++) {
                final int x = ((column % tilesAcross) + tilesAcross) % tilesAcross;
                final int tileY = y;
                if (requested.add(x + ":" + y + ":" + zoom)) {
                    tileLoader.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (overlay.isVisible()) {
                                provider.getTile(x, tileY, zoom);
                            }
                        }
                    });
                }
            }
        }
    }

    public void setTrafficEnabled(boolean enabled) {
        // plain stand-in: no map is drawn, so there is no traffic layer to show
    }
}
