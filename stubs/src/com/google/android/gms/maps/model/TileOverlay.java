/*
 * Stand-in for Google Maps (Google Play services, not served): a map renderer, so a plain stand-in
 * that draws nothing. See GoogleMap for what it does.
 */
package com.google.android.gms.maps.model;

public final class TileOverlay {
    /** The map that shows the overlay (plumbing of the stand-in). */
    public interface Host {
        void onOverlayShown(TileOverlay overlay);

        void onOverlayRemoved(TileOverlay overlay);
    }

    private final Host host;
    private final TileProvider tileProvider;
    private volatile boolean visible;
    private volatile boolean removed = false;

    public TileOverlay(Host host, TileOverlayOptions options) {
        this.host = host;
        this.tileProvider = options.getTileProvider();
        this.visible = options.isVisible();
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public boolean isVisible() {
        return visible && !removed;
    }

    public void setVisible(boolean visible) {
        final boolean shown = visible && !this.visible;
        this.visible = visible;
        if (shown && !removed) {
            host.onOverlayShown(this);
        }
    }

    public void remove() {
        if (!removed) {
            removed = true;
            host.onOverlayRemoved(this);
        }
    }
}
