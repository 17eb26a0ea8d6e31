package com.obdaro.android.mln.gallery;

import android.content.Context;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.images.FitWidthImageTileView;
import com.obdaro.mlndata.content.Article;

public class MultiGalleryTileView extends FitWidthImageTileView {
    private String mId;

    public MultiGalleryTileView(Context context) {
        super(context, R.layout.item_cell, R.id.itemTitle, R.id.itemImage);
    }

    /**
     * Null until setArticle has been called.
     */
    public String getArticleId(){
        return mId;
    }

    public void setArticle(Article article) {
        // Rebinds only when the guid differs, so repeated calls with the same article skip
        // reloading the image; a null guid always rebinds.
        if(mId==null || !mId.equals(article.getGuid())) {
            mId = article.getGuid();
            setTitle(article.getTitle());
            loadImageUrl(article.getThumbnailImage());
        }
    }
}
