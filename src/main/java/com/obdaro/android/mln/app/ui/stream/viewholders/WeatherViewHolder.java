/*
 * Shows the weather widget in the stream: a delayed loading or error indicator, the location name,
 * current conditions and a forecast strip. A layout_wide_mode resource chooses between two
 * layouts. The presenter drives it through showLoading, animateLoading, hideLoading,
 * setWeatherLocation, setWeatherData and setHasCurrentWeather. Taps and long presses go back to
 * the presenter as changeLocation or launchWeatherView, and launchWeatherChooser and
 * launchCurrentWeather start the matching activities. The spinner drawable is created lazily,
 * shared across the loading calls, and revealed only after a delay that hideLoading can cancel.
 */
package com.obdaro.android.mln.app.ui.stream.viewholders;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.ChannelSelectionActivity;
import com.obdaro.android.mln.app.ui.stream.adapter.PresentableViewHolder;
import com.obdaro.android.mln.app.ui.stream.adapter.ViewHolderFactory;
import com.obdaro.android.mln.app.ui.stream.adapter.hookable.StreamTintHook;
import com.obdaro.android.mln.app.ui.stream.presenters.WeatherStreamPresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.WeatherWidgetData;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.views.WeatherForecastView;
import com.obdaro.mlndata.uri.MlnUri;
import com.squareup.picasso.Picasso;

public class WeatherViewHolder extends PresentableViewHolder<WeatherStreamPresenter.WeatherView, WeatherStreamPresenter> implements WeatherStreamPresenter.WeatherView, StreamTintHook.Tintable, View.OnClickListener, View.OnLongClickListener {

    public static final ViewHolderFactory<WeatherViewHolder> FACTORY = new ViewHolderFactory<WeatherViewHolder>() {
        @Override
        public WeatherViewHolder createViewHolder(ViewGroup container) {
            final View itemView = LayoutInflater
                    .from(container.getContext())
                    .inflate(R.layout.weather_widget, container, false);
            return new WeatherViewHolder(itemView);
        }

        @Override
        public Class<WeatherViewHolder> getViewHolderType() {
            return WeatherViewHolder.class;
        }
    };

    /**
     * Created on first use by getLoadingAnimation and reused afterwards, so showLoading,
     * animateLoading and hideLoading all start and stop the same drawable.
     */
    private AnimationDrawable loadingAnimation;
    /**
     * Posted by showLoading with a 500 ms delay and removed by hideLoading. A load that ends early
     * never reveals the spinner: show at 0 ms and hide at 300 ms removes the callback, and the
     * view stays GONE.
     */
    private final Runnable loadingDelayApplier = new Runnable() {
        @Override
        public void run() {
            statusView.setVisibility(View.VISIBLE);
        }
    };

    private final View weatherWidget;
    private final ImageView statusView;
    private final TextView locationNameView;
    private final TextView changeLocationView;
    private final View rightNowView;
    private final View currentConditionsDivider;
    private final ImageView currentConditionIconView;
    private final TextView currentTempView;
    private final TextView currentConditionTextView;
    private final WeatherForecastView forecastsView;

    /**
     * Read once from resources. It decides whether rightNowView can ever be visible and whether
     * the high and low spans exist.
     */
    private final boolean wideMode;
    private final CharacterStyle highTempStyle;
    private final CharacterStyle lowTempStyle;

    public WeatherViewHolder(View itemView) {
        super(itemView);

        weatherWidget = itemView.findViewById(R.id.weather_widget);
        statusView = itemView.findViewById(R.id.spinner_image);

        locationNameView = itemView.findViewById(R.id.location_name);
        changeLocationView = itemView.findViewById(R.id.change_location);
        rightNowView = itemView.findViewById(R.id.right_now);

        currentConditionsDivider = itemView.findViewById(R.id.current_divider);
        currentConditionIconView = itemView.findViewById(R.id.condition_icon);
        currentTempView = itemView.findViewById(R.id.current_temp);
        currentConditionTextView = itemView.findViewById(R.id.current_condition_text);
        forecastsView = itemView.findViewById(R.id.forecasts);

        wideMode = itemView.getResources().getBoolean(R.bool.layout_wide_mode);

        // The spans are built only in wide mode. In narrow mode they stay null, and only
        // setWideConditions uses them, which setCondition calls only when wideMode is true.
        if (wideMode) {
            highTempStyle = new StyleSpan(Typeface.BOLD);
            lowTempStyle = new ForegroundColorSpan(ContextCompat.getColor(itemView.getContext(), R.color.light_blue));
            rightNowView.setVisibility(View.GONE);
        } else {
            highTempStyle = null;
            lowTempStyle = null;
        }

        // A long press on the whole item always leads to a location change. A plain click on the
        // item is enabled only through setHasCurrentWeather.
        this.itemView.setOnLongClickListener(this);
        changeLocationView.setOnClickListener(this);
    }

    @Override
    public void showLoading(boolean isError) {
        // The error icon is shown at once. The loading drawable is set but stays hidden until the
        // delayed runnable runs, and it does not animate until animateLoading(true).
        if (isError) {
            final int resource = R.drawable.widget_network_error_icn;

            statusView.setImageResource(resource);
            statusView.setVisibility(View.VISIBLE);
        } else {
            final AnimationDrawable loadingAnimation = getLoadingAnimation();

            statusView.setImageDrawable(loadingAnimation);
            statusView.postDelayed(loadingDelayApplier, 500);
        }
    }

    @Override
    public void hideLoading() {
        // Stops the animation, cancels any pending reveal, clears the drawable and then hides the
        // view, so a reveal already queued cannot show an empty view.
        getLoadingAnimation().stop();
        statusView.removeCallbacks(loadingDelayApplier);
        statusView.setImageDrawable(null);
        statusView.setVisibility(View.GONE);
    }

