/*
 * Map tile provider that fetches overlay tiles by appending an x:y:zoom parameter to the overlay's
 * URL. Each image is loaded through Picasso with 60% alpha applied, then re-encoded as PNG bytes
 * for the map Tile. Any failure is logged and reported as NO_TILE.
 */
package com.obdaro.android.mln.app.ui.radar.layers;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;

import okhttp3.HttpUrl;

import timber.log.Timber;

public class WeatherOverlayTileProvider implements TileProvider {

    private static final String WX_DOT_COM_HOST = "https://api.weather.com/v2/TileServer/tile";
    /**
     * 0.6f resolves to an alpha of 153.
     */
    private AlphaTransform alphaTransform = new AlphaTransform(0.6f);
    private final Picasso picasso;
    private final WeatherTileOverlay overlay;

    public WeatherOverlayTileProvider(Context context, WeatherTileOverlay overlay){
        this.picasso =  Picasso.with(context);
        this.overlay = overlay;
    }

    @Override public Tile getTile(int x, int y, int zoom) {
        final Joiner xyz = Joiner.on( ':' );
        // For example x=3, y=5, zoom=4 adds xyz=3:5:4, added encoded so the colons are not
        // escaped.
        HttpUrl url = overlay.getUrl()
                .newBuilder()
                .addEncodedQueryParameter("xyz", xyz.join(x,y,zoom))
                .build();

        Tile tile = null;

        try {
            Timber.d("pre-load -> %s", url.toString());
            // get() loads synchronously and blocks this call until the image is loaded and
            // transformed.
            final Bitmap bitmap = picasso.load(url.toString()).transform(alphaTransform).get();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Tile takes encoded image bytes, so the decoded bitmap is compressed again,
            // losslessly as PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            byte[] bitmapdata = out.toByteArray();
            tile = new Tile(bitmap.getWidth(), bitmap.getHeight(), bitmapdata);
            Timber.d("post-load -> %s", url.toString());
        } catch (Throwable t) {
            Timber.e(t, "Tile request failed: %d %d %d", x,y,zoom);
        }

        // A failed load returns NO_TILE rather than null.
        return MoreObjects.firstNonNull(tile, TileProvider.NO_TILE);
    }
}
