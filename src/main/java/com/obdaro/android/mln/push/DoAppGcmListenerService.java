/*
 * Receives GCM pushes, parses each one into a PushMessage, and either shows a notification or
 * queues an unregister for pushes the user does not want. Control runs from onMessageReceived
 * through isUserInterested and isNewPush, which deduplicates against the last handled uuid in
 * shared preferences. It then goes to prepareAndSendNotification, which checks the title, version
 * range and sound throttle, and on to sendNotification, which stacks article titles in preferences
 * and posts one notification per push type. Finally, updateAppAlerts forwards the push to the
 * loaded app. clearAllNotifications resets the stored unread titles for every type and cancels
 * every notification.
 */
package com.obdaro.android.mln.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.obdaro.android.mln.app.data.ApplicationUserChannelStore;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.content.data.PushMessage;
import com.obdaro.android.mln.content.data.PushType;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.mlndata.channels.UserChannel;
import com.obdaro.mlndata.channels.UserChannelStore;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.uri.MlnUris;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

public class DoAppGcmListenerService extends GcmListenerService {
  /**
   * Bundle keys for the attributes payload and, below, the message text; both are passed to the
   * PushMessage constructor.
   */
  private static final String ATTRIBUTES = "attrs";
  // Locks around persistance of last push info
  private final Object lock = new Object();
  /**
   * Caps a stacked notification at the new title plus up to four stored titles.
   */
  public static final int MAX_PUSH_TITLES = 5;
  /**
   * Minimum gap of 30 000 ms between two notifications that are allowed to play sound.
   */
  public static final long LAST_PUSH_SOUND_MIN_DELAY = 30 * 1000;
  private static final String MESSAGE = "message";
  /**
   * Fetched lazily the first time sendNotification runs, then reused by this service instance.
   */
  private NotificationManager mNotificationManager;

  /**
   * Clears the stored unread titles for every PushType, so the next article push starts a fresh
   * stack, then cancels all of this app's notifications.
   */
  public static void clearAllNotifications(Context context) {
    final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
    Persistence.clearUnreadPushTitles(prefs, PushType.values());
    final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    manager.cancelAll();
  }

  @Override
  public void onMessageReceived(final String from, final Bundle data) {
    super.onMessageReceived(from, data);
    // An empty bundle carries neither message nor attributes, so it is dropped before parsing.
    if (data.isEmpty()) {
      return;
    }
    final String pushContent = data.getString(MESSAGE);
    final String pushAttributes = data.getString(ATTRIBUTES);
    Timber.d("Push Content: %s", pushContent);
    Timber.d("Push Attributes: %s", pushAttributes);

    // Any exception thrown while parsing or handling the push is logged and swallowed. A malformed
    // push therefore produces no notification and no registration change.
    try {
      final PushMessage push = new PushMessage(pushContent, pushAttributes);
      // the duplicate check is only consulted (and recorded) for pushes the user is interested in
      if (isUserInterested(push)) {
        if (isNewPush(push)) prepareAndSendNotification(push);
      } else {
        cleanUpPushRegistration(push);
      }
    } catch (Exception e) {
      Timber.w(e, "Could not parse push message: %s", pushContent);
    }
  }

  /**
   * Without a server uuid, a key is built from type, title, image url and url, so two identical
   * pushes in a row still match. Only the single last key is kept, so for pushes A, B, A the
   * second A counts as new. The lock makes the read-compare-write atomic across threads of this
   * instance.
   */
  private boolean isNewPush(PushMessage push) {
    final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(getApplicationContext());
    String pushUuid = push.getAttributes().getUuid();
    if (Strings.isNullOrEmpty(pushUuid)) {
      pushUuid = push.getAttributes().getType().toString()
              + push.getContent().getTitle()
              + push.getContent().getImageUrl()
              + push.getAttributes().getUrl();
    }
    final boolean isNewPush;
    synchronized (lock) {
      final String lastPushUuid = Persistence.getLastHandledPushUuid(prefs);
      if (lastPushUuid != null && lastPushUuid.equals(pushUuid)) {
        isNewPush = false;
        Timber.w("Received duplicate push '%s' with uuid %s", push.getContent().getTitle(), pushUuid);
      } else {
        // The key is recorded before the notification is shown, so a push that later fails the
        // display checks still counts as handled.
        isNewPush = true;
        Persistence.setLastHandledPushUuid(prefs, pushUuid);
      }
    }
    return isNewPush;
  }

  /**
   * Starts from interested. Weather pushes with a channel id are wanted only when a saved user
   * channel with that id has user push enabled; no stored channels or no match means not
   * interested. News pushes depend solely on the stored opt-in status being exactly 1. All other
   * types pass.
   */
  private boolean isUserInterested(PushMessage push) {
    final String pushChannelId = push.getAttributes().getChannelId();
    final PushType pushType = push.getAttributes().getType();
    boolean isUserInterested = true;

    if (pushType.equals(PushType.WEATHER) && !Strings.isNullOrEmpty(pushChannelId)) {
      isUserInterested = false; // assume they dont care about this until proven otherwise
      final UserChannelStore channelStore = new ApplicationUserChannelStore(getApplicationContext());
      final List<UserChannel> userChannels = channelStore.restoreUserChannels();
      if (userChannels != null) {
        for (final UserChannel channel : userChannels) {
          if (pushChannelId.equals(channel.getChannelId())) {
            isUserInterested = channel.getConfig().isUserPush();
            break;
          }
        } // end channels loop
      }
    }

    if (pushType.equals(PushType.NEWS)) {
      final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(getApplicationContext());
      int userOptInstatus = Persistence.getUserOptInStatus(prefs);
      isUserInterested = (userOptInstatus == 1) ? true : false;

      if (!isUserInterested) {
        Timber.d("Received a push for breaking news we don't seem interested in");
      }
    }

    return isUserInterested;
  }

