/*
 * Binds one gallery tile: loads its image from a URL and reports taps to the opener as the
 * holder's adapter position.
 */
package com.obdaro.android.mln.categoryviewer;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class GalleryItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final ImageView imageView;
    private final GalleryGridAdapter.MediaItemOpener opener;
    /**
     * Remembers the last loaded URL so rebinding the same item does not request the image again.
     */
    private String imageUrl;

    public GalleryItemViewHolder(ImageView iv, GalleryGridAdapter.MediaItemOpener opener) {
        super(iv);
        this.opener = opener;
        imageView = iv;
        imageView.setOnClickListener(this);
    }

    public void loadImage(String url) {
        // For example, rebinding a holder with the URL it already shows skips Picasso entirely,
        // while a different URL replaces the image and the stored URL.
        if (null == imageUrl || !imageUrl.equals(url)) {
            Picasso.with(imageView.getContext()).load(url).fit().centerInside().into(imageView);
            imageUrl = url;
        }
    }

    @Override
    public void onClick(View v) {
        // Asked at click time rather than stored at bind time, so the position reflects any later
        // changes to the adapter.
        int position = getAdapterPosition();
        opener.openItem(position);
    }
}
