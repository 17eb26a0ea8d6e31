package com.obdaro.android.mln.app.ui.homescreen;

import android.support.annotation.Nullable;

import com.google.common.base.Strings;

import java.util.Locale;

/**
 * The layouts of the home screen's category selector. FEATURED (the first category shown as a
 * featured feed, the others as tiles) is the default.
 */
public enum SelectorStyleType {
    FEATURED,
    POWER_STRIP,
    TILES,
    THE_HIGHLIGHTER;

    public static final SelectorStyleType DEFAULT = FEATURED;

    /** The style of a name in any case, as setStyle reads it; null or empty gives the {@link #DEFAULT} style. */
    public static SelectorStyleType parseStyle(@Nullable String styleName) {
        return Strings.isNullOrEmpty(styleName) ? DEFAULT : valueOf(styleName.toUpperCase(Locale.US));
    }

    public static SelectorStyle createStyleForType(SelectorStyleType type, boolean useWideScreenLayout) {
        switch (type) {
            case POWER_STRIP:
                return new PowerStripStyle();
            case TILES:
                return new TilesStyle(useWideScreenLayout);
            case THE_HIGHLIGHTER:
                return new HighlighterStyle(useWideScreenLayout);
            case FEATURED:
            default:
                return new FeaturedStyle(useWideScreenLayout);
        }
    }
}
