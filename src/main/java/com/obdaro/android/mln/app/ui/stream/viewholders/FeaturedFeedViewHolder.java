/*
 * Binds one featured-section item in the stream: a darkened header image with a body line, a
 * tinted tile label, and a fixed set of article rows taken from the children of the inflated
 * article_list. The presenter fills the item through setSectionName, setHeader and setStories.
 * Taps go back to the presenter as openHeader, openTile or openArticle(index). openCategory and
 * openArticle are the navigation side: they record an event or build intents and start activities
 * from the item's context. The article rows are built once in the constructor and reused on every
 * bind, so how many stories can show is capped by how many rows the layout holds.
 */
package com.obdaro.android.mln.app.ui.stream.viewholders;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.ColorInt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.ui.stream.adapter.PresentableViewHolder;
import com.obdaro.android.mln.app.ui.stream.adapter.ViewHolderFactory;
import com.obdaro.android.mln.app.ui.stream.adapter.hookable.StreamTintHook;
import com.obdaro.android.mln.app.ui.stream.data.FeaturedStreamData;
import com.obdaro.android.mln.app.ui.stream.presenters.FeaturedFeedPresenter;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.tools.data.AppColorUtils;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FeaturedFeedViewHolder extends PresentableViewHolder<FeaturedFeedPresenter.View, FeaturedFeedPresenter> implements FeaturedFeedPresenter.View, StreamTintHook.Tintable, View.OnClickListener {

    /**
     * Inflates featured_widget with attachToRoot false, which leaves attaching the view to the
     * caller; getViewHolderType reports the class so holders can be matched by type.
     */
    public static ViewHolderFactory<FeaturedFeedViewHolder> FACTORY = new ViewHolderFactory<FeaturedFeedViewHolder>() {
        @Override
        public FeaturedFeedViewHolder createViewHolder(ViewGroup container) {
            final View view = LayoutInflater.from(container.getContext()).inflate(R.layout.featured_widget, container, false);
            return new FeaturedFeedViewHolder(view);
        }

        @Override
        public Class<FeaturedFeedViewHolder> getViewHolderType() {
            return FeaturedFeedViewHolder.class;
        }
    };

    private final FrameLayout headerImageFrame;
    private final ImageView headerImage;
    private final TextView headerText;
    private final TextView headerBody;
    private final ViewGroup articleList;

    private final TextView tileText;

    /**
     * One holder per direct child of articleList, in layout order. The position of a row in this
     * immutable list is the index passed to openArticle and the index of the story it shows.
     */
    private final List<ArticleHolder> articles;

    public FeaturedFeedViewHolder(View view) {
        super(view);
        headerImageFrame = (FrameLayout) view.findViewById(R.id.header_image_frame);
        headerImage = (ImageView) view.findViewById(R.id.header_image);
        headerText = (TextView) view.findViewById(R.id.header_title);
        headerBody = (TextView) view.findViewById(R.id.header_body);

        articleList = (ViewGroup) view.findViewById(R.id.article_list);

        tileText = (TextView) view.findViewById(R.id.tile_title);

        // ImageView keeps its color filter across drawable changes, so setting it once here also
        // darkens every image Picasso loads later.
        headerImage.setColorFilter(AppColorUtils.createImageDarkenFilter());

        // Every row shares this holder as its click listener, so onClick tells rows apart by
        // comparing the clicked view with each row's itemView.
        ImmutableList.Builder<ArticleHolder> articleHolders = new ImmutableList.Builder<>();
        final int len = articleList.getChildCount();
        for (int i = 0; i < len; i++) {
            final ArticleHolder articleHolder = new ArticleHolder(articleList.getChildAt(i));
            articleHolder.itemView.setOnClickListener(this);
            articleHolders.add(articleHolder);
        }
        articles = articleHolders.build();

        headerImageFrame.setOnClickListener(this);
        tileText.setOnClickListener(this);
    }

    @Override
    public void setTint(@ColorInt int color) {
        tileText.setTextColor(color);
    }

    @Override
    public void setSectionName(String name) {
        headerText.setText(name);
        // The section name feeds both the header title and the tile's formatted string, so one
        // call updates both.
        tileText.setText(itemView.getContext().getString(R.string.featured_story_tile_title_fmt, name));
    }

    @Override
    public void setHeader(FeaturedStreamData.Header header) {
        // The header's title goes into headerBody, not headerText (which holds the section name);
        // a null or empty title hides the body line.
        if (Strings.isNullOrEmpty(header.title)) {
            headerBody.setVisibility(View.GONE);
        } else {
            headerBody.setVisibility(View.VISIBLE);
            headerBody.setText(header.title);
        }

        // The placeholder shows until the load finishes, and fit() waits for headerImage to be
        // measured before resizing to it.
        Picasso.with(itemView.getContext())
               .load(header.backgroundUrl)
               .centerCrop()
               .placeholder(R.drawable.image_placeholder)
               .fit()
               .into(headerImage);
    }

    @Override
    public void setStories(List<FeaturedStreamData.Story> stories) {
        // An empty list hides the whole container; the rows keep whatever they showed before but
        // are hidden along with their parent.
        if (stories.isEmpty()) {
            articleList.setVisibility(View.GONE);
        } else {
            articleList.setVisibility(View.VISIBLE);

            // Only as many stories as there are rows get bound. Example: with 3 rows and 5
            // stories, rows 0 to 2 show stories 0 to 2 and stories 3 and 4 are dropped; with 3
            // rows and 1 story, row 0 is bound and rows 1 and 2 are hidden by the next loop.
            final int len = Math.min(articles.size(), stories.size());

            int i = 0;

            for (; i < len; i++) {
                final ArticleHolder art = articles.get(i);
                art.setStory(stories.get(i));
            }

            // Starts at stories.size(), so when there are at least as many stories as rows this
            // loop does nothing.
            for (i = stories.size(); i < articles.size(); i++) {
                articles.get(i).hide();
            }
        }

        itemView.requestLayout();
    }

    @Override
    public void openCategory(Category category) {
        final Context context = itemView.getContext();
        // Records the category-open event through the session before the category screen is
        // started.
        final MLNSession session = MLNSession.getExistingInstance(context);
        final Event event = session.getEventFactory().createCategoryOpenEvent(category);
        session.recordEvent(event);

        final Intent intent = MlnUriIntents.forCategory(context, category);
        context.startActivity(intent);
    }

    @Override
    public void openArticle(MlnUri contentUri) {
        final Context context = itemView.getContext();
        // Both intents come from the same content URI and are passed to launchIntents in the order
        // subcategory, then article.
        final Intent subCatIntent = MlnUriIntents.forSubcategory(context, contentUri);
        final Intent artIntent = MlnUriIntents.forArticle(context, contentUri);

        MlnUriIntents.launchIntents(context, subCatIntent, artIntent);
    }

    @Override
    public void onClick(View view) {
        final FeaturedFeedPresenter feedPresenter = getPresenter();

        // Clicks made while no presenter is bound are dropped.
        if (feedPresenter != null) {
            final int id = view.getId();

            if (headerImageFrame.getId() == id) {
                feedPresenter.openHeader();
            } else if (tileText.getId() == id) {
                feedPresenter.openTile();
            } else {
                // Neither the header nor the tile matched, so the view is looked for among the
                // rows; a view that matches no row does nothing.
                int i = 0;

                for (ArticleHolder holder : articles) {
                    if (holder.itemView.equals(view)) {
                        feedPresenter.openArticle(i);
                        break;
                    }
                    i++;
                }
            }
        }
    }

    /**
     * Wraps one article row of the featured layout and binds a single story into it.
     */
    private static class ArticleHolder {
        private final View itemView;
        private final TextView titleView;
        private final TextView bodyView;
        private final ImageView imageView;
        private final View imageFrame;

        public ArticleHolder(View view) {
            itemView = view;

            titleView = (TextView) view.findViewById(R.id.article_title);
            bodyView = (TextView) view.findViewById(R.id.article_body);
            imageView = (ImageView) view.findViewById(R.id.article_image);

            // A row may or may not have an image frame. Without one, the image view itself is what
            // gets shown or hidden.
            final View frame = view.findViewById(R.id.article_image_frame);
            if (frame == null) {
                imageFrame = imageView;
            } else {
                imageFrame = frame;
            }
        }

        public void setStory(FeaturedStreamData.Story story) {
            // Made visible again because hide() may have hidden this row during an earlier bind
            // that had fewer stories.
            itemView.setVisibility(View.VISIBLE);

            titleView.setText(story.title);

            if (Strings.isNullOrEmpty(story.body)) {
                bodyView.setVisibility(View.GONE);
            } else {
                bodyView.setVisibility(View.VISIBLE);
                bodyView.setText(story.body);
            }

            // A null or empty image URL hides the image area and skips the load entirely.
            if (Strings.isNullOrEmpty(story.imageUrl)) {
                imageFrame.setVisibility(View.GONE);
            } else {
                imageFrame.setVisibility(View.VISIBLE);
                Picasso.with(imageView.getContext())
                       .load(story.imageUrl)
                       .centerCrop()
                       .fit()
                       .placeholder(R.drawable.image_placeholder)
                       .into(imageView);
            }
        }

        public void hide() {
            itemView.setVisibility(View.GONE);
        }
    }
}
