/*
 * An auto-complete field that offers each Back key release seen before the input method to an
 * optional listener, consuming it when the listener returns true and otherwise passing it on to
 * the normal handling.
 */
package com.obdaro.android.mln.app.ui.weather.search;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * The weather location search field: lets its owner handle the Back key while the keyboard is up.
 */
public class WeatherSearchCompleteView extends AppCompatAutoCompleteTextView {

    public interface OnBackListener {
        /**
         * @return true when the Back press was handled
         */
        boolean onBackPressed();
    }

    private OnBackListener onBackListener;

    public WeatherSearchCompleteView(Context context) {
        super(context);
    }

    public WeatherSearchCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeatherSearchCompleteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnBackListener(OnBackListener listener) {
        onBackListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only ACTION_UP is offered, so the matching ACTION_DOWN still reaches super; with no
        // listener set, every key goes to super unchanged.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && onBackListener != null && onBackListener.onBackPressed()) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
