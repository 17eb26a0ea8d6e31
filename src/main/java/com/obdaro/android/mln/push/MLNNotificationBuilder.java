/*
 * Turns a PushMessage into an Android Notification. Callers chain unreadTitles, makeNoise and
 * vibrate, then call build. A non-empty unread list selects a stacked inbox style that opens the
 * push list; otherwise a single style with a big picture or big text opens the push's own url.
 * build downloads images synchronously with Picasso's blocking get(), which must not run on the
 * main thread.
 */
package com.obdaro.android.mln.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.MLNReceiver;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.data.PushMessage;
import com.obdaro.android.mln.content.data.PushType;
import com.obdaro.android.mln.views.CircleTransform;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.uri.MlnJumpUri;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.uri.MlnUris;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.squareup.picasso.Picasso;

import java.util.List;

import timber.log.Timber;

public class MLNNotificationBuilder {

    private final PushMessage message;
    private final PushType type;
    private final String title;
    private final Optional<MlnUri> contentUri;
    /**
     * Absent means a single notification. When present, the list holds only older titles, never
     * the current one.
     */
    private Optional<List<String>> unreadTitles = Optional.absent();
    /**
     * Sound and vibration both start off, so a builder given no options produces a silent
     * notification.
     */
    private boolean soundEnabled = false;
    private boolean vibrateEnabled = false;

    public MLNNotificationBuilder(final PushMessage pushMessage) {
        this.message = pushMessage;
        this.type = pushMessage.getAttributes().getType();
        this.title = pushMessage.getContent().getTitle();
        this.contentUri = MlnUris.tryParseUri(pushMessage.getAttributes().getUrl());
    }

    /**
     * Null and empty lists both become absent, so an empty stack falls back to the single style.
     */
    public MLNNotificationBuilder unreadTitles(@Nullable final List<String> titles) {
        if (titles == null || titles.isEmpty()) {
            unreadTitles = Optional.absent();
        } else {
            unreadTitles = Optional.of(titles);
        }
        return this;
    }

    public MLNNotificationBuilder makeNoise(final boolean makeNoise) {
        this.soundEnabled = makeNoise;
        return this;
    }

    public MLNNotificationBuilder vibrate(final boolean vibrate) {
        this.vibrateEnabled = vibrate;
        return this;
    }

    public Notification build(final Context context) {
        final boolean isStackNotification = unreadTitles.isPresent();
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle("NWCN")
                .setContentText(title)
                .setTicker(title)
                .setAutoCancel(true);

        if (isStackNotification) {
            builder.setSmallIcon(type.getStackIcon());
            applyStackNotificationStyle(context, builder);
            applyStackInteractions(context, builder);
        } else if (!isStackNotification) {
            builder.setSmallIcon(type.getIcon());
            applySingleNotificationStyle(context, builder);
            applySingleInteractions(context, builder);
        }
        applySoundOptions(context, builder);
        // The delete intent is a broadcast built by MLNReceiver.clearPushIntent for this type.
        // Using the type ordinal as request code with FLAG_CANCEL_CURRENT means a newer
        // notification of the same type replaces the earlier pending delete intent.
        final Intent deleteIntent = MLNReceiver.clearPushIntent(context, type);
        final int reqCode = type.ordinal();
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reqCode,
                deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setDeleteIntent(pendingIntent);

        return builder.build();
    }

    /**
     * The same url is fetched twice: once as a 192x192 circular large icon and once at full size
     * for the big picture. If the full image fails, the style falls back to big text.
     * bigLargeIcon(null) hides the large icon while expanded.
     */
    private void applySingleNotificationStyle(final Context context, final NotificationCompat.Builder builder) {
        final String imageUrl = message.getContent().getImageUrl();
        final Optional<Bitmap> pushIcon = getPushImageIcon(context, imageUrl);
        if (pushIcon.isPresent()) {
            builder.setLargeIcon(pushIcon.get());
        }
        final Optional<Bitmap> remoteImage = getRemotePushImage(context, imageUrl);
        final NotificationCompat.Style notificationStyle;
        if (remoteImage.isPresent()) {
            notificationStyle = new NotificationCompat.BigPictureStyle()
                    .setBigContentTitle("NWCN")
                    .setSummaryText(title)
                    .bigPicture(remoteImage.get())
                    .bigLargeIcon(null);
        } else {
            notificationStyle = new NotificationCompat.BigTextStyle()
                    .setBigContentTitle("NWCN")
                    .bigText(title);
        }
        builder.setStyle(notificationStyle);
    }

    private void applySingleInteractions(final Context context, final NotificationCompat.Builder builder) {
        final PendingIntent updateChannelsPendingIntent = getPendingRouterIntent(context, contentUri, title);
        builder.setContentIntent(updateChannelsPendingIntent);
    }

