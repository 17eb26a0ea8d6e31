/*
 * Stand-in for Google Maps (Google Play services, not served): a map renderer, so a plain stand-in
 * that draws nothing. See GoogleMap for what it does.
 */
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** Returned when a tile has no image: the map leaves that square of the overlay empty. */
    Tile NO_TILE = new Tile(-1, -1, null);

    /** Called off the main thread, once for each tile square that the overlay shows. */
    Tile getTile(int x, int y, int zoom);
}