  /**
   * A push tied to a channel queues a deferred unregister for that channel. A push without a
   * channel id queues an unregister of the old GCM token instead.
   */
  private void cleanUpPushRegistration(PushMessage push) {
    final String pushChannelId = push.getAttributes().getChannelId();
    Timber.i("Cleaning up push registration for channelId %s", pushChannelId);
    final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(getApplicationContext());
    if(!Strings.isNullOrEmpty(pushChannelId)) {
      Persistence.requestDeferredUnregister(prefs, pushChannelId);
    } else {
      Timber.d("Received a push for breaking news we dont seem interested in, queuing an unregister");
      Persistence.requestUnregisterOldGCMToken(prefs);
    }
  }

  /**
   * Dispatches a user visible notification based on push message content
   *
   * @param pushMessage the message that was received
   */
  public void prepareAndSendNotification(@NonNull final PushMessage pushMessage) {
    final PushMessage.Content msg = pushMessage.getContent();
    final PushMessage.Attributes attrs = pushMessage.getAttributes();
    final String title = msg.getTitle();
    final String minVersion = attrs.getMinVersion();
    final String maxVersion = attrs.getMaxVersion();
    Timber.i("Preparing to send notification");
    // Pushes that fail shouldDisplay are dropped without logging beyond the line above.
    if (shouldDisplay(title, minVersion, maxVersion)) {
      final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(getApplicationContext());
      final long lastSound = Persistence.getLastPushSound(prefs);
      final long currentTime = System.currentTimeMillis();
      // For example, 20 000 ms after the previous sound the push is silent even if it asks for
      // sound; after 45 000 ms sound is allowed.
      final long msSinceLastSound = currentTime - lastSound;
      Timber.d("Time since last sound: %s ms", msSinceLastSound);
      // sound only when the push asks for one and the last sound was long enough ago
      final boolean isSilent = !(!Strings.isNullOrEmpty(attrs.getSound()) &&
              msSinceLastSound >= LAST_PUSH_SOUND_MIN_DELAY);
      Timber.d("Is silent? %B", isSilent);
      sendNotification(pushMessage, isSilent);
      // The app is told about the alert only after the notification has been posted.
      updateAppAlerts(pushMessage);
    }
  }

  // Only titled pushes whose version range includes the installed app version are shown
  private boolean shouldDisplay(String title, String minVersion, String maxVersion) {
    return !Strings.isNullOrEmpty(title)
            && (Strings.isNullOrEmpty(minVersion) || DataUtils.compareToCurrentAppVersion(minVersion) <= 0)
            && (Strings.isNullOrEmpty(maxVersion) || DataUtils.compareToCurrentAppVersion(maxVersion) >= 0);
  }

  /**
   * Article pushes are stacked. The new title is prepended to at most four stored titles and
   * saved, so stored [B,C,D,E,F] becomes [A,B,C,D,E]. The builder receives only the older titles
   * because it adds the current one itself. Non-article pushes leave the stored titles untouched
   * and get the single style.
   */
  private void sendNotification(final PushMessage pushMessage, final boolean suppressSound) {
    final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
    final PushType pushType = pushMessage.getAttributes().getType();
    final MLNNotificationBuilder builder = new MLNNotificationBuilder(pushMessage);
    final Optional<MlnUri> pushUri = MlnUris.tryParseUri(pushMessage.getAttributes().getUrl());
    if (pushUri.isPresent() && pushUri.get().hasArticle()) {
      // Article Push (may be stacked)
      final List<String> existingTitles = Persistence.getUnreadPushTitles(prefs, pushType);
      final List<String> trimmedTitles = existingTitles.subList(0, Math.min(existingTitles.size(), MAX_PUSH_TITLES - 1));
      final ImmutableList<String> titleUpdateList = new ImmutableList.Builder<String>()
              .add(pushMessage.getContent().getTitle())
              .addAll(trimmedTitles)
              .build();
      Persistence.setUnreadPushTitles(prefs, pushType, titleUpdateList);
      builder.unreadTitles(trimmedTitles);
    }
    // Sound and vibration follow the user settings, both defaulting to true. The last-sound time
    // is stamped for every non-silent push, even when both settings are off.
    if (!suppressSound) {
      builder
              .makeNoise(prefs.getBoolean(PushUtils.SETTING_SOUND, true))
              .vibrate(prefs.getBoolean(PushUtils.SETTING_VIBRATE, true));
      Persistence.setLastPushSound(prefs, System.currentTimeMillis());
    }
    final Notification notification = builder.build(this);

    // Push notification type is used as a key so that we can only have 1 notification per type
    if (mNotificationManager == null) {
      mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
    mNotificationManager.notify(pushType.ordinal(), notification);
  }

  /**
   * Capture the newly received push notification in the application level so the
   * applications alerts can be updated if necessary.
   *
   * @param push the remote notification push message
   */
  private void updateAppAlerts(PushMessage push) {
    // Alerts are forwarded only once app loading is complete; before that the push exists only as
    // a notification.
    if (MobileLocalNews.isLoadingComplete()) {
      final Context appContext = getApplicationContext();
      final PushModule pushModule = MobileLocalNews.getPushModule();
      pushModule.onNewAlert(push);
    }
  }
}