    /**
     * For example, three older titles give a stackSize of 4 and the summary "4 News Alerts". The
     * lines are the current title, then the older titles in stored order, then the action line
     * from resources.
     */
    private void applyStackNotificationStyle(final Context context, final NotificationCompat.Builder builder) {
        final List<String> titles = unreadTitles.get();
        final int stackSize = titles.size() + 1;
        final String lastNPushTypeMsg;
        if (PushType.NEWS.equals(type)) {
            lastNPushTypeMsg = "%d News Alerts";
        } else if (PushType.WEATHER.equals(type)) {
            lastNPushTypeMsg = "%d Weather Alerts";
        } else {
            lastNPushTypeMsg = "%d Alerts";
        }
        final String stackSummary = String.format(lastNPushTypeMsg, stackSize);
        builder.setContentText(stackSummary);

        final NotificationCompat.InboxStyle notificationStyle = new NotificationCompat.InboxStyle() // make big iff stack
                .setSummaryText(stackSummary)
                .addLine(title);
        for (final String stackedTitle : titles) {
            notificationStyle.addLine(stackedTitle);
        }
        notificationStyle.addLine(context.getString(R.string.inbox_notification_action_line));
        builder.setStyle(notificationStyle);
    }

    /**
     * Tapping a stack opens a jump uri to the PUSH subcategory rather than any single article.
     */
    private void applyStackInteractions(final Context context, final NotificationCompat.Builder builder) {
        final MlnUri uri = new MlnJumpUri(SubcategoryType.PUSH);

        final String mlnTitle = "Open Notifications from Stack";
        final PendingIntent updateChannelsPendingIntent =
                getPendingRouterIntent(context, Optional.of(uri), mlnTitle);
        builder.setContentIntent(updateChannelsPendingIntent);
    }

    private void applySoundOptions(final Context context, final NotificationCompat.Builder builder) {
        if (soundEnabled) {
            final Uri noise;
            if(BuildConfig.HAS_CUSTOM_PUSH_SOUND) {
                // The raw resource is addressed by its numeric resource id inside an
                // android.resource uri for this package.
                noise = Uri.parse(String.format("android.resource://%s/%s", context.getPackageName(), R.raw.custom_push));
            } else {
                noise = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            builder.setSound(noise);
        }
        if (vibrateEnabled) {
            // Pattern: start after 0 ms, vibrate 500 ms, pause 200 ms, vibrate 500 ms.
            builder.setVibrate(new long[] {0, 500, 200, 500});
        }
    }

    /**
     * Any load failure is logged and returns absent, so the notification is still built without
     * the picture.
     */
    private Optional<Bitmap> getRemotePushImage(final Context context, final String url) {
        Optional<Bitmap> returnMe = Optional.absent();
        try {
            if (!Strings.isNullOrEmpty(url)) {
                returnMe = Optional.fromNullable(Picasso.with(context)
                        .load(url)
                        .get());
            }
        } catch (Exception e) {
            Timber.e(e, "Failed to retrieve remote image %s", url);
        }
        return returnMe;
    }

    /**
     * ARGB_4444 halves the memory of the default 8-bit format. The image is centre-cropped to
     * 192x192 before the circle transform.
     */
    private Optional<Bitmap> getPushImageIcon(final Context context, final String remoteUrl) {
        Optional<Bitmap> returnMe = Optional.absent();
        try {
            if (!Strings.isNullOrEmpty(remoteUrl)) {
                returnMe = Optional.fromNullable(Picasso.with(context)
                        .load(remoteUrl)
                        .config(Bitmap.Config.ARGB_4444)
                        .centerCrop()
                        .resize(192, 192)
                        .transform(new CircleTransform())
                        .get());
            }
        } catch (Exception e) {
            Timber.e("Failed to retrieve and transform remote image %s", remoteUrl);
        }
        return returnMe;
    }

    /**
     * Without a uri the intent opens the router with no target, and the app id is not reset. The
     * request code, the type ordinal times ten, combined with FLAG_CANCEL_CURRENT, lets a newer
     * notification of the same type replace the earlier tap intent.
     */
    private PendingIntent getPendingRouterIntent(final Context context, final Optional<MlnUri> uri,
                                                 final String title) {
        final RouterActivity.IntentBuilder intentBuilder = new RouterActivity.IntentBuilder(MobileLocalNews.getClock().timestamp());
        if(uri.isPresent()){
            intentBuilder.setUri(uri.get(), title);
            intentBuilder.resetAppId(BuildConfig.TEST_MODE);
        }
        final Intent intent = intentBuilder.createIntent(context);
        final int reqCode = type.ordinal() * 10;
        return PendingIntent.getActivity(context, reqCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
