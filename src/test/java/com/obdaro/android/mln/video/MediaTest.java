/*
 * Drives the app's video viewer and streaming radio the way a user would, from deep links and
 * taps, then checks the playback rules directly on the audio controller, the ad-aware video player
 * and the VAST tag builder. Audio runs through the bound StreamingAudioService: play() sends a
 * start intent, settle() keeps running the services and the main looper until the awaited state
 * appears, and playing() folds the current title or the state name into one string for the
 * asserts. Robolectric shadows play the system's parts: ShadowMediaPlayer fails chosen streams,
 * the AudioManager shadow answers focus requests, and the NotificationManager shadow keeps the
 * radio's notification.
 */
package com.obdaro.android.mln.video;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.obdaro.android.mln.AppTest;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.vast.VastAdTagUtils;
import com.obdaro.android.mln.ads.vast.VastTagKeyReplacements;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.mlndata.ContentWarden;
import com.obdaro.android.mln.radio.PlayableAudioEntry;
import com.obdaro.android.mln.radio.StreamingAudioController;
import com.obdaro.android.mln.radio.StreamingAudioService;
import com.obdaro.android.mln.video.impl.JellyBeanVideoPlayer;
import com.obdaro.android.mln.video.impl.VideoControlView;
import com.obdaro.mlndata.network.CategoryConverter;
import com.obdaro.mlndata.network.MlnContentSource;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import host.AppStart;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video viewer and the radio, from the app's start, and their rules. */
public class MediaTest extends AppTest {
    /**
     * Must equal the id the audio service posts its notification with, or every lookup in the
     * radio test returns null and the wait never ends.
     */
    private static final int RADIO_NOTIFICATION = 42134223;
    /**
     * Base of every media URL the tests build or expect: playlist entries live under audio/,
     * videos under video/, the live stream under radio/.
     */
    private static final String MEDIA = "https://media.backend.local/1479/";

    /** Runs the main looper and the app's services (their started intents, their clients) until the condition holds. */
    private static void settle(Callable<Boolean> condition) throws Exception {
        // Service work is only delivered when AppStart.runServices runs, so it runs on each poll;
        // polling the condition alone would never see the service's state change.
        idleUntil(() -> {
            AppStart.runServices(app());
            return condition.call();
        });
    }

    /** The audio service of an app that has its settings and content (the playback events need them), as after its start. */
    private static StreamingAudioController audio() throws Exception {
        // Keeps only non-empty, Android and known categories; the content for app 1479 is fetched
        // blocking and installed before the services start, because the playback events need it.
        CategoryConverter converter = new CategoryConverter.Builder().filterEmpty(true).filterDeviceTypes("android").filterUnknown(true).build();
        ((MobileLocalNews) app()).setAppContent(ContentWarden.createForApp(
                new MlnContentSource(MobileLocalNews.getNetworkService(), converter), "1479").toBlocking().first());
        // Running the services here creates the service and its binder before controller() reads
        // it.
        AppStart.runServices(app());
        return controller();
    }

    private static StreamingAudioController controller() {
        // Every call goes to the controller of the running service, the same instance its start
        // intents drive.
        return ((StreamingAudioService.AudioBinder) AppStart.binder(StreamingAudioService.class)).getAudioController();
    }

    private static PlayableAudioEntry entry(String name) {
        // entry("one") gives the URL MEDIA + "audio/one.wav" and the title "one"; the title is
        // what playing() reports, so the asserts compare bare names.
        return new PlayableAudioEntry(MEDIA + "audio/" + name + ".wav", null, "Staff", name, "20", "Media", "202", "Radio");
    }

    /** Asks the audio service to play the playlist from an entry, as the app's screens do. */
    private static void play(List<PlayableAudioEntry> playlist, int index) throws Exception {
        // The intent is only handled once the services run, which is why runServices follows at
        // once.
        app().startService(StreamingAudioService.newPlayIntent(app(), playlist, index));
        AppStart.runServices(app());
    }

    private static String playing(StreamingAudioController audio) {
        // The title only while playing; otherwise the state name, e.g.
        // StreamingAudioController.READY when paused, so one assert covers both cases.
        return audio.isPlaying() ? audio.getCurrentStream().title : audio.getState();
    }

