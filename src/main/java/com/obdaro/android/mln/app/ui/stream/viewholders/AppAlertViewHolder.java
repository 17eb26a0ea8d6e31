/*
 * Shows one alert row in the stream: a title, an icon from a URL or a built-in type, and a
 * background image tinted by either the stream colour or the alert severity. The presenter pushes
 * content through the AppAlertView setters and gets clicks back through launchAlert, after which
 * it may call launchUri to open one or more screens. Background images load through Picasso. On
 * success the loaded drawable is wrapped in a darkening FilterDrawable. Each tint change reapplies
 * the active colour to the image, or to a plain darkened colour when there is no image, and to the
 * icon's background.
 */
package com.obdaro.android.mln.app.ui.stream.viewholders;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.graphics.ColorUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.ui.stream.adapter.PresentableViewHolder;
import com.obdaro.android.mln.app.ui.stream.adapter.ViewHolderFactory;
import com.obdaro.android.mln.app.ui.stream.adapter.hookable.StreamTintHook;
import com.obdaro.android.mln.app.ui.stream.presenters.alerts.AlertPresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.alerts.AppAlertView;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.views.FilterDrawable;
import com.obdaro.android.tools.picasso.WeakCallback;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.collect.ImmutableList;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AppAlertViewHolder extends PresentableViewHolder<AppAlertView, AlertPresenter>
        implements AppAlertView, StreamTintHook.Tintable, View.OnClickListener {

    public static final ViewHolderFactory<AppAlertViewHolder> FACTORY = new ViewHolderFactory<AppAlertViewHolder>() {
        @Override
        public AppAlertViewHolder createViewHolder(ViewGroup parent) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.alert_layout, parent, false);
            return new AppAlertViewHolder(view);
        }

        @Override
        public Class<AppAlertViewHolder> getViewHolderType() {
            return AppAlertViewHolder.class;
        }
    };
    /**
     * Black at alpha 102 of 255. It is the DARKEN filter colour for loaded images, and is also
     * composited over the tint as the plain background colour when no image is present.
     */
    private final int COLOR_BACKGROUND_DARKEN = ColorUtils.setAlphaComponent(Color.BLACK, 102);
    /**
     * Alpha out of 255 set on the icon's background drawable each time it is tinted.
     */
    private final int ALPHA_ICON_BACKGROUND = 163;
    /**
     * Runs when a background load ends. On success Picasso has already put the loaded drawable
     * into backgroundView, so it is taken back out, wrapped in darkenDrawable, and the wrapper
     * becomes the view's drawable. On error the view keeps what it had and only the tint is
     * refreshed.
     */
    private final Callback backgroundCallback = new Callback() {
        @Override
        public void onSuccess() {
            final Drawable backgroundDrawable = backgroundView.getDrawable();
            backgroundView.setImageDrawable(darkenDrawable);
            darkenDrawable.setSourceDrawable(backgroundDrawable);
            tintBackgroundImage();
        }

        @Override
        public void onError() {
            tintBackgroundImage();
        }
    };
    private final ImageView backgroundView;
    private final ImageView iconView;
    private final TextView titleView;
    /**
     * One wrapper per holder, reused across binds; its source is swapped on each successful load
     * and cleared when the background URL is null.
     */
    private final FilterDrawable darkenDrawable;
    /**
     * Tint from the stream via setTint; setSeverity(null) falls back to it.
     */
    @ColorInt
    private int baseTint;
    /**
     * Colour now applied to the background and the icon background: baseTint or a severity colour,
     * whichever was set last.
     */
    @ColorInt
    private int tintColor;

    public AppAlertViewHolder(View itemView) {
        super(itemView);
        this.backgroundView = (ImageView) itemView.findViewById(R.id.alert_background);
        this.iconView = (ImageView) itemView.findViewById(R.id.alert_icon);
        this.titleView = (TextView) itemView.findViewById(R.id.alert_text);
        this.darkenDrawable = new FilterDrawable(new PorterDuffColorFilter(COLOR_BACKGROUND_DARKEN, Mode.DARKEN));
        // Clicks anywhere on the row go to onClick, which forwards them to the presenter.
        itemView.setOnClickListener(this);
    }

    @Override
    public void setSeverity(@Nullable Severity severity) {
        // Example: HIGH resolves R.color.app_red, while null restores the stream tint instead of
        // keeping the last severity colour.
        int colorFilter = severity == null ? baseTint : getTintForSeverity(severity);
        setActiveTint(colorFilter);
    }

    @Override
    public void setIcon(@Nullable String url) {
        // A URL is loaded at the alert_icon_size dimension and scaled to fit inside it. A null URL
        // cancels any pending load before clearing, so a late result cannot repaint the emptied
        // icon.
        if (url != null) {
            Picasso.with(itemView.getContext())
                    .load(url)
                    .resizeDimen(R.dimen.alert_icon_size, R.dimen.alert_icon_size)
                    .centerInside()
                    .into(iconView);
        } else {
            Picasso.with(itemView.getContext()).cancelRequest(iconView);
            iconView.setImageDrawable(null);
        }
    }

    @Override
    public void setIcon(@Nullable Icon iconType) {
        // Cancelled first so that a URL load still running from an earlier bind cannot overwrite
        // the resource icon.
        Picasso.with(itemView.getContext()).cancelRequest(iconView);
        if (iconType != null) {
            iconView.setImageResource(getIconForType(iconType));
        } else {
            iconView.setImageDrawable(null);
        }
    }

    @Override
    public void setBackground(@Nullable String backgroundUrl) {
        Picasso picasso = Picasso.with(itemView.getContext());
        // Any earlier load into this recycled view is cancelled before the new one starts.
        picasso.cancelRequest(backgroundView);
        if (backgroundUrl == null) {
            // Clearing the wrapper's source as well keeps it from holding on to the previous
            // image.
            backgroundView.setImageDrawable(null);
            darkenDrawable.setSourceDrawable(null);
        } else {
            Picasso.with(itemView.getContext())
                    .load(backgroundUrl)
                    .fit()
                    .centerCrop()
                    .into(backgroundView, new WeakCallback(backgroundCallback));
        }
        // Runs for both branches. With no image it paints the darkened tint colour; while a load
        // is pending it tints whatever drawable is still there, and backgroundCallback repeats
        // this when the load ends.
        tintBackgroundImage();
    }

    @Override
    public void setAlertTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void launchUri(MlnUri... uri) {
        Context context = itemView.getContext();
        // Each URI becomes one Intent, in the order given, forming a back stack.
        ImmutableList.Builder<Intent> stackBuilder = ImmutableList.builder();
        for (MlnUri each : uri) {
            stackBuilder.add(MlnUriIntents.forUri(context, each));
        }
        final List<Intent> intentStack = stackBuilder.build();

        // Zero URIs throws; one starts a single activity; two or more go to
        // MlnUriIntents.launchIntents as a stack.
        if (intentStack.isEmpty()) {
            throw new IllegalStateException("Can't launch an empty uri");
        } else if (intentStack.size() == 1) {
            context.startActivity(intentStack.get(0));
        } else {
            MlnUriIntents.launchIntents(context, intentStack);
        }
    }

    @Override
    public void setTint(@ColorInt int tintColor) {
        // Kept as baseTint so a later setSeverity(null) can return to it; applying it also
        // replaces any severity colour on screen.
        this.baseTint = tintColor;
        setActiveTint(baseTint);
    }

    @Override
    public void onClick(View v) {
        AlertPresenter presenter = getPresenter();
        // A holder with no bound presenter ignores the click.
        if (presenter != null) {
            presenter.launchAlert();
        }
    }

    /**
     * Single path for changing the active colour, so the background and the icon background update
     * together.
     */
    private void setActiveTint(@ColorInt int tintColor) {
        this.tintColor = tintColor;
        tintBackgroundImage();
        tintIconBackground();
    }

    private void tintIconBackground() {
        final Drawable iconBackground = iconView.getBackground();
        // Layouts whose icon has no background drawable are skipped.
        if(iconBackground != null) {
            iconBackground.setColorFilter(tintColor, Mode.SRC_ATOP);
            iconBackground.setAlpha(ALPHA_ICON_BACKGROUND);
        }
    }

    private void tintBackgroundImage() {
        Drawable background = backgroundView.getDrawable();
        // After a successful load the view's drawable is darkenDrawable, so the tint goes on the
        // image it wraps rather than on the wrapper.
        if (background != null && background instanceof FilterDrawable) {
            FilterDrawable filterDrawable = (FilterDrawable) background;
            background = filterDrawable.getSourceDrawable();
        }

        // No image: the view's background colour becomes the translucent black composited over the
        // tint, so the row still looks darkened and tinted.
        if (background == null) {
            int darkenedBackground = ColorUtils.compositeColors(COLOR_BACKGROUND_DARKEN, tintColor);
            backgroundView.setBackgroundColor(darkenedBackground);
        } else {
            // Image present: the tint is laid over at alpha 153 with SRC_OVER, then invalidated so
            // the change draws without a new load.
            background.setColorFilter(ColorUtils.setAlphaComponent(tintColor, 153), Mode.SRC_OVER);
            background.invalidateSelf();
        }
    }

    @DrawableRes
    private int getIconForType(Icon type) {
        // Maps each icon type to a bundled drawable; a value with no case throws
        // IllegalArgumentException.
        switch (type) {
            case NEWS:
                return R.drawable.icon_alert_news;
            case WEATHER:
                return R.drawable.icon_alert_weather;
            case DEFAULT:
                return R.drawable.icon_alert_default;
            default:
                throw new IllegalArgumentException("Unknown icon type " + type);
        }
    }

    private
    @ColorInt
    int getTintForSeverity(Severity severity) {
        int colorRes;
        // LOW, MEDIUM and HIGH map to green, yellow and red colour resources; any other value
        // throws.
        switch (severity) {
            case LOW:
                colorRes = R.color.app_green;
                break;
            case MEDIUM:
                colorRes = R.color.app_yellow;
                break;
            case HIGH:
                colorRes = R.color.app_red;
                break;
            default:
                throw new IllegalArgumentException("Unknown severity " + severity);
        }
        // The resource id is resolved to a colour from the item view's resources on every call.
        return itemView.getResources().getColor(colorRes);
    }
}
