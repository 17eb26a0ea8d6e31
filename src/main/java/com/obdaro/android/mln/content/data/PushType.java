/*
 * Ties each push type key to two drawable resources, one icon for a single notification and one
 * for stacked notifications. It also converts the raw key text found in push attributes into the
 * enum.
 */
package com.obdaro.android.mln.content.data;

import android.support.annotation.DrawableRes;

import com.obdaro.android.mln.R;
import com.google.common.base.Strings;

/**
 * There are currently 2 supported push types
 * <ul>
 * <li>"wx": Weather</li>
 * <li>"news": Breaking News</li>
 * </ul>
 * <p>
 * Any other value is treated as {@link #OTHER}
 */
public enum PushType {
    WEATHER("wx", R.drawable.weather_icn, R.drawable.weather_stack_icn),
    NEWS("news", R.drawable.notification_icn, R.drawable.notification_stack_icn),
    OTHER("other", R.drawable.notification_icn, R.drawable.notification_stack_icn);

    @DrawableRes final int icon;
    @DrawableRes final int stackIcon;
    final String key;

    PushType(String key,@DrawableRes final int icon,  @DrawableRes final int stackIcon) {
        this.key = key;
        this.icon = icon;
        this.stackIcon = stackIcon;
    }

    @DrawableRes
    public int getIcon() {
        return icon;
    }

    @DrawableRes
    public int getStackIcon() {
        return stackIcon;
    }

    public String getKey() {
        return key;
    }

    /**
     * The null or empty check comes first because a switch on a null String throws
     * NullPointerException. Matching is exact and case-sensitive, so "WX" falls to the default
     * branch, and so does "other" itself, giving OTHER.
     */
    public static PushType parse(String pushType) {
        if(Strings.isNullOrEmpty(pushType)){
            return OTHER;
        }
        switch (pushType) {
            case "wx":
                return WEATHER;
            case "news":
                return NEWS;
            default:
                return OTHER;
        }
    }
}