    // ---- the jobs, from the app's start ----

    @Test
    public void theVideoOfAnArticlePlaysOnceThePreRollRequestHasNoAd() throws Exception {
        final ViewArticleStreamSetActivity article = open("mln://local/nav/20/200/video-3001", ViewArticleStreamSetActivity.class);
        // The article page is a WebView that appears later, so the test waits until the decor view
        // holds one.
        idleUntil(() -> !all(article.getWindow().getDecorView(), WebView.class, new ArrayList<WebView>()).isEmpty());
        WebView page = all(article.getWindow().getDecorView(), WebView.class, new ArrayList<WebView>()).get(0);
        // the reader taps "Watch: Riverfront festival": the page goes to the app's signal link
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mln://local/open?type=video&index=0"));
        // Returning true means the client took the signal link itself; the viewer it started is
        // then taken from the shadow app and run to a live activity.
        MediaViewerActivity viewer = (MediaViewerActivity) AppStart.run(app(),
                shadowOf(app()).getNextStartedActivity(), MediaViewerActivity.class, 10_000);
        final VideoView video = (VideoView) viewer.findViewById(R.id.videoView);
        View controls = all(viewer.getWindow().getDecorView(), VideoControlView.class, new ArrayList<VideoControlView>()).get(0);

        // the settings have a pre-roll tag; the ad request fails (no ad), so the content plays with its controls
        idleUntil(video::isPlaying);
        // The VideoView holds the content URL of entry 0, not an ad's, so no ad took the player.
        assertEquals(MEDIA + "video/riverfront-festival.mp4", shadowOf(video).getVideoURIString());
        assertEquals(View.VISIBLE, controls.getVisibility());
        // A failed ad request leaves the viewer open.
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void radioPlaysItsStreamAndItsNotificationControlsPauseAndStopIt() throws Exception {
        // Category 202 under nav 20 is the radio category, the same category entry() names, and
        // its screen holds the radio_control.
        final ViewCategoryActivity radio = open("mln://local/nav/20/202", ViewCategoryActivity.class);
        idleUntil(() -> radio.findViewById(R.id.radio_control) != null && radio.findViewById(R.id.radio_control).isShown());
        // The tap starts the live stream through the service; the controller is read afterwards
        // from the same binder.
        radio.findViewById(R.id.radio_control).performClick();
        final StreamingAudioController audio = controller();
        settle(audio::isPlaying);
        assertEquals(MEDIA + "radio/live.wav", audio.getCurrentStream().audioUrl);
        // The loading indicator is hidden once the stream plays.
        assertFalse(radio.findViewById(R.id.radio_loading).isShown());

        // the user leaves the screen: the service, now without clients, keeps playing and shows its notification
        AppStart.controller(radio).pause().stop();
        // Robolectric keeps each posted notification in the manager's shadow under its id.
        final NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        settle(() -> shadowOf(notifications).getNotification(RADIO_NOTIFICATION) != null);
        Notification shown = shadowOf(notifications).getNotification(RADIO_NOTIFICATION);
        // An ongoing notification cannot be swiped away while the radio runs.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Applying the RemoteViews inflates real views, so their buttons can be clicked as the
        // user would tap them.
        View controls = shown.contentView.apply(app(), null);

        // playButton toggles: the first tap pauses, leaving the controller READY with the
        // notification still up; the second plays again.
        controls.findViewById(R.id.playButton).performClick();
        settle(() -> !audio.isPlaying());
        assertEquals("StreamingAudioController.READY", audio.getState()); // paused
        assertTrue(shadowOf(notifications).getNotification(RADIO_NOTIFICATION) != null);
        controls.findViewById(R.id.playButton).performClick();
        settle(audio::isPlaying);

        // closeButton both stops playback and removes the notification, so the wait is for the
        // notification to be gone.
        controls.findViewById(R.id.closeButton).performClick();
        settle(() -> shadowOf(notifications).getNotification(RADIO_NOTIFICATION) == null);
        assertNull(shadowOf(notifications).getNotification(RADIO_NOTIFICATION));
        assertEquals("StreamingAudioController.STOPPED", audio.getState());
    }

    // ---- rules ----

    @Test
    public void playlistMovesOnAtTheEndOfAnEntryAndByNextOrPreviousAndPlaysAgainAfterAStop() throws Exception {
        final StreamingAudioController audio = audio();
        List<PlayableAudioEntry> playlist = ImmutableList.of(entry("one"), entry("two"));
        play(playlist, 0);
        settle(audio::isPlaying);
        assertEquals("one", playing(audio));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11)); // "one" ends
        settle(audio::isPlaying);
        assertEquals("two", playing(audio));
        audio.playNext(); // there is no next: "two" goes on
        assertEquals("two", playing(audio));
        audio.playPrevious();
        settle(audio::isPlaying);
        assertEquals("one", playing(audio));
        audio.playStreamAt(1);
        audio.playStreamAt(0); // chosen before "two" is resolved: only the last choice plays
        settle(audio::isPlaying);
        assertEquals("one", playing(audio));

