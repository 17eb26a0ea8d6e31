/*
 * Runs a stream tester over a fixed list of audio URLs, playing each one in turn and logging
 * whether it comes up as a live stream. The constructor builds the playlist and calls playNext,
 * which resolves the current URL into candidate addresses asynchronously and hands the list to
 * prepareAudio on the handler thread. prepareNextResolved tries candidates one at a time. Each
 * attempt ends in one of four ways: onPrepared, onError, onCompletion, or a 30 second watchdog.
 * Each outcome either moves to the next candidate or, through playNext, to the next stream.
 * mWatchdog is the shared flag telling these callbacks whether the current attempt is still
 * pending.
 */
package com.obdaro.android.mln.tester;

import com.google.common.util.concurrent.MoreExecutors;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;

import com.obdaro.android.mln.radio.PlayableAudioEntries;
import com.obdaro.android.mln.radio.PlayableAudioEntry;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class FakeStreamingAudio
        implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener {

    /**
     * Replaced by getNewMediaPlayer for every stream, and reset before each candidate.
     */
    private MediaPlayer mPlayer = new MediaPlayer();
    /**
     * Starts at -1 so the first playNext increment lands on index 0.
     */
    private int mPlayIdx = -1;
    /**
     * Position in mResolved of the candidate being prepared; prepareAudio and playNext set it to
     * -1 before the first increment.
     */
    private int mResolvedIdx = 0;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so every posted step
     * and watchdog runs there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Non-null exactly while a timeout is pending for the current candidate, and then it is the
     * Runnable that was posted.
     */
    private Runnable mWatchdog = null;

    private static final int WATCHDOG_MESSAGE = 3313;

    /**
     * One entry per string in urls, in array order; mPlayIdx indexes it.
     */
    private List<PlayableAudioEntry> mPlaylist;
    /**
     * Candidate addresses for the current stream, tried in order; null between playNext and the
     * resolution callback.
     */
    private List<String> mResolved;
    private int mSuccessCount = 0;

    /**
     * Held weakly, so get() returns null once the context is collected.
     */
    private WeakReference<Context> wContext;
    private WifiManager.WifiLock mWifiLock;


    /**
     * Starts the whole test run from the constructor. The Wi-Fi lock is held until playNext runs
     * past the last entry.
     */
    public FakeStreamingAudio(Context context, NotificationManager notificationManager) {
        wContext = new WeakReference<>(context);
        ImmutableList.Builder<PlayableAudioEntry> builder = ImmutableList.builder();

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL keeps the Wi-Fi radio active so streams are not cut off while the screen
        // is off.
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "my_lock");
        mWifiLock.acquire();

        for (String stream : urls) {
            int idx = stream.lastIndexOf("/");
            // The substring keeps the leading slash, so "a/b/c.mp3" gives "/c.mp3". Every entry
            // here contains a slash, so lastIndexOf never returns -1.
            String filename = stream.substring(idx);
            // The stream string is passed in two argument positions and the derived name in a
            // third, with the rest null.
            builder.add(new PlayableAudioEntry(stream,
                    null,
                    stream,
                    filename,
                    null,
                    null,
                    null,
                    null));
        }
        mPlaylist = builder.build();

        // Begins the asynchronous chain; later steps run from handler posts and MediaPlayer
        // callbacks.
        playNext();
    }

    /**
     * Post a callback to the handler which moves on to the next resolved url when a certain amount of time has passed
     */
    private void postWatchdog(long delay, Runnable runnable) {
        // Only one watchdog may be pending; a second post throws IllegalStateException.
        Preconditions.checkState(mWatchdog == null, "Attempting to post watchdog when one already exists" + mWatchdog);
        mWatchdog = runnable;
        mHandler.postDelayed(mWatchdog, delay);
    }

    /**
     * Clear the watchdog when it is known that the streaming callback has been completed
     */
    private void cancelWatchdog() {
        // Throws IllegalStateException if no watchdog is pending, so callers first check mWatchdog
        // or know one was posted.
        Preconditions.checkState(mWatchdog != null, "Attempting to cancel a watchdog that hasn't been posted");
        mHandler.removeCallbacks(mWatchdog);
        mWatchdog = null;
    }


    /**
     * Test inputs processed in this order; entries ending in pls or m3u are also expanded by
     * getPlayableUrl.
     */
    private static final String urls[] = {
            "http://asx.abacast.com/wgh-wghfmaac-64.pls",
            "http://asx.abacast.com/wvbw-wvbwfmaac-64.pls",
            "http://asx.abacast.com/wvht-wvhtfmaac-64.pls",
            "http://asx.abacast.com/wvsp-wvspfmaac-64.pls",
            "http://audioplayer.wunderground.com/user01/stlouis.mp3",
            "http://audioplayer.wunderground.com/user02/Melbourne.mp3",
            "http://audioplayer.wunderground.com/user03/manassas.mp3",
            "http://audioplayer.wunderground.com:80/user01/stlouis.mp3",
            "http://audioplayer.wunderground.com:80/user04/springfield",
            "http://audioplayer.wunderground.com:80/user05/HNBL-QNCY.mp3",
            "http://audioplayer.wunderground.com:80/user06/Branson.mp3",
            "http://backbonenetworks-wowza.streamguys.com/live/owh.stream/playlist.m3u8",
            "http://cmctv.ios.internapcdn.net/cmctv_vitalstream_com/live_1/CMCC/CMCC.m3u8",
            "http://cp5.shoutcheap.com:2199/tunein/kvue.pls",
            "http://crystalout.surfernetwork.com:8001/WBOP_MP3",
            "http://crystalout.surfernetwork.com:8001/WCJC_MP3",
            "http://crystalout.surfernetwork.com:8001/WCPV_MP3",
            "http://crystalout.surfernetwork.com:8001/WEAV-AM_MP3",
            "http://crystalout.surfernetwork.com:8001/WEZF_MP3",
            "http://crystalout.surfernetwork.com:8001/WSIG_MP3",
            "http://crystalout.surfernetwork.com:8001/WVTK_MP3",
            "http://crystalout.surfernetwork.com:8001/WXXC_MP3",
            "http://crystalout.surfernetwork.com:8001/WXZO_MP3",
            "http://crystalout.surfernetwork.com:8001/WZWZ_MP3",
            "http://den-a.plr.liquidcompass.net/pls/KSRVFMMP3.pls",
            "http://den-a.plr.liquidcompass.net/pls/KWYDFMMP3.pls",
            "http://listen.radionomy.com/abc-lounge",
            "http://listen64.radionomy.com/nashvilleedge",
            "http://listen64.radionomy.com:80/classichits931wnox",
            "http://listen64.radionomy.com:80/hot1045",
            "http://listen64.radionomy.com:80/nashvilleedge",
            "http://listen64.radionomy.com:80/thechristmasstation",
            "http://listen64.radionomy.com:80/ultimatehits",
            "http://master.streamonomy.com:80/RadioSausalito",
            "http://mubands.missouri.edu/sounds/01%20Fanfare_Waltz.mp3",
            "http://mubands.missouri.edu/sounds/03%20Tiger%20Rag.mp3",
            "http://mubands.missouri.edu/sounds/04%20Give%20A%20Cheer.mp3",
            "http://mubands.missouri.edu/sounds/05%20Alma%20Mater%20%28Instrumental%29.mp3",
            "http://mubands.missouri.edu/sounds/06%20Every%20True%20Son_Fight%20Tiger.mp3",
            "http://out1.cmn.icy.abacast.com/kxlg-kxlgfm-128",
            "http://playerservices.streamtheworld.com/pls/KBEZFM.pls",
            "http://playerservices.streamtheworld.com/pls/KBEZFMAAC.pls",
            "http://playerservices.streamtheworld.com/pls/KEZOFM.pls",
            "http://playerservices.streamtheworld.com/pls/KEZOFMAAC.pls",
            "http://playerservices.streamtheworld.com/pls/KFAQAM.pls",
            "http://playerservices.streamtheworld.com/pls/KFXJFM.pls",
            "http://playerservices.streamtheworld.com/pls/KFXJFMAAC.pls",
            "http://playerservices.streamtheworld.com/pls/KHTTFM.pls",
            "http://playerservices.streamtheworld.com/pls/KHTTFMAAC.pls",
            "http://playerservices.streamtheworld.com/pls/KICTFM.pls",
            "http://playerservices.streamtheworld.com/pls/KICTFMAAC.pls",
            "http://playerservices.streamtheworld.com/pls/KINFAM.pls",
            "http://playerservices.streamtheworld.com/pls/KJOTFM.pls",
            "http://playerservices.streamtheworld.com/pls/KJOTFMAAC.pls",
            "http://playerservices.streamtheworld.com/pls/KKCDFM.pls",
            "http://playerservices.streamtheworld.com/pls/KKCDFMAAC.pls",
            "http://playerservices.streamtheworld.com/pls/KMXZFM.pls",
            "http://playerservices.streamtheworld.com/pls/KMXZFMAAC.pls",
            "http://playerservices.streamtheworld.com/pls/KQCHFM.pls",
            "http://playerservices.streamtheworld.com/pls/KQCHFMAAC.pls",
            "http://playerservices.streamtheworld.com/pls/KQTHFM.pls",
            "http://playerservices.streamtheworld.com/pls/KQTHFMAAC.pls",
            "http://playerservices.streamtheworld.com/pls/KQXRFM.pls",
            "http://playerservices.streamtheworld.com/pls/KQXRFMAAC.pls",
            "http://playerservices.streamtheworld.com/pls/KRVBFM.pls",
            "http://playerservices.streamtheworld.com/pls/KRVBFMAAC.pls",
            "http://playerservices.streamtheworld.com/pls/KSGFFM.pls",
            "http://playerservices.streamtheworld.com/pls/KSGFFMAAC.pls",
            "http://playerservices.streamtheworld.com/pls/KSPWFM.pls",
            "http://playerservices.streamtheworld.com/pls/KSPWFMAAC.pls",
            "http://playerservices.streamtheworld.com/pls/KSRZFM.pls",
            "http://playerservices.streamtheworld.com/pls/KSRZFMAAC.pls",
            "http://playerservices.streamtheworld.com/pls/KTGVFM.pls",
            "http://playerservices.streamtheworld.com/pls/KTGVFMAAC.pls",
            "http://playerservices.streamtheworld.com/pls/KTHIFM.pls",
            "http://playerservices.streamtheworld.com/pls/KTHIFMAAC.pls",
            "http://playerservices.streamtheworld.com/pls/KVOOFMAAC.pls",
            "http://playerservices.streamtheworld.com/pls/KXLTFMAAC.pls",
            "http://playerservices.streamtheworld.com/pls/KYQQFM.pls",
            "http://playerservices.streamtheworld.com/pls/KYQQFMAAC.pls",
            "http://playerservices.streamtheworld.com/pls/Radio_BDC.pls",
            "http://playerservices.streamtheworld.com/pls/TNTEHD.pls",
            "http://playerservices.streamtheworld.com/pls/TNTEHDAAC.pls",
            "http://playerservices.streamtheworld.com/pls/WCYQFM.pls",
            "http://playerservices.streamtheworld.com/pls/WCYQFMAAC.pls",
            "http://playerservices.streamtheworld.com/pls/WTMJAM.pls",
            "http://playerservices.streamtheworld.com/pls/WTMJAMAAC.pls",
            "http://playerservices.streamtheworld.com/pls/wlwkfm.pls",
            "http://playerservices.streamtheworld.com/pls/wwstFM.pls",
            "http://playerservices.streamtheworld.com/pls/wwstFMAAC.pls",
            "http://provisioning.streamtheworld.com/pls/KCYYFM.pls",
            "http://provisioning.streamtheworld.com/pls/KEZOFMAAC.pls",
            "http://provisioning.streamtheworld.com/pls/KFDIFM.pls",
            "http://provisioning.streamtheworld.com/pls/KFDIFMAAC.pls",
            "http://provisioning.streamtheworld.com/pls/KJOTFM.pls",
            "http://provisioning.streamtheworld.com/pls/KJOTFMAAC.pls",
            "http://provisioning.streamtheworld.com/pls/KKCDFMAAC.pls",
            "http://provisioning.streamtheworld.com/pls/KQCHFMAAC.pls",
            "http://provisioning.streamtheworld.com/pls/KQXRFM.pls",
            "http://provisioning.streamtheworld.com/pls/KQXRFMAAC.pls",
            "http://provisioning.streamtheworld.com/pls/KRVBFM.pls",
            "http://provisioning.streamtheworld.com/pls/KRVBFMAAC.pls",
            "http://provisioning.streamtheworld.com/pls/KRVIFMAAC.pls",
            "http://provisioning.streamtheworld.com/pls/KSRZFMAAC.pls",
            "http://provisioning.streamtheworld.com/pls/KTHIFM.pls",
            "http://provisioning.streamtheworld.com/pls/KTHIFMAAC.pls",
            "http://provisioning.streamtheworld.com/pls/KTTSFM.pls",
            "http://provisioning.streamtheworld.com/pls/WLWKFMAAC.pls",
            "http://provisioning.streamtheworld.com/pls/WOKV.pls",
            "http://provisioning.streamtheworld.com/pls/WTMJAMAAC.pls",
            "http://provisioning.streamtheworld.com/pls/WVNOFMAAC.pls",
            "http://relay.radioreference.com:80/459982936",
            "http://relay.radioreference.com:80/948758156",
            "http://relay.radioreference.com:80/nm_albuquerque",
            "http://relay.radioreference.com:80/sd_minnehaha",
            "http://somafm.com/groovesalad.pls",
            "http://srv6.karadio.biz:11405/listen.pls",
            "http://streaming302.radionomy.com:80/DeepEnd",
            "http://streaming302.radionomy.com:80/ksom",
            "http://vpr.streamguys.net/vpr96.mp3",
            "http://www.bands.af.mil/shared/media/av/audio/Air%20Force%20Song%20Choral.mp3",
            "http://www.bands.af.mil/shared/media/av/audio/TheStarSpangledBannerinstrumental.mp3",
            "http://www.bands.af.mil/shared/media/av/audio/USAFB_AmericatheBeautiful.mp3",
            "http://www.bands.af.mil/shared/media/av/audio/USAFB_Reveille.mp3",
            "http://www.bands.af.mil/shared/media/av/audio/USAFB_Taps.mp3",
            "http://www.bands.af.mil/shared/media/av/audio/USAFB_ThePledgeofAllegiance.mp3",
            "http://www.bands.af.mil/shared/media/av/audio/USAFB_TotheColor.mp3",
            "rtsp://backbonenetworks-wowza.streamguys.com/live/herald.stream"

    };

    /**
     * Build a media player to be prepared asynchronously (doesn't play yet)
     */
    private void getNewMediaPlayer() {
        // Frees the native resources of any previous player before replacing it.
        if (mPlayer != null) {
            Timber.d("mPlayer.release();");
            mPlayer.release();
            mPlayer = null;
        }

        mPlayer = new MediaPlayer();
        // Every callback of the new player is routed back to this object.
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);

        Context context = wContext.get().getApplicationContext();
        // Uses the application context so the partial wake lock is not tied to an activity; this
        // keeps the CPU running while audio plays.
        mPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);

    }

    /**
     * Advances to the next playlist entry and starts resolving it; it also ends the run and frees
     * the Wi-Fi lock after the last entry.
     */
    public void playNext() {
        mPlayIdx++;
        // Example: with 5 entries the sixth call sets mPlayIdx to 5, logs "5 tests run", and
        // stops.
        if (mPlayIdx >= mPlaylist.size()) {
            Timber.e(String.format("No more audio streams to test out %d tests run, %d were successful", mPlayIdx, mSuccessCount));
            mWifiLock.release();
            mWifiLock = null;
            return;
        }

        Timber.d("mPlayer.release();");
        mPlayer.release();
        getNewMediaPlayer();
        // Clears candidate state until the resolution callback fills it in.
        mResolved = null;
        mResolvedIdx = -1;

        PlayableAudioEntry newPlayable = mPlaylist.get(mPlayIdx);
        Timber.w("PlayNext called for " + newPlayable.audioUrl);

        // The future yields the candidate URLs derived from the entry's audio URL.
        ListenableFuture<List<String>> loadFuture =
                PlayableAudioEntries.getPlayableUrl(wContext.get(), newPlayable.audioUrl);

        // With a direct executor the callback runs on whichever thread completes the future. The
        // network read in getPlayableUrl happens there, and only the player work is posted back to
        // the handler.
        Futures.addCallback(loadFuture, new FutureCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> result) {
                Timber.e("Resolved " + result);

                // Reads mPlayIdx when the callback runs, and adds the address found in a pls or
                // m3u body, or the URL itself, as the last candidate.
                String oldPlayable = getPlayableUrl(getCurrentStream());
                ImmutableList.Builder<String> builder = ImmutableList.builder();
                builder.addAll(result);
                builder.add(oldPlayable);
                final List<String> pass_result = builder.build();

                // prepareAudio touches mPlayer and mResolved, so it is posted to the handler
                // thread that owns them.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        prepareAudio(pass_result);
                    }
                });

            }

            @Override
            public void onFailure(Throwable t) {
                Timber.i("URL parser failed to resolve anything from URL");
                // With nothing resolved, prepareAudio falls back to the original URL alone.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        prepareAudio(null);
                    }
                });
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Builds the candidate list for the current stream and starts trying it from the first entry.
     */
    public void prepareAudio(List<String> result) {
        ImmutableList.Builder<String> listBuilder = ImmutableList.builder();
        if (result != null && !result.isEmpty()) {
            listBuilder.addAll(result);

            // Add original audio url as last option in audio mirror list
            if (!result.get(0).equals(getCurrentStream()))
                listBuilder.add(getCurrentStream());
        } else {
            // Add original audio url as only item in mirror list
            listBuilder.add(getCurrentStream());
        }

        // Example: result [a, b] for stream s gives [a, b, s]; result [s, b] gives [s, b]; null or
        // empty gives [s].
        mResolved = listBuilder.build();
        mResolvedIdx = -1;
        prepareNextResolved();
    }

    /**
     * Moves to the next candidate and begins async preparation, or gives up on the stream when
     * none are left. The reset is needed because the player may be mid-prepare or playing from the
     * last attempt.
     */
    public void prepareNextResolved() {
        mResolvedIdx++;
        Timber.d("mPlayer.reset();");
        mPlayer.reset();
        Timber.d("mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);");
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Use an empty header map
        Map<String, String> headers = new LinkedHashMap<>(1);

        // Skip resolved urls that can't be set as a data source
        Context context = wContext.get();
        // A candidate whose setDataSource throws IOException is logged and skipped. The loop exits
        // at the first one accepted, or when the list runs out.
        while (mResolvedIdx < mResolved.size()) {
            try {
                Uri sourceUri = Uri.parse(mResolved.get(mResolvedIdx));
                Timber.d(String.format("mPlayer.setDataSource(getCurrentResolved(context, %s, %s));", sourceUri, headers));
                mPlayer.setDataSource(context, sourceUri, headers);
                break;
            } catch (IOException ignored) {
                Timber.e("setDataSource hit IO Error on " + getCurrentResolved());
            }
            mResolvedIdx++;
        }

        // Example: with 3 candidates and all failing, mResolvedIdx reaches 3, so the stream is
        // marked failed and playNext moves on.
        if (mResolvedIdx < mResolved.size()) {
            Timber.i(String.format("---> Preparing %s", getCurrentResolved()));
            Timber.d("mPlayer.prepareAsync();");
            // Preparation finishes later in onPrepared or onError; the watchdog bounds how long
            // that may take.
            mPlayer.prepareAsync();

            // 30 seconds times 1000 gives a 30000 ms delay.
            postWatchdog(TIMEOUT_IN_SECS * 1000, new Runnable() {
                @Override
                public void run() {
                    // Clearing the flag first makes a late onPrepared or onError for this
                    // candidate return early. It also lets the next postWatchdog pass its check.
                    mWatchdog = null;
                    checkStopPreparing();
                }
            });
        } else {
            markStreamFailures();
            playNext();
        }

    }

    /**
     * Runs when the watchdog fires. It posts the advance instead of calling it, so the step runs
     * as its own handler message.
     */
    private void checkStopPreparing() {
        Timber.e(String.format("Unable to play after %d seconds %s (%s)", TIMEOUT_IN_SECS, getCurrentStream(), getCurrentResolved()));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                prepareNextResolved();
            }
        });
    }


    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A pending watchdog must exist here or cancelWatchdog throws.
        cancelWatchdog();

        // Failure if stream ever completes
        markResolvedFailure("Stream completed, possible chunk error");

        prepareNextResolved();
    }

    /**
     * Valid only while 0 <= mPlayIdx < playlist size.
     */
    public String getCurrentStream() {
        return mPlaylist.get(mPlayIdx).audioUrl;
    }

    /**
     * Shows a 1-based position: index 0 of 3 candidates prints "resolved[1/3] = ...". It needs
     * mResolved non-null and the index in range.
     */
    public String getCurrentResolved() {
        return String.format("resolved[%d/%d] = %s",
                mResolvedIdx + 1,
                mResolved.size(),
                mResolved.get(mResolvedIdx)
        );
    }

    /**
     * Fails the current candidate and moves on, unless the watchdog has already abandoned it.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Watchdog already fired and moved on to the next resolved url
        if (mWatchdog == null) {
            // Returning true marks the error handled, so MediaPlayer does not follow it with
            // onCompletion.
            return true;
        }

        cancelWatchdog();

        markResolvedFailure(String.format("onError with what=%d and extra=%d", what, extra));

        prepareNextResolved();

        // Consume the message
        return true;
    }


    /**
     * Used both for the watchdog delay and in the timeout log message.
     */
    private static final int TIMEOUT_IN_SECS = 30;
    private static final int TIMEOUT_SUCCESS_IN_SECS = 10;

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        Timber.i(String.format("INFO MESSAGE : %d %d", what, extra));
        // Returning false reports the info message as unhandled; it is only logged.
        return false;
    }


    /**
     * Called when async preparation succeeds. Playback starts, and the reported duration decides
     * whether the candidate counts as a live stream.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Watchdog already fired and moved on to the next resolved url
        if (mWatchdog == null) {
            // The watchdog already cleared the flag and posted a move to the next candidate, so
            // this late result is ignored.
            return;
        }

        // Cancel timers
        cancelWatchdog();

        Timber.i(String.format("---> OnPrepared called, stream is now online (duration = %d)", mPlayer.getDuration()));
        Timber.d("mPlayer.start();");
        mPlayer.start();


        // A live stream has no fixed length, so a duration of zero or less counts as success. A
        // positive duration means a finite file and is treated as a failed candidate.
        if (mPlayer.getDuration() <= 0) {
            markStreamSuccess();
            playNext();
        } else {
            markResolvedFailure("Stream is playing with a duration, potential chunk failure");
            prepareNextResolved();
        }
    }

    /**
     * Only logs; the caller still has to advance with prepareNextResolved.
     */
    private void markResolvedFailure(String reason) {
        Timber.w(String.format("     Failed to play resolved stream %s (%s)", reason, getCurrentResolved()));
    }

    /**
     * Logs the 1-based position of the failed stream alongside the running success count.
     */
    private void markStreamFailures() {
        Timber.w(String.format("STREAM FAILED !! [%d/%d tested, %d good] %s", mPlayIdx+1, mPlaylist.size(), mSuccessCount, getCurrentStream()));
    }

    /**
     * The count is incremented before logging, so the "good" figure includes this stream: the
     * third stream succeeding after one earlier success logs "3/N tested, 2 good".
     */
    private void markStreamSuccess() {
        mSuccessCount++;
        Timber.w(String.format("STREAM SUCCESS !! [%d/%d tested, %d good] %s (%s)", mPlayIdx+1, mPlaylist.size(), mSuccessCount, getCurrentStream(), getCurrentResolved()));
    }

    /**
     * Returns the first stream address found in a pls or m3u body at audioStream. Any other URL,
     * an unmatched body, or an IOException returns the input unchanged. This makes a blocking
     * network request on the calling thread.
     */
    private String getPlayableUrl(String audioStream) {
        String targetStream = audioStream;
        // The test has no dot, so any URL ending in the letters pls qualifies; a name ending in
        // .m3u8 matches neither branch and is returned as is.
        if (audioStream.endsWith("pls")) {
            HttpURLConnection connection = null;
            try { // hitting a PLS file, try to download urls
                URL url = new URL(audioStream);
                connection = (HttpURLConnection) url.openConnection();
                String type = connection.getContentType();
                // The body is parsed only when the server labels it as a scpls playlist; any other
                // content type keeps the input URL.
                if (type != null && type.startsWith("audio/x-scpls")) {
                    Timber.i("The initial url pointed to pls type: " + type);
                    String plsText = IOUtils.toString(new BufferedInputStream(connection.getInputStream()));

                    int flags = Pattern.MULTILINE;
                    // Matches whole lines such as "File1=X" and captures X, up to the first
                    // whitespace; only the first matching line is used.
                    Pattern p = Pattern.compile("^File[\\d]*=([\\S]*)$", flags);
                    Matcher m = p.matcher(plsText);
                    if (m.find()) {
                        // The pattern has one capture group, so groupCount is 1 whenever this is
                        // reached.
                        if (m.groupCount() > 0) {
                            targetStream = m.group(1);
                        }
                    } else {
                        Timber.i("Found bad pls: " + plsText);
                    }

                } else {
                    Timber.i("The initial url pointed to non-pls: " + type);
                }
            } catch (IOException e) {
                Timber.e(e, "Error starting to stream audio.");
                e.printStackTrace();
            } finally {
                // Disconnects on both success and failure paths, even when the content type check
                // skips the body.
                if (connection != null) {
                    connection.disconnect();
                }
            }

        } else if (audioStream.endsWith("m3u")) {
            HttpURLConnection connection = null;
            try { // hitting an M3U file, try to download urls
                URL url = new URL(audioStream);
                // Unlike the pls branch, the content type is not checked before reading the body.
                connection = (HttpURLConnection) url.openConnection();

                String plsText = IOUtils.toString(new BufferedInputStream(connection.getInputStream()));

                int flags = Pattern.MULTILINE;
                // Takes the first line starting with "http" as the stream address.
                Pattern p = Pattern.compile("^(http.*)$", flags);
                Matcher m = p.matcher(plsText);
                if (m.find()) {
                    if (m.groupCount() > 0) {
                        targetStream = m.group(1);
                    }
                } else {
                    Timber.i("Found bad m3u: " + plsText);
                }

            } catch (IOException e) {
                Timber.e(e, "Error starting to stream audio.");
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

        } else {
            Timber.i("The initial url pointed to non-pls,non-m3u");
        }

        // Either the extracted address or the original URL, never null for a non-null input.
        return targetStream;
    }
}
