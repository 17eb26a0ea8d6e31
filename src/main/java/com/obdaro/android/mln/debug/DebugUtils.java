/*
 * Assembles the styled diagnostic text shown on the debug screen. getDebugTextBlob refreshes the
 * cached heap summary through init, then setText appends sections in a fixed order: app identity,
 * phone and layout, debug flag, session, location, push and weather channels. Each section pulls
 * live values from MobileLocalNews, MLNSession, the push module and the weather module.
 * appendHeader marks section titles bold with spans on the shared SpannableStringBuilder. The only
 * state kept between calls is the static heap summary, which stays null until init runs.
 */
package com.obdaro.android.mln.debug;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DebugUtils {

    /**
     * Cached heap summary written by init. Before the first init call it is null, so
     * appendAppInformation omits the Heap line and getHeapDebugInfo returns null.
     */
    private static String heapDebugInfo = null;
    /**
     * Joda pattern giving millisecond time and a numeric zone offset for the session start and end
     * lines.
     */
    final private static DateTimeFormatter FORMATTER = DateTimeFormat.forPattern("YYYY-MM-dd HH:mm:ss.SSS Z");

    public static void init(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // maxMemory is in bytes, so dividing twice by 1024 gives whole megabytes; for example,
        // 268435456 bytes becomes 256. The memory classes from ActivityManager are already in
        // megabytes, and Locale.US keeps the digit formatting the same whatever the device
        // language.
        final int maxheap = ((int) (Runtime.getRuntime().maxMemory() / 1024 / 1024));
        heapDebugInfo = String.format(Locale.US, "class %d/%d, max %d", activityManager.getMemoryClass(), activityManager.getLargeMemoryClass(), maxheap);
    }

    public static Spannable getDebugTextBlob(Context context) {
        // init runs on every call, so the heap summary is recomputed each time the debug screen
        // resumes.
        init(context);
        final SpannableStringBuilder result = new SpannableStringBuilder();
        setText(context, result);
        return result;
    }

    public static String getHeapDebugInfo() {
        return heapDebugInfo;
    }

    /**
     * The order of these calls sets the section order. appendDebugState adds no header, so its
     * Debug line appears at the end of the Phone Information section, after the layout stats.
     */
    private static void setText(Context context, SpannableStringBuilder result) {
        appendAppIdInformation(context, result);
        appendAppInformation(context, result);
        appendDebugState(context, result);
        appendSessionInformation(context, result);
        appendLocationInformation(context, result);
        appendPushInformation(context, result);
        appendWeatherInformation(context, result);
    }

    private static void appendAppInformation(Context context, SpannableStringBuilder result) {
        appendHeader(context, result, "Phone Information");
        result.append("Model: ").append(MobileLocalNews.getPhoneModel()).append('\n');
        result.append("Phone: ").append(Build.DISPLAY).append("\n");
        result.append("Android: ").append(MobileLocalNews.getOsVersion()).append('\n');
        if (!Strings.isNullOrEmpty(heapDebugInfo)) {
            result.append("Heap: ").append(heapDebugInfo).append('\n');
        }
        appendLayoutStats(context, result);
    }


    private static void appendAppIdInformation(Context context, SpannableStringBuilder result) {
        appendHeader(context, result, "App Information");
        result.append("App Id: " + MobileLocalNews.getAppId());
        if (BuildConfig.TEST_MODE) {
            result.append(" (TEST APP)");
        }
        // The newline comes after the optional test suffix, so the marker stays on the App Id
        // line.
        result.append('\n');

        result.append("App Name: Example News").append('\n');
        result.append("App Version: v4.21.0.4").append('\n');
        result.append("App Version Code: 4908025").append('\n');
        appendFlavorInfo(result);
    }

    private static void appendDebugState(Context context, SpannableStringBuilder result) {
        final MLNSession session = MLNSession.getExistingInstance(context);
        // %b prints true or false, and the tab separates the label from the value.
        result.append(String.format("Debug:\t%b", session.inDebugMode())).append('\n');
    }

    private static void appendPushInformation(Context context, SpannableStringBuilder result) {
        PushModule pushModule = MobileLocalNews.getPushModule();
        appendHeader(context, result, "Push Information");
        result.append("App Supports Push: " + pushModule.doesAppSupportPush()).append('\n');
        result.append("Device Supports Push: " + pushModule.doesDeviceSupportPush()).append('\n');

        // The token is an Optional; or substitutes a readable message when no token is available.
        result.append("Push Token:").append('\n').append(pushModule.getGcmPushToken().or("No Token Available")).append('\n');

        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        // The subscribed value passed to the string resource is true only when the stored opt-in
        // status equals 1.
        result.append("Breaking News Push:")
                .append("\n")
                .append("\t\t")
                .append(context.getString(R.string.debug_user_subscribed, Persistence.getUserOptInStatus(prefs) == 1))
                .append("\n");
    }

    private static void appendSessionInformation(Context context, SpannableStringBuilder result) {
        final MLNSession session = MLNSession.getExistingInstance(context);
        appendHeader(context, result, "Session Information");
        result.append("Run Id:").append('\n').append(session.getSessionId()).append('\n');
        result.append("Session start:").append('\n').append(FORMATTER.print(session.getStartDate())).append('\n');
        result.append("Session end:").append('\n').append(FORMATTER.print(session.getEndDate())).append('\n');

    }

    private static void appendFlavorInfo(SpannableStringBuilder result) {
        // Both markers are fixed local strings, so this line always reads "flavor|t-no|r-no".
        final String reveal = "noReveal";
        final String tools = "noTool";
        result.append("flavor")
                .append("|t-").append(tools.equals("tooled") ? "yes" : "no")
                .append("|r-").append(reveal.equals("reveal") ? "yes" : "no")
                .append('\n');
    }

    private static void appendLayoutStats(Context context, SpannableStringBuilder result) {
        final Resources resources = context.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();

        final float density = metrics.density;
        final String densityBucket;

        // Density is compared exactly against the standard bucket scales, so any other value, such
        // as 2.625, falls through to "unknown".
        if (density == .75f) {
            densityBucket = "ldpi";
        } else if (density == 1.0f) {
            densityBucket = "mdpi";
        } else if (density == 1.5f) {
            densityBucket = "hdpi";
        } else if (density == 2.0f) {
            densityBucket = "xhdpi";
        } else if (density == 3.0f) {
            densityBucket = "xxhdpi";
        } else if (density == 4.0) {
            densityBucket = "xxxhdpi";
        } else {
            densityBucket = "unknown";
        }

        final WindowManager 	windowManager 	= (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display 			windowDisplay 	= windowManager.getDefaultDisplay();
        final Point 			windowSize 		= new Point();

        // getSize fills windowSize with the default display's size in pixels, which the viewport
        // line reports.
        windowDisplay.getSize(windowSize);

        // Width in dp is the pixel width divided by density, truncated to an int: 1080 px at
        // density 3.0 gives 360.
        result.append(context.getString(R.string.debug_layout_screen_width, (int)((float)metrics.widthPixels/metrics.density))).append('\n');
        result.append(context.getString(R.string.debug_layout_denisty, density, densityBucket)).append('\n');
        result.append(context.getString(R.string.debug_layout_viewport_size, windowSize.x, windowSize.y)).append('\n');
    }

    private static void appendLocationInformation(Context context, SpannableStringBuilder result) {
        final Location loc = MobileLocalNews.getDetectedLocation();

        appendHeader(context, result, "Location Information");
        // With no detected location, the provider reads "default location" and both coordinates
        // show -999.
        result.append(context.getString(R.string.debug_location_provider, loc == null ? "default location" : loc.getProvider())).append('\n');
        result.append(context.getString(R.string.debug_lat, loc == null ? "-999" : Double.toString(loc.getLatitude()))).append('\n');
        result.append(context.getString(R.string.debug_lng, loc == null  ? "-999" : Double.toString(loc.getLongitude()))).append('\n');
    }

    private static void appendHeader(Context context, SpannableStringBuilder result, String header) {
        // start is taken before the leading newline, so the bold span covers the blank separator
        // line, the title and its trailing newline.
        int start = result.length();
        result.append('\n').append(header).append('\n');
        int end = result.length();

        StyleSpan span = new StyleSpan(Typeface.BOLD);

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended after the header from inheriting the bold
        // style.
        result.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static void appendWeatherInformation(Context context, SpannableStringBuilder result){

        appendHeader(context, result, "Weather Channels");

        WeatherModule module = MobileLocalNews.getWeatherModule();
        CurrentWeatherState state = module.getState();
        Optional<String> userActiveChannelId = state.getUserActivatedChannelId();
        Optional<WeatherContentChannel> resolvedChannel = state.getResolvedLocationChannel();
        WeatherContentChannel defaultChannel = state.getDefaultChannel();

        final String activeChannel;
        final String activeChannelSource;

        // The active channel comes from the user's choice first, then the location-resolved
        // channel, then the default. For example, with no user id but a resolved channel, the
        // resolved channel's id is shown with source "resolved".
        if(userActiveChannelId.isPresent()){
            activeChannel = userActiveChannelId.get();
            activeChannelSource = "user";
        } else if(resolvedChannel.isPresent()){
            activeChannel = resolvedChannel.get().getChannelId();
            activeChannelSource = "resolved";
        }else {
            activeChannel = defaultChannel.getChannelId();
            activeChannelSource = "default";
        }

        result.append(context.getString(R.string.debug_current_channel,activeChannel,activeChannelSource)).append("\n");

        result.append("\n");

        final String defaultOrResolved;
        final String resolvedChannelSource;
        // Unlike the line above, this ignores the user's choice: it shows the resolved channel, or
        // the default one when location resolution gave none.
        if(resolvedChannel.isPresent()){
            defaultOrResolved = resolvedChannel.get().getChannelId();
            resolvedChannelSource = "from location";
        } else{
            defaultOrResolved = defaultChannel.getChannelId();
            resolvedChannelSource = "from settings";
        }

        result.append(context.getString(R.string.debug_default_channel,defaultOrResolved, resolvedChannelSource)).append("\n");

        appendHeader(context,result, "User Weather Channels");

        ChannelManager<WeatherContentChannel> channelManager = module.getManager();

        List<WeatherContentChannel> allChannels = channelManager.getAllChannels();
        // Channels are numbered from 1, in the order getAllChannels returns them.
        int num = 1;

        for(WeatherContentChannel channel: allChannels){
            final String systemPush;
            // The c- marker reflects the channel's own push flag; the u- marker reflects the
            // user's push setting, read from the manager's config for that channel id.
            if(channel.isPushEnabled()){
                systemPush = "c-yes";
            }else {
                systemPush = "c-no";
            }
            final String channelUserPush;
            final boolean isUserPush = channelManager.getConfig(channel.getChannelId()).isUserPush();
            if(isUserPush){
                channelUserPush = "u-yes";
            }else {
                channelUserPush = "u-no";
            }

            // Derived from the same isUserPush value, so "Enabled" appears exactly when the entry
            // shows u-yes.
            String serverState = isUserPush ? "Enabled" : "Disabled";

            result.append(context.getString(R.string.debug_user_channel,num,channel.getChannelId(),systemPush, channelUserPush,channel.getName(), serverState));
            // A blank line separates consecutive channel entries.
            result.append("\n\n");

            num++;
        }

    }

}