    @Override
    public void animateLoading(boolean active) {
        final AnimationDrawable loading = getLoadingAnimation();

        if (active) {
            loading.start();
        } else {
            loading.stop();
        }
    }

    @Override
    public void setWeatherLocation(@Nullable String locationDescription) {
        locationNameView.setText(locationDescription);
    }

    @Override
    public void setWeatherData(@Nullable WeatherWidgetData data) {
        if (data == null) {
            // With no data the content becomes INVISIBLE, which keeps its space in the layout; in
            // wide mode rightNowView stays GONE in both branches.
            rightNowView.setVisibility(wideMode ? View.GONE : View.INVISIBLE);
            currentConditionIconView.setVisibility(View.INVISIBLE);
            currentTempView.setVisibility(View.INVISIBLE);
            currentConditionTextView.setVisibility(View.INVISIBLE);
            currentConditionsDivider.setVisibility(View.INVISIBLE);
            forecastsView.setVisibility(View.INVISIBLE);
        } else {
            rightNowView.setVisibility(wideMode ? View.GONE : View.VISIBLE);
            currentConditionIconView.setVisibility(View.VISIBLE);
            currentTempView.setVisibility(View.VISIBLE);
            currentConditionTextView.setVisibility(View.VISIBLE);
            currentConditionsDivider.setVisibility(View.VISIBLE);
            forecastsView.setVisibility(View.VISIBLE);

            // setCondition fills the text, icon and temperature; the forecast views are filled
            // separately from the same data.
            setCondition(data.getConditions());

            forecastsView.setForecasts(data.getForecasts());
        }
    }

    @Override
    public void setHasCurrentWeather(boolean hasCurrentWeather) {
        // Only with current weather does a tap on the item reach onClick and so launchWeatherView.
        // Without it a tap does nothing, while a long press still works.
        if (hasCurrentWeather) {
            itemView.setOnClickListener(this);
        } else {
            itemView.setOnClickListener(null);
        }
    }

    @Override
    public void launchWeatherChooser() {
        final Context context = itemView.getContext();
        final Intent newLocation = ChannelSelectionActivity.newIntent(context);
        context.startActivity(newLocation);
    }

    @Override
    public void launchCurrentWeather(MlnUri weatherUri) {
        final Context context = itemView.getContext();
        final MLNSession session = MLNSession.getExistingInstance(context);
        // The click event is recorded through the session before the weather screen is started
        // from weatherUri.
        final Event clickedEvent = session.getEventFactory().createWeatherWidgetClickedEvent();
        session.recordEvent(clickedEvent);

        final Intent weatherWantToView = MlnUriIntents.forUri(context, weatherUri);

        context.startActivity(weatherWantToView);
    }

    @Override
    public void setTint(@ColorInt int color) {
        locationNameView.setTextColor(color);
    }

    @Override
    public void onClick(View view) {
        final WeatherStreamPresenter presenter = getPresenter();
        if (presenter != null) {
            // changeLocationView asks for a location change; any other clicked view, which here
            // can only be the item itself, opens the weather view.
            if (changeLocationView.equals(view)) {
                presenter.changeLocation();
            } else {
                presenter.launchWeatherView();
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning true consumes the long press, so the same touch does not also deliver a click.
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

        final WeatherStreamPresenter presenter = getPresenter();
        if (presenter != null) {
            presenter.changeLocation();
        }

        return true;
    }

    private AnimationDrawable getLoadingAnimation() {
        if (loadingAnimation == null) {
            // The cast needs animated_weather_spinner to inflate as an AnimationDrawable; any
            // other drawable type throws ClassCastException here.
            loadingAnimation = (AnimationDrawable) ContextCompat.getDrawable(itemView.getContext(), R.drawable.animated_weather_spinner);
        }

        return loadingAnimation;
    }

    private void setWideConditions(Resources resources, String condition, int high, int low) {
        final String highFormatted = resources.getString(R.string.temperature_format_high, high);
        final String lowFormatted = resources.getString(R.string.temperature_format_low, low);
        // The condition and both formatted temperatures are joined by the full_conditions format,
        // and each temperature is then found again inside the result.
        final String fullConditions = resources.getString(R.string.full_conditions, condition, highFormatted, lowFormatted);

        // indexOf gives where each span starts. Example: if the full string were "Sunny H:20 L:12"
        // with high "H:20" and low "L:12", the bold span covers 6 to 10 and the colored span
        // covers 11 to 15.
        final int highTempStart = fullConditions.indexOf(highFormatted);
        final int lowTempStart = fullConditions.indexOf(lowFormatted);

        final SpannableString conditionString = new SpannableString(fullConditions);

        conditionString.setSpan(highTempStyle, highTempStart, highTempStart + highFormatted.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        conditionString.setSpan(lowTempStyle, lowTempStart, lowTempStart + lowFormatted.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        currentConditionTextView.setText(conditionString);
    }

    private void setCondition(WeatherWidgetData.Conditions conditions) {
        final Resources resources = itemView.getResources();

        // The styled line needs wide mode and both high and low values; otherwise only the bare
        // condition text is shown.
        if (wideMode && conditions.high.isPresent() && conditions.low.isPresent()) {
            setWideConditions(resources, conditions.condition, conditions.high.get(), conditions.low.get());
        } else {
            currentConditionTextView.setText(conditions.condition);
        }

        // fit() with centerInside scales the icon to fit fully within currentConditionIconView
        // once the view has been measured.
        Picasso.with(itemView.getContext())
               .load(conditions.iconUrl)
               .fit()
               .centerInside()
               .into(currentConditionIconView);

        currentTempView.setText(resources.getString(R.string.temperature_format, conditions.temperature));
    }
}