        // stop() takes effect at once: the state is STOPPED right after, with no settle needed.
        audio.stop();
        assertEquals("StreamingAudioController.STOPPED", playing(audio));
        play(playlist, 0); // the same playlist again
        settle(audio::isPlaying);
        assertEquals("one", playing(audio));
        audio.playStreamAt(1);
        settle(() -> "two".equals(playing(audio)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11)); // the last one ends
        // Nothing follows the last entry, so the controller stops rather than wrapping round to
        // "one".
        settle(() -> !audio.isPlaying());
        assertEquals("StreamingAudioController.STOPPED", playing(audio));
    }

    @Test
    public void audioFocusLossesPauseDuckOrStopAndUnpluggedHeadphonesPause() throws Exception {
        final StreamingAudioController audio = audio();
        AudioManager manager = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // The refused request keeps play() from starting the stream, so the controller stays IDLE.
        shadowOf(manager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        play(ImmutableList.of(entry("one")), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("StreamingAudioController.IDLE", playing(audio)); // another app holds the audio

        shadowOf(manager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        play(ImmutableList.of(entry("one")), 0); // asked again, once the audio is free
        settle(audio::isPlaying);
        assertEquals("one", playing(audio));
        // The controller itself is the listener of the last focus request, which is why the test
        // calls onAudioFocusChange on it directly.
        assertSame(audio, shadowOf(manager).getLastAudioFocusRequest().listener);

        audio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); // a call comes in
        // A transient loss only pauses (READY, not STOPPED), so the following gain resumes the
        // same entry.
        assertEquals("StreamingAudioController.READY", playing(audio));
        audio.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("one", playing(audio));
        audio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK); // a notification sound
        // Ducking keeps the entry playing.
        assertEquals("one", playing(audio));
        audio.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);

        // ACTION_AUDIO_BECOMING_NOISY is the broadcast the system sends when headphones are
        // unplugged; the service pauses on it.
        app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("StreamingAudioController.READY", playing(audio));
        // ACTION_START resumes the paused entry without a new playlist.
        app().startService(new Intent(app(), StreamingAudioService.class).setAction(StreamingAudioService.ACTION_START));
        settle(audio::isPlaying); // play again, e.g. from the notification

        audio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS); // another player takes over
        // A permanent loss stops playback outright, yet a later gain still plays the same entry
        // again.
        assertEquals("StreamingAudioController.STOPPED", playing(audio));
        audio.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        settle(audio::isPlaying);
        assertEquals("one", playing(audio));
    }

    @Test
    public void aStreamThePlayerCannotOpenEndsInErrorAndGivesUpTheAudioSoAnotherCanPlay() throws Exception {
        final StreamingAudioController audio = audio();
        // The shadow player throws this IOException only when given that exact URL as its data
        // source, so only the "gone" entry fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MEDIA + "audio/gone.wav"), new IOException("unreachable"));
        play(ImmutableList.of(entry("gone")), 0);
        settle(() -> audio.getState().endsWith("ERROR"));
        assertEquals("StreamingAudioController.ERROR", playing(audio));

        // A new playlist plays after the error, so the error state does not block later playback.
        play(ImmutableList.of(entry("one")), 0);
        settle(audio::isPlaying);
        assertEquals("one", playing(audio));
    }

    @Test
    public void adPlaysInTheVideoPlayerThenTheContentFromWhereItWasAndOnlyTheContentsEndIsReported() {
        // The player is built by hand: the VideoView carries the videoView id as in the viewer's
        // layout, and the ad UI gets its own container.
        FrameLayout layout = new FrameLayout(app());
        VideoView view = new VideoView(app());
        view.setId(R.id.videoView);
        layout.addView(view);
        VideoPlayerWithAdPlayback player = new VideoPlayerWithAdPlayback(app(),
                new JellyBeanVideoPlayer(app(), layout, new VideoControlView(app())), new FrameLayout(app()));
        // Both listeners write into one list in call order, so the final string checks order and
        // count together.
        final List<String> events = new ArrayList<>();
        player.setOnContentCompleteListener(() -> events.add("content ended"));
        player.setContentVideoPath(MEDIA + "video/riverfront-festival.mp4");
        VideoAdPlayer ads = player.getVideoAdPlayer();
        ads.addCallback(new VideoAdPlayer.VideoAdPlayerCallback() {
            @Override public void onPlay() { events.add("ad plays"); }
            @Override public void onPause() { events.add("ad paused"); }
            @Override public void onResume() { events.add("ad resumed"); }
            @Override public void onEnded() { events.add("ad ended"); }
            @Override public void onError() { events.add("ad failed"); }
        });

        // Content is paused before the ad loads; the ad then plays in the same VideoView, which is
        // why its URI changes.
        player.pauseContentForAdPlayback();
        ads.loadAd(MEDIA + "video/ad.mp4");
        ads.playAd();
        assertEquals(MEDIA + "video/ad.mp4", shadowOf(view).getVideoURIString());
        // During the ad the content progress is the not-ready marker rather than any playback
        // time.
        assertSame(VideoProgressUpdate.VIDEO_TIME_NOT_READY, player.getContentProgressProvider().getContentProgress());
        // Firing the VideoView's completion listener ends the ad; it reaches the ad callbacks
        // only, not the content listener.
        shadowOf(view).getOnCompletionListener().onCompletion(null);

        player.resumeContentAfterAdPlayback();
        assertEquals(MEDIA + "video/riverfront-festival.mp4", shadowOf(view).getVideoURIString());
        assertTrue(view.isPlaying());
        // This second completion, now of the content, is the one the content listener gets.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        // No pause or resume events appear: the ad ran straight through, and each end was reported
        // once.
        assertEquals("[ad plays, ad ended, content ended]", events.toString());
    }

    @Test
    public void preRollTagGetsTheAppsValuesEncodedAndTheSlotsTargeting() {
        // Each bracketed key is a placeholder; [AD_IDFA] and [IP_ADDR] get no value from the
        // builder and stay as written.
        String tag = "https://ads.example/vast?an=[APP_NAME]&ua=[DEVICE_UA]&cat=[CATEGORY]&sub=[SUBCATEGORY]&id=[AD_IDFA]&ip=[IP_ADDR]";
        // Values are percent-encoded: the space in "Sample News" becomes %20, the slash in the
        // user agent %2F, and the & in "Videos & more" %26.
        String url = VastAdTagUtils.replaceTags(tag, VastTagKeyReplacements.builder()
                .appName("Sample News").userAgent("DoAppMLN/4").categoryName("Media").subcategoryName("Videos & more")
                .customParams(ImmutableMap.of("pos", "preroll", "kw", "a b")).build());
        // The custom params are joined in map order as pos=preroll&kw=a b, then encoded as a whole
        // into cust_params, so = becomes %3D, & becomes %26 and the space %20.
        assertEquals("https://ads.example/vast?an=Sample%20News&ua=DoAppMLN%2F4&cat=Media&sub=Videos%20%26%20more"
                + "&id=[AD_IDFA]&ip=[IP_ADDR]&cust_params=pos%3Dpreroll%26kw%3Da%20b", url);
    }
}
