/*
 * Backs a RecyclerView stream that mixes articles with ads injected at chosen positions. Each row
 * is a Placeholder that pairs a view type with an index into one of three backing lists: articles,
 * facebookAds or adagogoAds. updateArticles swaps in a new base of article placeholders and
 * refreshes everything. The two inject methods append an ad to its list and insert an overlay
 * placeholder at one position. Every RecyclerView callback first looks the position up in
 * displayList, then reads the item for that type and index.
 */
package com.obdaro.android.mln.categoryviewer.articlestream.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.streamads.AdInjectable;
import com.obdaro.android.mln.ads.streamads.FacebookAdSupplier;
import com.obdaro.android.mln.ads.streamads.FacebookItemViewHolder;
import com.obdaro.android.mln.ads.streamads.FacebookStreamItemView;
import com.obdaro.android.mln.ads.streamads.MlnAdSupplier;
import com.obdaro.android.mln.categoryviewer.articlestream.ArticleStreamItem;
import com.obdaro.android.mln.categoryviewer.articlestream.ArticleStreamItemView;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

public class StreamAdapter extends RecyclerView.Adapter<ImpressionViewHolder> implements AdInjectable {
    /**
     * View type codes, stored in Placeholder.type and returned by getItemViewType; ADAGOGO_TYPE
     * rows share the article layout and StreamItemViewHolder.
     */
    private static final int ARTICLE_TYPE = 0;
    private static final int FACEBOOK_TYPE = 1;
    private static final int ADAGOGO_TYPE = 2;
    private static final int CARD_TYPE = 3;


    private final String categoryId;
    private final String subcategoryId;
    /**
     * Holds one placeholder per visible row; its size is the adapter's item count.
     */
    private OverlayList<Placeholder> displayList = new OverlayList<Placeholder>();
    /**
     * Stays null until the first updateArticles, and no ARTICLE placeholder exists before then, so
     * no callback reads it while null.
     */
    private List<ArticleStreamItem> articles = null;
    /**
     * The ad lists only grow, each time replaced by a new immutable copy with the ad appended, so
     * a placeholder's index keeps pointing at the same ad.
     */
    private List<FacebookAdSupplier.FacebookStreamItem> facebookAds = Collections.emptyList();
    private List<MlnAdSupplier.AdagogoAdStreamItem> adagogoAds = Collections.emptyList();

    public StreamAdapter(
            String categoryId,
            String subcategoryId) {
        // With stable ids on, RecyclerView identifies rows by getItemId, which returns the backing
        // item's own id.
        setHasStableIds(true);
        this.categoryId = Preconditions.checkNotNull(categoryId);
        this.subcategoryId = Preconditions.checkNotNull(subcategoryId);
    }

    /**
     * Copies the list, then builds one placeholder per article with index equal to its position,
     * e.g. three articles give (0, ARTICLE), (1, ARTICLE), (2, ARTICLE); a null list or null
     * element makes ImmutableList.copyOf throw.
     */
    public void updateArticles(List<ArticleStreamItem> articles) {
        this.articles = ImmutableList.copyOf(articles);
        ImmutableList.Builder<Placeholder> builder = ImmutableList.builder();
        for (int i = 0; i < this.articles.size(); i++) {
            builder.add(new Placeholder(i, ARTICLE_TYPE));
        }
        final List<Placeholder> updateList = builder.build();
        displayList.updateBase(updateList);
        // Any row may have shifted, so a full refresh is sent rather than per-item notices.
        notifyDataSetChanged();
    }


    /**
     * Only the row is dropped; the backing article or ad stays in its list, so getAdCount is
     * unchanged.
     */
    public void removeCard(int position) {
        Placeholder placeholder = displayList.get(position);
        displayList.removeItem(position);
        notifyItemRemoved(position);

    }

    @Override
    public void injectFacebookAd(int position, FacebookAdSupplier.FacebookStreamItem ad) {
        // The new ad lands at the end, so its index is size - 1, e.g. with two earlier ads it gets
        // index 2.
        facebookAds = ImmutableList.<FacebookAdSupplier.FacebookStreamItem>builder()
                .addAll(facebookAds)
                .add(ad)
                .build();

        int newAd = facebookAds.size() - 1;
        final Placeholder facebookPlaceholder = new Placeholder(newAd, FACEBOOK_TYPE);
        // Inserting and notifying at the same position lets RecyclerView shift the following rows
        // down by one.
        displayList.insertOverlay(position, facebookPlaceholder);
        notifyItemInserted(position);
    }

