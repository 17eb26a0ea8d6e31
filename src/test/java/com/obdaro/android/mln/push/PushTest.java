package com.obdaro.android.mln.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obdaro.android.mln.AppTest;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.content.data.PushType;

import host.AppStart;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {
    private static final String ARTICLE = "mln://local/nav/10/100/local-1001";

    @Test
    public void pushPostsANotificationWhoseTapOpensTheArticleAndWhoseDeleteClearsIt() throws Exception {
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(app());
        Persistence.setUserOptInStatus(prefs, PushUtils.OPTED_IN);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        receive("City council approves new downtown park", "news", ARTICLE, "n-1");
        idleUntil(() -> shadowOf(notifications).size() > 0);
        Notification posted = shadowOf(notifications).getNotification(PushType.NEWS.ordinal());
        System.out.println("[scratch] " + posted.extras);

        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        ViewArticleStreamSetActivity article = (ViewArticleStreamSetActivity)
                AppStart.run(app(), tap, ViewArticleStreamSetActivity.class, 30_000);
        System.out.println("[scratch] " + article.getIntent().getExtras());
        AppStart.print(article);

        app().sendBroadcast(shadowOf(posted.deleteIntent).getSavedIntent());
        idleUntil(() -> Persistence.getUnreadPushTitles(prefs, PushType.NEWS).isEmpty());
        assertTrue(Persistence.getUnreadPushTitles(prefs, PushType.NEWS).isEmpty());
    }

    /** Hands a push message to the listener service as Play services does. */
    private static void receive(String title, String type, String url, String uuid) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "100000001479")
                .putExtra("message", "{\"title\":\"" + title + "\",\"image_url\":\"https://images.backend.local/1479/photos/park-plan-640x360.jpg\"}")
                .putExtra("attrs", "{\"type\":\"" + type + "\",\"url\":\"" + url + "\",\"uuid\":\"" + uuid + "\",\"sound\":\"default\"}");
        Robolectric.buildService(DoAppGcmListenerService.class, intent).create().startCommand(0, 1);
    }
}
