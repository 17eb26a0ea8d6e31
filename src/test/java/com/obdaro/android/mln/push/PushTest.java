/*
 * Checks how DoAppGcmListenerService handles push messages under Robolectric. Each test feeds it
 * message data, then reads the posted notifications from the shadow NotificationManager and the
 * push bookkeeping that Persistence keeps in the app's shared preferences. Most tests call
 * onMessageReceived directly through receive; the first test delivers a full receive intent
 * through a started service instead. The setup opts the user in and clears the old-token flag, so
 * every test starts from the same state. Notifications are looked up by PushType ordinal, so a
 * later push of the same type is expected to replace the earlier one under that id.
 */
package com.obdaro.android.mln.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.obdaro.android.mln.AppTest;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.app.data.ApplicationUserChannelStore;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.content.data.PushType;
import com.obdaro.mlndata.channels.UserChannel;
import com.obdaro.mlndata.channels.users.UserChannelConfig;

import host.AppStart;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {
    /**
     * The first test asserts that this URI routes to category 10, subcategory 100 and article
     * local-1001.
     */
    private static final String ARTICLE = "mln://local/nav/10/100/local-1001";
    /**
     * The notification ids the tests expect the service to post under: the ordinal of each
     * PushType.
     */
    private static final int NEWS = PushType.NEWS.ordinal(), WEATHER = PushType.WEATHER.ordinal();
    /**
     * The app's shared preferences, where Persistence keeps the opt-in status, the unread push
     * titles, the old-token flag and the deferred unregister requests.
     */
    private SharedPreferences prefs;
    private ShadowNotificationManager notifications;
    /**
     * A single service instance per test, so repeated receive calls share whatever state it keeps
     * between messages.
     */
    private DoAppGcmListenerService service;

    @Before
    public void optedInToBreakingNews() {
        // Runs before each test. The opt-in status must be set first, because the last test shows
        // that opted-out users get no news notification.
        prefs = MobileLocalNews.getSharedPreferences(app());
        Persistence.setUserOptInStatus(prefs, PushUtils.OPTED_IN);
        // The tests assert the flag's value after pushes arrive, so it has to start cleared for
        // those assertions to measure the push's own effect.
        Persistence.clearUnregisterOldGCMToken(prefs); // as the first start leaves it
        notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        // setupService creates the service so that receive can call onMessageReceived on it
        // directly, skipping intent parsing.
        service = Robolectric.setupService(DoAppGcmListenerService.class);
    }

    @Test
    public void pushPostsANotificationWhoseTapOpensTheArticleFromTheStartAndWhoseDeleteClearsIt() throws Exception {
        // This test alone goes through the full intent path, so its message data is built by hand
        // around the helper's output.
        Bundle message = message("City council approves new downtown park", "news", ARTICLE, "n-1", null, null);
        // The same sender id that receive passes, put where the system places it in a receive
        // intent's extras.
        message.putString("from", "100000001479");
        // Replaces the helper's title-only JSON so that the message also carries an image URL,
        // which is what makes the notification carry a picture.
        message.putString("message", "{\"title\":\"City council approves new downtown park\","
                + "\"image_url\":\"https://images.backend.local/1479/photos/park-plan-640x360.jpg\"}");
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(message);
        // startCommand makes the service parse the intent itself. The notification is not asserted
        // to exist right away, so the test waits until at least one has been posted.
        Robolectric.buildService(DoAppGcmListenerService.class, gcm).create().startCommand(0, 1);
        idleUntil(() -> notifications.size() > 0);

        Notification posted = notifications.getNotification(NEWS);
        assertEquals("City council approves new downtown park", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(posted.extras.getParcelable(Notification.EXTRA_PICTURE)); // the story's image
        // The intent saved inside the tap's PendingIntent. AppStart.run launches it from a cold
        // start and waits, with a 30_000 limit, for the article screen.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        ViewArticleStreamSetActivity article = (ViewArticleStreamSetActivity)
                AppStart.run(app(), tap, ViewArticleStreamSetActivity.class, 30_000);
        // A tap from a cold start must finish loading the app before the article screen comes up.
        assertTrue(MobileLocalNews.isLoadingComplete());
        // The push title travels with the tap as the launch reason.
        assertEquals("City council approves new downtown park", RouterActivity.getLaunchReason(article.getIntent()));
        assertEquals("MlnNavUri{categoryId=10, subcategoryId=100, articleId=local-1001}",
                String.valueOf(article.getIntent().getSerializableExtra("ViewArticleStreamSetActivity.EXTRA_TARGET_URI")));

        // Sends the delete PendingIntent's broadcast, the same one a swipe-away dismissal would
        // send.
        app().sendBroadcast(shadowOf(posted.deleteIntent).getSavedIntent());
        // The unread titles are cleared after the broadcast returns, so the test polls until the
        // list is empty before asserting.
        idleUntil(() -> Persistence.getUnreadPushTitles(prefs, PushType.NEWS).isEmpty());
        assertTrue(Persistence.getUnreadPushTitles(prefs, PushType.NEWS).isEmpty());
    }

    @Test
    public void aRepeatedPushIsShownOnceAndKeepsItsSubscription() {
        // Both pushes share the uuid "same"; the single title asserted below shows that the
        // duplicate was dropped.
        receive("Storm warning", "news", ARTICLE, "same", null, null);
        receive("Storm warning", "news", ARTICLE, "same", null, null);

        assertEquals(Collections.singletonList("Storm warning"), Persistence.getUnreadPushTitles(prefs, PushType.NEWS));
        assertFalse(Persistence.shouldUnregisterOldGCMToken(prefs)); // the first commit unsubscribed the device here
        // The repeat also queued no unsubscribe request.
        assertTrue(Persistence.getDeferredUnregisterRequests(prefs).isEmpty());
    }

    @Test
    public void pushesTheUserDidNotAskForAreNotShownAndQueueTheirUnsubscribe() {
        // wx-28801 has user push turned on; wx-28704 uses the default config, which the comment
        // below treats as alerts off.
        new ApplicationUserChannelStore(app()).storeUserChannels(Arrays.asList(
                new UserChannel("wx-28801", new UserChannelConfig.Builder().setUserPush(true).build()),
                new UserChannel("wx-28704", UserChannelConfig.DEFAULT)));

        receive("Frost advisory", "wx", "mln://local/nav/30/300", "w-1", "wx-28704", null); // alerts off
        receive("Flood watch", "wx", "mln://local/nav/30/300", "w-2", "wx-10001", null); // not the user's
        // Neither refused weather push produced a notification.
        assertEquals(0, notifications.size());
        // Each refused channel push queues one deferred unregister request, so two refusals give
        // two.
        assertEquals(2, Persistence.getDeferredUnregisterRequests(prefs).size());
        receive("Flood watch", "wx", "mln://local/nav/30/300", "w-3", "wx-28801", null); // alerts on
        // The push for the channel with alerts on is posted under the WEATHER id.
        assertEquals("Flood watch", notifications.getNotification(WEATHER).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // After opting out, a news push is dropped and the old token is flagged for unregistering.
        Persistence.setUserOptInStatus(prefs, PushUtils.OPTED_OUT);
        receive("Breaking", "news", ARTICLE, "n-1", null, null);
        assertNull(notifications.getNotification(NEWS));
        assertTrue(Persistence.shouldUnregisterOldGCMToken(prefs));
    }

    @Test
    public void onlyTitledPushesForThisAppVersionAreShown() {
        // The first two pushes pass only if the app version is below 4.22 and above 4.20.9.
        receive("For newer apps", "news", ARTICLE, "v-1", null, "{\"min_version\":\"4.22\"}");
        receive("For older apps", "news", ARTICLE, "v-2", null, "{\"max_version\":\"4.20.9\"}");
        // A push with an empty title is refused even though it has no version limits.
        receive("", "news", ARTICLE, "v-3", null, null);
        assertEquals(0, notifications.size());
        // Passes only if the app version lies between 4.21 and 4.21.1. The assertion also shows
        // that a max_version starting with "v" is accepted.
        receive("For this app", "news", ARTICLE, "v-4", null, "{\"min_version\":\"4.21\",\"max_version\":\"v4.21.1\"}");
        assertEquals(1, notifications.size());
    }

    @Test
    public void unreadArticlePushesStackTheLastFiveTitlesSoundOnceAndStartAfreshWhenDismissed() {
        receive("Story 1", "news", ARTICLE, "s-1", null, null);
        // The first push of a run plays the default sound.
        assertNotNull(notifications.getNotification(NEWS).sound);
        // Five more pushes, six in total.
        for (int i = 2; i <= 6; i++) receive("Story " + i, "news", ARTICLE, "s-" + i, null, null);

        Notification stack = notifications.getNotification(NEWS);
        // After six pushes the summary reads "5 News Alerts" and the text lines hold the newest
        // five titles, newest first, so Story 1 has dropped out.
        assertEquals("5 News Alerts", stack.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        CharSequence[] lines = stack.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals("[Story 6, Story 5, Story 4, Story 3, Story 2]", Arrays.asList(lines).subList(0, 5).toString());
        // A stacked notification's tap opens the push subcategory with no article id, rather than
        // a single article.
        assertEquals("MlnJumpUri{SubcategoryType=PUSH, articleId=null}", String.valueOf(
                shadowOf(stack.contentIntent).getSavedIntent().getSerializableExtra("RouterActivity.EXTRA_LAUNCH_URI")));
        assertNull(stack.sound); // within 30 s of the first, pushes are silent

        app().sendBroadcast(shadowOf(stack.deleteIntent).getSavedIntent());
        // Runs the main looper so the dismissal's clearing finishes before the next push arrives.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        receive("Story 7", "news", ARTICLE, "s-7", null, null);
        // Once the stack is cleared, a single push shows its own title again instead of a count.
        assertEquals("Story 7", notifications.getNotification(NEWS).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private void receive(String title, String type, String url, String uuid, String channel, String versions) {
        // The tests assert right after this call without idling, so they rely on the notification
        // being posted within onMessageReceived.
        service.onMessageReceived("100000001479", message(title, type, url, uuid, channel, versions));
    }

    /** The data of a push message as Play services hands it over: the "message" and "attrs" JSON strings. */
    private static Bundle message(String title, String type, String url, String uuid, String channel, String versions) {
        // versions must be a JSON object. Its braces are cut off by substring(1, length - 1) and
        // its fields are appended, so {"min_version":"4.22"} adds ,"min_version":"4.22".
        // channel_id is added only when channel is non-null. All arguments are inserted without
        // escaping, so they must contain no quotes or backslashes.
        String attrs = "{\"type\":\"" + type + "\",\"url\":\"" + url + "\",\"uuid\":\"" + uuid + "\",\"sound\":\"default\""
                + (channel != null ? ",\"channel_id\":\"" + channel + "\"" : "")
                + (versions != null ? "," + versions.substring(1, versions.length() - 1) : "") + "}";
        Bundle data = new Bundle();
        // The message JSON carries only the title.
        data.putString("message", "{\"title\":\"" + title + "\"}");
        data.putString("attrs", attrs);
        return data;
    }
}