    @Override
    public void injectAdagogoAd(int position, MlnAdSupplier.AdagogoAdStreamItem ad) {
        adagogoAds = ImmutableList.<MlnAdSupplier.AdagogoAdStreamItem>builder()
                .addAll(adagogoAds)
                .add(ad)
                .build();

        int newAd = adagogoAds.size() - 1;
        final Placeholder placeholder = new Placeholder(newAd, ADAGOGO_TYPE);
        displayList.insertOverlay(position, placeholder);
        notifyItemInserted(position);
    }


    /**
     * Positions at or past the end give false instead of throwing; negative positions still reach
     * displayList.get.
     */
    public boolean isAd(int position) {
        boolean result = false;
        if (position < displayList.size()) {
            Placeholder placeholder = displayList.get(position);
            int type = placeholder.type;
            result = type == FACEBOOK_TYPE || type == ADAGOGO_TYPE;
        }
        return result;
    }

    /**
     * Counts every ad injected so far, including ones whose rows removeCard has dropped.
     */
    public int getAdCount() {
        return facebookAds.size() + adagogoAds.size();
    }

    @Override
    public int getItemViewType(int position) {
        final Placeholder placeholder = displayList.get(position);
        return placeholder.type;
    }

    @Override
    public ImpressionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ImpressionViewHolder holder;
        switch (viewType) {
            case ARTICLE_TYPE:
            // Falls through on purpose, so ad rows from this supplier reuse the article view and
            // holder.
            case ADAGOGO_TYPE:
                ArticleStreamItemView articleStreamItemView = (ArticleStreamItemView) inflater.inflate(R.layout.categoryviewer_article_stream_item, parent, false);
                holder = new StreamItemViewHolder(articleStreamItemView);
                break;
            case FACEBOOK_TYPE:
                FacebookStreamItemView fbView = (FacebookStreamItemView) inflater.inflate(R.layout.categoryviewer_fb_stream_item, parent, false);
                holder = new FacebookItemViewHolder(fbView);
                break;

            default:
                // CARD_TYPE and any other code land here.
                throw new IllegalStateException("Asked to create a view holder for unknown type " + viewType);
        }
        return holder;
    }

    /**
     * Reads the id from the item selected by type and index; types with no backing list return
     * NO_ID.
     */
    @Override
    public long getItemId(int position) {
        final Placeholder placeholder = displayList.get(position);
        final long result;
        switch (placeholder.type) {
            case ARTICLE_TYPE:
                final ArticleStreamItem articleStreamItem = articles.get(placeholder.position);
                result = articleStreamItem.getId();
                break;
            case FACEBOOK_TYPE:
                final FacebookAdSupplier.FacebookStreamItem facebookStreamItem = facebookAds.get(placeholder.position);
                result = facebookStreamItem.getId();
                break;
            case ADAGOGO_TYPE:
                final MlnAdSupplier.AdagogoAdStreamItem adagogoAdStreamItem = adagogoAds.get(placeholder.position);
                result = adagogoAdStreamItem.getId();
                break;
            default:
                result = RecyclerView.NO_ID;
        }
        return result;
    }


    @Override
    public void onBindViewHolder(ImpressionViewHolder holder, int position) {
        Placeholder placeholder = displayList.get(position);

        // Each cast must match the holder onCreateViewHolder made for the same type, or a
        // ClassCastException follows.
        switch (placeholder.type) {
            case ARTICLE_TYPE:
                final ArticleStreamItem articleStreamItem = articles.get(placeholder.position);
                articleStreamItem.bindViewHolder(((StreamItemViewHolder) holder));
                break;
            case FACEBOOK_TYPE:
                FacebookAdSupplier.FacebookStreamItem facebookStreamItem = facebookAds.get(placeholder.position);
                facebookStreamItem.bindHolder(((FacebookItemViewHolder) holder));
                break;
            case ADAGOGO_TYPE:
                MlnAdSupplier.AdagogoAdStreamItem adagogoAdStreamItem = adagogoAds.get(placeholder.position);
                adagogoAdStreamItem.bindHolder(((StreamItemViewHolder) holder));
                break;
            default:
                throw new IllegalStateException("Asked to bind a view holder for an unknown type " + placeholder.type);
        }

    }

    @Override
    public void onViewAttachedToWindow(ImpressionViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Reports the row as visible, with this adapter's category and subcategory, each time its
        // view is attached.
        holder.onVisible(categoryId, subcategoryId);
    }

    @Override
    public int getItemCount() {
        return displayList.size();
    }

    /**
     * Position is the index into the list chosen by type, not the row's adapter position.
     */
    private static class Placeholder {
        public int type;
        public int position;

        public Placeholder(int position, int type) {
            this.type = type;
            this.position = position;
        }

        @Override
        public String toString() {
            return String.format("<%s type=%d position=%d>",
                    getClass().getSimpleName(),
                    type,
                    position);

        }
    }

}
