/*
 * Shows one category tile in the stream list and opens that category when the tile is tapped.
 * FACTORY inflates the tile layout and builds the holder, whose constructor caches the child
 * views, darkens the image and makes the holder the tile's click listener. The holder implements
 * the presenter's TileView, so text, image, aspect ratio and navigation all arrive through those
 * methods. A click is passed on to the attached presenter's launchNavigation.
 */
package com.obdaro.android.mln.app.ui.stream.viewholders;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.ui.stream.adapter.PresentableViewHolder;
import com.obdaro.android.mln.app.ui.stream.adapter.ViewHolderFactory;
import com.obdaro.android.mln.app.ui.stream.adapter.hookable.StreamTintHook;
import com.obdaro.android.mln.app.ui.stream.presenters.CategoryTilePresenter;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.views.AspectFrameLayout;
import com.obdaro.android.tools.data.AppColorUtils;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.squareup.picasso.Picasso;

public class CategoryViewHolder extends PresentableViewHolder<CategoryTilePresenter.TileView, CategoryTilePresenter> implements CategoryTilePresenter.TileView, StreamTintHook.Tintable, View.OnClickListener {

    public static final ViewHolderFactory<CategoryViewHolder> FACTORY = new ViewHolderFactory<CategoryViewHolder>() {
        @Override
        public CategoryViewHolder createViewHolder(ViewGroup parent) {
            LayoutInflater factory = LayoutInflater.from(parent.getContext());
            // Passing the parent with attachToRoot false gives the view the parent's layout params
            // without adding it to the parent.
            View view = factory.inflate(R.layout.update_category_tile, parent, false);
            return new CategoryViewHolder(view);
        }

        @Override
        public Class<CategoryViewHolder> getViewHolderType() {
            return CategoryViewHolder.class;
        }
    };
    private final TextView titleView;
    private final TextView descriptionView;
    private final AspectFrameLayout imageFrameView;
    private final ImageView imageView;

    public CategoryViewHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.title);
        descriptionView = (TextView) itemView.findViewById(R.id.category_description);
        imageFrameView = (AspectFrameLayout) itemView.findViewById(R.id.image_frame);
        imageView = (ImageView) itemView.findViewById(R.id.image);
        // The filter is set once here, so every drawable shown in this view is darkened, the
        // placeholder included.
        imageView.setColorFilter(AppColorUtils.createImageDarkenFilter());
        itemView.setOnClickListener(this);
    }

    @Override
    public void setTitle(@Nullable String title) {
        titleView.setText(title);
    }

    @Override
    public void setDescription(@Nullable String description) {
        descriptionView.setText(description);
    }

    @Override
    public void setImage(@Nullable String imageUrl) {
        // fit() sizes the request to the view's measured bounds, and centerCrop fills those
        // bounds, trimming whatever overflows; the placeholder shows until loading finishes.
        Picasso.with(itemView.getContext()).load(imageUrl)
                .placeholder(R.drawable.image_placeholder)
                .fit()
                .centerCrop()
                .into(imageView);
    }

    @Override
    public void setWide(boolean wide) {
        // The ratio is a dimension resource holding a float, so it is read as a raw TypedValue
        // rather than as pixels.
        final int ratioRes = wide ? R.dimen.wide_image_ratio : R.dimen.standard_image_ratio;
        final Resources resources = itemView.getResources();
        final TypedValue outValue = new TypedValue();
        // With resolveRefs set to true, a resource that points to another value is followed to its
        // final float before getFloat reads it.
        resources.getValue(ratioRes, outValue, true);
        imageFrameView.setRatio(outValue.getFloat());
    }

    @Override
    public void navigateToCategory(MlnUri uri) {
        // The category is looked up again from the content retriever by the URI's category filter,
        // and only the first match is used.
        final Optional<Category> categoryOptional = FluentIterable.from(MobileLocalNews.getContentRetriever().getCategories())
                .firstMatch(RxDataUtils.filterAsPredicate(uri.getCategoryFilter()));
        // If no known category matches the filter, nothing is recorded and no screen opens.
        if (categoryOptional.isPresent()) {
            final Category category = categoryOptional.get();
            final Context context = itemView.getContext();
            final MLNSession session = MLNSession.getExistingInstance(context);
            final Event event = session.getEventFactory().createCategoryOpenEvent(category);
            // The open event is recorded before the activity starts, so it is logged whether or
            // not the new screen later loads.
            session.recordEvent(event);
            final Intent intent = MlnUriIntents.forCategory(context, category);
            context.startActivity(intent);
        }
    }

    @Override
    public void setTint(@ColorInt int tint) {
        // The tint changes only the title's text colour; the description and image keep their own
        // colours.
        titleView.setTextColor(tint);
    }

    @Override
    public void onClick(View v) {
        CategoryTilePresenter presenter = getPresenter();
        // A holder that is not bound may have no presenter, and then the click does nothing.
        if(presenter != null) {
            presenter.launchNavigation();
        }
    }
}
