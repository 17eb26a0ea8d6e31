package com.obdaro.android.mln.radio;

import com.google.common.util.concurrent.MoreExecutors;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.obdaro.android.tools.data.Preconditions;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

import static com.obdaro.android.tools.data.Preconditions.checkOnMainThread;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Handles all actual audio streaming (Via android's {@link MediaPlayer}s), managing audio focus
 * requests and notifying subscribers to the active state/position in playlist via the
 * {@link OnStateChangedListener} interface.
 */
public class StreamingAudioController implements android.media.AudioManager.OnAudioFocusChangeListener {
    private final static String TAG = StreamingAudioController.class.getSimpleName();

    /**
     * How long until we give up after calling {@link MediaPlayer#prepareAsync()}
     */
    private static final int PREPARE_TIMEOUT_IN_SECS = 30;

    public static final int INVALID_INDEX = -1;

    // Valid States for StreamingAudioController to use
    //vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv

    public static final int STATE_MAX = 5;
    /**
     * STATE_DEAD doubles as STATE_MAX, the upper bound in changeState and the dead check in
     * unregisterOnStateChangedListener.
     */
    public static final int STATE_DEAD = STATE_MAX;
    public static final int STATE_STOPPED = 4;
    public static final int STATE_READY = 3;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_LOADING = 1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_ERROR = -1;
    public static final int STATE_MIN = -1;

    // callbacks posted to listeners
    //vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv
    private static final int CALLBACK_INVALID = -1;
    private static final int CALLBACK_STOPPED = 0;
    private static final int CALLBACK_LOADING = 1;
    private static final int CALLBACK_PLAYING = 2;
    private static final int CALLBACK_BUFFERING = 3;
    private static final int CALLBACK_NEW_STREAMS = 4;

    //vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv

    private static String callbackToString(final int callback) {
        String result;
        switch (callback) {
            case CALLBACK_BUFFERING:
                result = "CALLBACK_BUFFERING";
                break;
            case CALLBACK_INVALID:
                result = "CALLBACK_INVALID";
                break;
            case CALLBACK_LOADING:
                result = "CALLBACK_LOADING";
                break;
            case CALLBACK_NEW_STREAMS:
                result = "CALLBACK_NEW_STREAMS";
                break;
            case CALLBACK_PLAYING:
                result = "CALLBACK_PLAYING";
                break;
            case CALLBACK_STOPPED:
                result = "CALLBACK_STOPPED";
                break;
            default:
                result = String.format("UNKNOWN(%d)", callback);
                break;
        }
        return result;
    }

    /**
     * State of current playback
     */
    private int mState = STATE_IDLE;


    /**
     * Whether or not we have been granted audio focus
     */
    private boolean mHasFocus = false;

    /**
     * Used during onAudioFocusChanged events, we need to store why we lost focus to respond
     * appropriately in recoverAudioFocus
     */
    private int mFocusLostReason = -1;

    /**
     * Used for times when we lose transient audio focus
     * <p>
     * We should reset the SeekTo on any call to play or changing the active stream:
     */
    private int mFocusLostSeek = -1;

    /**
     * List of the streams to attempt to play
     */
    private List<PlayableAudioEntry> mStreamList = ImmutableList.of();

    /**
     * Stays INVALID_INDEX until a load first gets past the clamp; getCurrentStream returns null
     * until then.
     */
    private int mStreamIndex = INVALID_INDEX;

    /**
     * The last callback that was sent to our consumers, we use this to populate a newly
     * registered State listener.
     */
    private int mLastCallback = CALLBACK_INVALID;

    // Observers listening for state changes
    //vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv

    private final List<WeakReference<OnStateChangedListener>> mOnStateChangedListeners = new ArrayList<>();

    //^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^

    // Misc internal resource management info
    //vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv

    private final WeakReference<Context>                wContext;
    private final WeakReference<OnMediaAudibleListener> wMediaAudibleListener;
    private MediaPlayer               mediaPlayer;
    private MediaPlayerCallbackHandler mMediaCallback;
    /**
     * The Handler binds to the Looper of the thread that builds the controller. The constructor
     * requires the main thread, so posted work and the watchdog run there.
     */
    private final Handler             mHandler  = new Handler();
    private       Runnable            mWatchdog = null;
    private final AudioManager        mAudioManager;

    //^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^

    // used for events

    private boolean mEventForStream = false;

    /**
     * Incremented on every url resolution request so only the latest result is used
     */
    private int mLoadGeneration = 0;

    //^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^


    public interface OnMediaAudibleListener {
        void onAudioFocusChanged(boolean hasFocus);
    }

    /**
     * Interface allowing consumers to get callbacks StreamController state changes
     */
    public interface OnStateChangedListener {
        void onLoading();

        void onBuffering();

        void onPlaying();

        void onStopped();

        /**
         * Called when a new set of streams is requested to be played so that the
         * consumer can update their UI's appropriately, but the streams may not
         * actually be playing yet depending on the responsiveness of the media streams.
         */
        void onNewStreams();
    }

    /**
     * Used internally to send Media player callbacks to our controller
     */
    private static class MediaPlayerCallbackHandler implements
            MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener,
            MediaPlayer.OnInfoListener {

        /**
         * The controller is held weakly so a MediaPlayer that outlives it does not keep it alive.
         * Each callback checks for a cleared reference.
         */
        private final WeakReference<StreamingAudioController> wController;

        public MediaPlayerCallbackHandler(final StreamingAudioController controller) {
            this.wController = new WeakReference<>(controller);
        }

        public void setCallbacks(final MediaPlayer mp) {
            mp.setOnPreparedListener(this);
            mp.setOnCompletionListener(this);
            mp.setOnErrorListener(this);
            mp.setOnInfoListener(this);
        }

        @Override
        public void onCompletion(final MediaPlayer mp) {
            final StreamingAudioController controller = wController.get();

            if (controller != null) {
                Timber.d("MediaPlayer callback: onCompletion called.  Current state is" + stateToString(controller.mState));
                // Finishing an entry advances to the next one. After the last entry, focus is
                // dropped and the state goes to STOPPED, which releases the player.
                if (controller.hasNext()) {
                    controller.playNext();
                } else {
                    controller.abandonAudioFocus();
                    controller.changeState(STATE_STOPPED);
                }
            } else {
                Timber.w("MediaPlayer callback handler got a completion event after the StreamingAudioController was destroyed");
            }
        }

        @Override
        public boolean onError(final MediaPlayer mp, final int what, final int extra) {

            final StreamingAudioController controller = wController.get();
            if (controller != null) {
                Timber.e(String.format("MediaPlayer fired an onError event with what=%d and extra=%d: Current state is %s"
                        , what, extra, stateToString(controller.mState)));
                controller.recordPlaybackEvent(false);
                controller.abandonAudioFocus();
                controller.changeState(STATE_ERROR);
            } else {
                Timber.e("MediaPlayer callback handler got an onERror event after the StreamingAudioController was destroyed");
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion for it.
            return true;
        }

        @Override
        public void onPrepared(final MediaPlayer mp) {
            final StreamingAudioController controller = wController.get();
            if (controller != null) {
                // fire events first? or change state first?
                controller.recordPlaybackEvent(true);

                Timber.d("MediaPlayer callback: onPrepared called.  Current state is " + stateToString(controller.mState));
                // Playback starts before the state becomes READY, so the callback sent by
                // changeState already reports PLAYING. Without focus, the stream stays prepared
                // but paused and is reported as STOPPED.
                if (controller.mHasFocus) {
                    controller.resumeStream();
                }
                controller.changeState(STATE_READY);
            } else {
                Timber.e("MediaPlayer callback handler got an onPrepared event after the StreamingAudioController was destroyed");
            }
        }

        @Override
        public boolean onInfo(final MediaPlayer mediaPlayer, final int what, final int extra) {
            boolean handleEvent = false;
            final StreamingAudioController controller = wController.get();
            if (controller != null) {
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        controller.sendCallback(CALLBACK_BUFFERING);
                        handleEvent = true;
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        // Switch to either playing or stopped based on the actual state of the playback
                        controller.sendStateCallback();
                        handleEvent = true;
                        break;
                    default:
                        break;
                }
            } else {
                Timber.e("MediaPlayer callback handler got an onInfo event after the StreamingAudioController was destroyed");
            }
            // Only buffering start and end are claimed; all other info codes return false.
            return handleEvent;
        }
    }

    public StreamingAudioController(final Context context,
                                    final OnMediaAudibleListener audibleListener) {
        checkOnMainThread("StreamingAudioController must be created on the main thread");

        this.wContext = new WeakReference<>(context);
        // Both are held weakly so the controller does not keep the Context or the listener alive.
        // notifyAudioFocusChanged throws once the audible listener is gone.
        this.wMediaAudibleListener = new WeakReference<OnMediaAudibleListener>(audibleListener);
        mMediaCallback = new MediaPlayerCallbackHandler(this);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Use this method to initialize this instance of the player.  This must be called
     * before attempting to use the streamer and will get called via
     * {@link StreamingAudioController#changeActiveStream(int, boolean)} when needed.
     */
    public void initializePlayer() {
        // Must be called only when no player exists, i.e. after construction or after
        // releaseMediaPlayer.
        checkState(this.mediaPlayer == null, "Attempting to initialize a MediaPlayer that is already initialized");
        final Context context = checkNotNull(wContext.get(),
                "Unable to initialize media player, context no longer exists");
        Timber.i("Initializing MediaPlayer");
        this.mediaPlayer = new MediaPlayer();

        // A released player loses its listeners, so every new instance is wired to the same
        // handler.
        mMediaCallback.setCallbacks(mediaPlayer);

        // A partial wake lock keeps the CPU running during playback with the screen off.
        // MediaPlayer needs the WAKE_LOCK permission for this.
        mediaPlayer.setWakeMode(context.getApplicationContext(),
                PowerManager.PARTIAL_WAKE_LOCK);
    }

    /**
     * Releases the MediaPlayer instance if there is one.
     * This method should only alter internal state relating to the MediaPlayer instance, all external
     * state changes should be reflected elsewhere
     */
    public void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            Timber.i("Releasing MediaPlayer");
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The position within the current stream, if the player isn't READY it returns 0
     */
    public int getStreamPosition() {
        checkOnMainThread();

        // READY is entered only after onPrepared and left before the player is released, so
        // mediaPlayer is non-null whenever this reads it.
        return mState != STATE_READY ? 0 : mediaPlayer.getCurrentPosition();
    }

    /**
     * The Duration of the stream in milliseconds if the player isn't READY return 0
     */
    public int getDuration() {
        checkOnMainThread();

        return mState != STATE_READY ? 0 : mediaPlayer.getDuration();
    }

    public void registerOnStateChangedListener(final OnStateChangedListener listener) {
        Preconditions.checkOnMainThread("StateChangedListener must be set on main thread");
        synchronized (mOnStateChangedListeners) {

            final int listenerIndex = findStateListenerIndex(listener);
            if (listenerIndex < 0) {
                final WeakReference<OnStateChangedListener> wListener = new WeakReference<>(listener);
                mOnStateChangedListeners.add(wListener);
                Timber.d(String.format("Added listener %s -> %s (count is now %d)", listener, wListener,
                        mOnStateChangedListeners.size()));
            } else {
                Timber.w(String.format(
                        "Attempt was made to add OnStateChangedListener %s when it was already listening",
                        listener));
            }

        }

        // A newly registered listener, or one already registered, is immediately given the last
        // state callback. Before any callback has been sent, mLastCallback is CALLBACK_INVALID and
        // nothing is called.
        sendCallback(mLastCallback, listener);
    }

    public void unregisterOnStateChangedListener(final OnStateChangedListener listener) {
        // STATE_MAX equals STATE_DEAD, so unregistering after teardown throws.
        checkState(mState != STATE_MAX, "Attempting to unregister a listener from a dead StreamingAudioController: " + listener);
        synchronized (mOnStateChangedListeners) {
            final int listenerIndex = findStateListenerIndex(listener);

            if (listenerIndex >= 0) {
                mOnStateChangedListeners.remove(listenerIndex);
                Timber.d(String.format("Removed listener %s (count is now %d)", listener,
                        mOnStateChangedListeners.size()));
            } else {
                Timber.w(String.format(
                        "Attempt was made to remove OnStateChangedListener %s but its not currently listening",
                        listener));
            }
        }
    }

    /**
     * Null friendly way of finding the current stream
     *
     * @return the current playable or null if no playable is loading
     */
    @Nullable
    public final PlayableAudioEntry getCurrentStream() {
        return mStreamIndex == INVALID_INDEX ? null : mStreamList.get(mStreamIndex);
    }

    /**
     * Indication of whether or not the player is actually playing music now.
     *
     * @return true if the player is playing a stream
     */
    public boolean isPlaying() {
        return mState == STATE_READY && mediaPlayer.isPlaying();
    }


    /**
     * Utility method for checking if the controller is playing a "live" stream.
     *
     * @return True if the controller is playing a position that is greater than the total
     * duration or if the duration request fails
     */
    public boolean isStreaming() {
        // A stream counts as live when its duration is negative or its position has run past the
        // duration. Both checks run only while playing, so getDuration reads the player.
        return isPlaying() && (getDuration() < 0 || getStreamPosition() > getDuration());
    }

    /**
     * @return true if we are currently unused.  This means that the player is idle
     * or dead.
     */
    public boolean isUnused() {
        return mState == STATE_IDLE || mState == STATE_DEAD;
    }

    /**
     * Convenience method to allow dependent services to shut down after all streams stop playing
     *
     * @return true if the player is idle, dead, stopped or in error, or is ready but isn't playing music
     */
    public boolean isStopped() {
        boolean isStopped = false;
        switch (mState) {
            case STATE_DEAD:
            case STATE_STOPPED:
            case STATE_ERROR:
            case STATE_IDLE:
                // These states are always stopped
                isStopped = true;
                break;
            case STATE_READY:
                // Actually check on the playing status
                isStopped = !mediaPlayer.isPlaying();
                break;
            case STATE_LOADING:
            case STATE_PREPARING:
            default:
                // leave these untracked
                isStopped = false;
        }
        return isStopped;
    }

    //==========================================================================
    //
    // API used by user experience based agents
    //
    //==========================================================================

    /**
     * Single stream play command, bundles the given playable entry into a single entry array
     *
     * @param stream the url to play
     */
    public void playStream(final PlayableAudioEntry stream) {
        final ImmutableList<PlayableAudioEntry> playables = ImmutableList.of(stream);
        playStreams(playables, 0);
    }

    /**
     * Sets the given list of stream urls as the active play queue.  If the streams are the same as
     * the previous list and the index is the active one, the active stream is kept (and resumed if
     * it was paused).  Listeners are always notified of new streams.
     * <p>
     * This method must be called from the main thread.
     *
     * @param playableAudioEntries The new playlist to play
     * @param index                The initial index into the list of streams to attempt to play
     */
    public void playStreams(final List<PlayableAudioEntry> playableAudioEntries, final int index) {
        checkOnMainThread("Streams can only be played from the main thread");

        // The copy is a snapshot, so later changes to the caller's list have no effect.
        // ImmutableList.copyOf throws NullPointerException on a null element.
        final ImmutableList<PlayableAudioEntry> playables = ImmutableList.copyOf(playableAudioEntries);

        // Lists are compared element by element with equals. An equal list keeps the current index
        // and player state.
        final boolean isNew = !playables.equals(mStreamList);
        // save the list avoiding the edge case of having our list change out while we're checking it
        if (isNew) {
            mStreamList = playables;
        }
        // always reset any seek preserved on focus loss if the stream changes
        if (isNew || index != mStreamIndex) {
            mFocusLostSeek = -1;
        }

        // change audio focus and notify the proper observers
        changeActiveStream(index, isNew || mState == STATE_STOPPED || mState == STATE_ERROR || mState == STATE_IDLE);

        // Sent even when focus was refused and nothing started loading.
        sendCallback(CALLBACK_NEW_STREAMS);

    }


    /**
     * Alters the current playback of the app.  If the player is idle or preparing, this method
     * is a no-op and the caller must generate that new playback request later.  If the player is
     * currently playing a live stream, this method stops playback; other playing streams are paused.
     * If the player is currently stopped, this method will attempt to pick up where the player
     * left off.
     */
    public void togglePlayPause() {
        checkOnMainThread("Streams can only be played or paused on the main thread");

        // PREPARING and IDLE are ignored. In LOADING the branches below fall through to
        // reloadActiveStream, which starts a fresh resolution and makes the pending one stale.
        if (mState != STATE_PREPARING && mState != STATE_IDLE) {

            // Check if we're listening to a "live" stream versus a regular stream
            if (isStreaming()) {
                // stop now
                stop();
            }
            // if we are playing music we can pause it rather than stopping it
            else if (isPlaying()) {
                // Pausing keeps the state READY. The state callback then reports STOPPED because
                // the player is no longer playing.
                mediaPlayer.pause();
                abandonAudioFocus();
                sendStateCallback();
            }

            // at this point we know we're STOPPED
            // since this command is issued through user control we should try and resume play if
            // possible, otherwise start the currently selected stream
            else if (mState == STATE_READY) {
                // A paused READY player resumes only if focus is granted; on refusal nothing
                // changes.
                if (requestAudioFocus()) {
                    mediaPlayer.start();
                    sendStateCallback();
                }
            }
            // final case, try and load from a position that we have left off
            else if (mStreamIndex == INVALID_INDEX || mStreamIndex >= mStreamList.size()) {
                Timber.w("togglePlayPause called without a playing stream or a valid stream to reload");
            } else {
                // everything is prepared but no stream is playing and there is a valid active stream
                // act as if playStream has been called from the outside
                reloadActiveStream();
            }

        }

    }

    public boolean hasPrevious() {
        // With INVALID_INDEX (-1) this is false.
        return (mStreamIndex - 1) >= 0;
    }

    public boolean hasNext() {
        // With INVALID_INDEX (-1) this is true whenever the list is non-empty, since 0 < size.
        return (mStreamIndex + 1) < mStreamList.size();
    }

    /**
     * Changes the currently playing track to the previous track in the entry list.  If
     * {@link #hasPrevious()} is false the current track stays active.
     */
    public void playPrevious() {
        // always reset any seek preserved on focus loss if the stream changes
        mFocusLostSeek = -1;
        changeActiveStream(mStreamIndex - 1);
    }

    /**
     * Changes the currently playing track to the next track in the entry list.  If
     * {@link #hasNext()} is false the current track stays active.
     */
    public void playNext() {
        // always reset any seek preserved on focus loss if the stream changes
        mFocusLostSeek = -1;
        changeActiveStream(mStreamIndex + 1);
    }

    /**
     * Force the playback to start at the given index.  If a playable is not available at the
     * given index, the next closest playable to it be used instead.
     */
    public void playStreamAt(int newIndex) {
        // always reset any seek preserved on focus loss if the stream changes
        mFocusLostSeek = -1;
        changeActiveStream(newIndex);
    }

    /**
     * Stops all playback and abandons audio focus.  If the player was playing a finite stream,
     * this method records the the stream's position in order to save the last played position
     * of the track.
     */
    public void stop() {
        // The position is saved only for a READY stream with a positive duration, so a live stream
        // saves nothing. It must be read before STOPPED releases the player.
        if (mState == STATE_READY && getDuration() > 0) {
            mFocusLostSeek = getStreamPosition();
        }
        abandonAudioFocus();
        changeState(STATE_STOPPED);
    }

    /**
     * Seeks the stream to a specific spot in the active stream
     *
     * @param milliseconds the millisecond count to jump to
     * @throws IllegalStateException if the stream was not in a valid state to be seeked from
     */
    public void seek(final int milliseconds) {
        checkOnMainThread();
        // Anything but READY throws IllegalStateException here, since only a prepared stream can
        // be seeked.
        checkState(mState == STATE_READY, "Attempted to seek a stream that wasn't ready to play");

        Timber.d("Seeking stream to ms " + milliseconds);
        mediaPlayer.seekTo(milliseconds);
    }

    /**
     * The result is prefixed with the class name, e.g. "StreamingAudioController.READY".
     */
    public static String stateToString(final int state) {
        final StringBuilder stringState = new StringBuilder(TAG);
        switch (state) {
            case STATE_DEAD:
                stringState.append(".DEAD");
                break;
            case STATE_ERROR:
                stringState.append(".ERROR");
                break;
            case STATE_IDLE:
                stringState.append(".IDLE");
                break;
            case STATE_LOADING:
                stringState.append(".LOADING");
                break;
            case STATE_PREPARING:
                stringState.append(".PREPARING");
                break;
            case STATE_READY:
                stringState.append(".READY");
                break;
            case STATE_STOPPED:
                stringState.append(".STOPPED");
                break;
            default:
                stringState.append(".UNKNOWN");
                break;
        }
        return stringState.toString();
    }

    public String getState() {
        return stateToString(mState);
    }

    /**
     * DEAD sends a final STOPPED callback to listeners before they are cleared. Any later state
     * change throws.
     */
    public void teardown() {
        Timber.d("Controller is being torn down");
        abandonAudioFocus();
        changeState(STATE_DEAD);
        // clear out listeners
        mOnStateChangedListeners.clear();
    }

    //==========================================================================
    //
    // Utility and implementation methods
    //
    //==========================================================================

    private void notifyAudioFocusChanged(final boolean hasFocus) {
        // Throws NullPointerException once the audible listener has been collected.
        final OnMediaAudibleListener listener = this.wMediaAudibleListener.get();
        checkNotNull(listener, "Audibility changed after OnMediaAudibleListener went away");
        listener.onAudioFocusChanged(hasFocus);
    }

    /**
     * IDLE and PREPARING send nothing. READY is reported as PLAYING or STOPPED from the player's
     * actual isPlaying.
     */
    private void sendStateCallback() {
        int callback = CALLBACK_INVALID;
        switch (mState) {
            case STATE_LOADING:
                callback = CALLBACK_LOADING;
                break;
            case STATE_READY:
                // Check isPlaying state and change the callback to whether or not we're playing
                final boolean isReallyPlaying = mediaPlayer.isPlaying();
                callback = isReallyPlaying ? CALLBACK_PLAYING : CALLBACK_STOPPED;
                break;
            case STATE_DEAD:
            case STATE_ERROR:
            case STATE_STOPPED:
                callback = CALLBACK_STOPPED;
        }

        // if we have a real state callback, send it along
        if (callback != CALLBACK_INVALID) {
            sendCallback(callback);
        }
    }

    private void sendCallback(final int callback) {
        Timber.d(String.format("Issuing callback %s (was %s)", callbackToString(callback), callbackToString(mLastCallback)));

        // Don't cache un-useful callbacks
        if (callback != CALLBACK_NEW_STREAMS) {
            // NEW_STREAMS is a one-off notice, so a listener registering later is replayed the
            // last state callback instead.
            mLastCallback = callback;
        }

        // Callbacks run while holding the list lock and iterating the list. A listener that
        // registers or unregisters from inside a callback changes the list mid-iteration, and the
        // ArrayList iterator then throws ConcurrentModificationException.
        synchronized (mOnStateChangedListeners) {
            final Iterator<WeakReference<OnStateChangedListener>> iterator = mOnStateChangedListeners.iterator();
            // Send out callbacks based on the new state of the streaming audio controller
            while (iterator.hasNext()) {
                final WeakReference<OnStateChangedListener> wListener = iterator.next();
                final OnStateChangedListener listener = wListener.get();
                if (listener == null) {
                    // Listeners are held weakly, so collected ones are pruned here as callbacks go
                    // out.
                    iterator.remove();
                    Timber.w("Removing a dead listener " + wListener + ", count is now " +
                            mOnStateChangedListeners.size());
                } else {
                    sendCallback(callback, listener);
                }
            }
        }
    }

    /**
     * Unknown values, including CALLBACK_INVALID, call nothing.
     */
    private void sendCallback(final int callback, final OnStateChangedListener listener) {
        switch (callback) {

            case CALLBACK_BUFFERING:
                listener.onBuffering();
                break;
            case CALLBACK_LOADING:
                listener.onLoading();
                break;
            case CALLBACK_NEW_STREAMS:
                listener.onNewStreams();
                break;
            case CALLBACK_PLAYING:
                listener.onPlaying();
                break;
            case CALLBACK_STOPPED:
                listener.onStopped();
                break;
        }
    }

    /**
     * Finds the index of the given listener within mOnStateChangedListeners
     *
     * @param target - the listener to search for
     * @return the index of the listener or -1 if it doesn't exist
     */
    private int findStateListenerIndex(OnStateChangedListener target) {
        int index = 0;
        for (final WeakReference<OnStateChangedListener> wListener : mOnStateChangedListeners) {
            final OnStateChangedListener listener = wListener.get();
            // Listeners are matched by identity, not by equals.
            if (listener == target) {
                break;
            }
            index++;
        }
        // fix for not found rule
        if (index >= mOnStateChangedListeners.size()) {
            // If the loop ran off the end without a match, index equals the size (e.g. 3 for three
            // listeners) and is mapped to -1.
            index = -1;
        }
        return index;
    }

    private void changeState(final int newState) {
        // DEAD is terminal. After teardown every state change throws, including ones triggered by
        // late MediaPlayer or focus callbacks.
        checkState(mState != STATE_DEAD,
                "Attempting to change State on a DEAD controller, something is wrong");
        // Valid states run from STATE_MIN (-1) to STATE_MAX (5). A new state outside that range
        // needs these bounds moved.
        if (newState < STATE_MIN || newState > STATE_MAX) {
            throw new IllegalArgumentException(String.format(
                    "Invalid state: %d is not a recognized state", newState));
        }

        Timber.d(String.format("Changing state from %s -> %s",
                stateToString(mState), stateToString(newState)));
        mState = newState;

        // figure out if we need to clear anything out of the last state
        boolean clear_watchdog = mWatchdog != null;

        // STOPPED, ERROR and DEAD release the MediaPlayer, so leaving them needs a full reload
        // through changeActiveStream. PREPARING keeps the watchdog; every other state cancels it
        // if one is pending.
        switch (mState) {
            case STATE_ERROR:
            case STATE_DEAD:
            case STATE_STOPPED:
                releaseMediaPlayer();
                break;
            case STATE_PREPARING:
                // No need to clear the watchdog when the state switches to preparing
                clear_watchdog = false;
                break;
            case STATE_IDLE:
            case STATE_LOADING:
            case STATE_READY:
                // Don't do anything special yet
                break;
        }

        if (clear_watchdog) {
            cancelPrepareWatchdog();
        }

        // Fire the desired callback
        sendStateCallback();

    }

    //==========================================================================
    //
    // BEGIN: Stream loading mechanisms
    //
    //==========================================================================

    /**
     * Change the active stream, see {@link #changeActiveStream(int, boolean)}
     */
    private void changeActiveStream(final int index) {
        changeActiveStream(index, false);
    }

    /**
     * Changes the active stream to the play list index indicated.  This causes the state to
     * change to loading and then to play if so desired by the listeners.
     * <p>
     * the state will change here.  The player is reset before having a call to
     * {@link MediaPlayer#setDataSource(String)}.
     *
     * @param index        The index of the stream to play
     * @param assumeNewURL false if we want to check if the target index is equal to the
     *                     current stream index and return without doing anything if so
     */
    private void changeActiveStream(final int index, final boolean assumeNewURL) {
        checkOnMainThread("Active stream should only be changed on the main thread");
        final Context context = checkNotNull(wContext.get(),
                "StreamingAudioController shouldn't be used after the service is destroyed");

        Timber.d(String.format("Changing Active stream from %d -> %d (Reload = %B): State is %s",
                mStreamIndex, index, assumeNewURL, stateToString(mState)));
        int newIndex = index;
        // Out-of-range indices are clamped to the list. With 3 entries, -1 becomes 0 and 5 becomes
        // 2, so playPrevious on the first entry and playNext on the last both land on the current
        // entry.
        if (newIndex < 0) {
            newIndex = 0;
        } else if (index >= mStreamList.size()) {
            newIndex = mStreamList.size() - 1;
        }

        // we're already playing/about to play this stream
        if (!assumeNewURL && newIndex == mStreamIndex) {
            Timber.d("Attempting to change the active stream to the stream that is already active");

            // Resume playback if the active entry is only paused
            if (mState == STATE_READY && !mediaPlayer.isPlaying()) {
                Timber.d("Noticed the player is paused for this entry, resuming playback");
                togglePlayPause();
            }
        } else {
            // save our index
            mStreamIndex = newIndex;
            //make sure we request focus
            if (!mHasFocus && !requestAudioFocus()) {
                //TODO - do something here to return an error state?
                Timber.w(
                        "unable to get audio focus in changeActiveStream, user will need to request again");
            } else {
                // set the event stack count
                mEventForStream = true;

                // do the actual work
                if (mediaPlayer == null) {
                    // The player is released on STOPPED, ERROR and DEAD, so the next load
                    // recreates it here.
                    initializePlayer();
                }

                // reset returns the player to its idle state, which setDataSource in
                // prepareAudioStream requires. The stream type is set before prepareAsync.
                mediaPlayer.reset();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                // LOADING must be set before resolution starts, because the posted callbacks act
                // only while the state is still LOADING. This change also cancels a prepare
                // watchdog still pending from the previous stream.
                changeState(STATE_LOADING);

                final PlayableAudioEntry newPlayable = mStreamList.get(newIndex);

                // we want the listener to be notified once the url has been resolved.  If it
                // successfully resolved we call the API to prepare the media stream for async
                // playback.  If we can't resolve this url to something playable we want to post
                // a failure state change so the onStateChanged method knows about it.
                final ListenableFuture<List<String>> loadFuture = PlayableAudioEntries.getPlayableUrl(context, newPlayable.audioUrl);
                // Each resolution gets a new generation number. The posted callbacks compare it
                // with the current value and drop results from any earlier request. For example,
                // after two quick track changes (generations 4 then 5), whatever request 4 returns
                // is ignored.
                final int generation = ++mLoadGeneration;

                Futures.addCallback(loadFuture, new FutureCallback<List<String>>() {
                    @Override
                    public void onSuccess(final List<String> result) {

                            // With directExecutor the future's callback runs on whatever thread
                            // completed it, so the work is posted to mHandler to run on the main
                            // thread, where all state changes happen.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A result is used only if it belongs to the latest request
                                    // and the controller is still LOADING. A stop, error or
                                    // teardown in between turns it into a no-op.
                                    if (generation != mLoadGeneration || mState != STATE_LOADING) {
                                        return;
                                    }
                                    prepareAudioStream(result);
                                }
                            });

                    }

                    @Override
                    public void onFailure(final Throwable t) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A failure follows the same staleness rule as a success, so a
                                    // late failure cannot push a newer load or a stopped player
                                    // into ERROR.
                                    if (generation != mLoadGeneration || mState != STATE_LOADING) {
                                        return;
                                    }
                                    Timber.e(t, String.format("Failed to resolve PlayableAudioEntry stream url %s to a playable url", newPlayable.audioUrl));
                                    changeState(STATE_ERROR);
                                }
                            });

                    }
                }, MoreExecutors.directExecutor());
            }
        }
    }

    private void reloadActiveStream() {
        changeActiveStream(mStreamIndex, true);
    }

    /**
     * Runs on the main thread after changeActiveStream reset the player, with mStreamIndex
     * pointing at the entry that was resolved.
     */
    public void prepareAudioStream(final List<String> result) {
        boolean isSet = false;

        final ImmutableList.Builder<String> stringBuilder = ImmutableList.builder();
        // If resolution yields no URLs, the entry's raw audioUrl is tried instead of failing
        // outright.
        if (result.size() == 0) {
            final PlayableAudioEntry current = mStreamList.get(mStreamIndex);

            Timber.e("Resolved 0 playable urls from current playable %s."
                    + "  Attempting to continue by using the raw url", current.audioUrl);
            stringBuilder.add(current.audioUrl);
        } else {
            final PlayableAudioEntry currentStream = getCurrentStream();
            Timber.i("Url %s parsed to %d stream urls %s",
                    currentStream != null ? currentStream.audioUrl : "<no current stream>",
                    result.size(), result);
            stringBuilder.addAll(result);
        }

        // prepare the media player for streaming
        final ImmutableList<String> streamUrls = stringBuilder.build();
        // The first URL that setDataSource accepts is used. Only an IOException moves on to the
        // next URL.
        for (final String url : streamUrls) {
            // Set the stream to try and play
            try {
                mediaPlayer.setDataSource(url);
                // as long as this worked, count this as success
                isSet = true;
                break;
            } catch (final IOException e) {
                Timber.w(e, "Failed to set %s as the media play data source", url);
            }
        }

        // prepare the next stream if we were able to set a stream that is starting to be
        // buffered.
        if (isSet) {
            // The watchdog is posted before prepareAsync. changeState(STATE_PREPARING) leaves it
            // in place, and the next state after that (READY from onPrepared, or ERROR) cancels
            // it. postPrepareWatchdog throws if a watchdog is already pending.
            postPrepareWatchdog();

            // actually start the buffering
            mediaPlayer.prepareAsync();
            changeState(STATE_PREPARING);
            // callback in onPrepared will cause the player to start when it's ready.
        } else {
            Timber.e("Failed setDataSource with any of the available urls," +
                    " Current stream may not be playable by MediaPlayer");
            //TODO we could try and skip to next position on error?
            changeState(STATE_ERROR);
        }
    }

    /**
     * Ensures that we don't hang when attempting to load a URL.
     */
    private void postPrepareWatchdog() {
        final String exceptionMessage = "Attempting to post a watchdog while there is already one in progress";
        checkState(mWatchdog == null, exceptionMessage);

        Timber.d("Posting watchdog for stream prepare " + getCurrentStream());
        mWatchdog = new Runnable() {
            @Override
            public void run() {
                failPrepareWatchdog();
            }
        };

        // 1000 * 30 gives a 30000 ms delay.
        mHandler.postDelayed(mWatchdog, 1000 * PREPARE_TIMEOUT_IN_SECS);
    }

    private void cancelPrepareWatchdog() {
        final String exceptionMessage = "Attempting to cancel a watchdog that no longer exists";
        checkState(mWatchdog != null, exceptionMessage);

        Timber.d("Canceling prepare watchdog");
        mHandler.removeCallbacks(mWatchdog);
        mWatchdog = null;
    }

    private void failPrepareWatchdog() {
        Timber.e(String.format("Failed to play %s in %d seconds", getCurrentStream(), PREPARE_TIMEOUT_IN_SECS));
        recordPlaybackEvent(false);
        abandonAudioFocus();
        changeState(STATE_ERROR);
        // mWatchdog was non-null when changeState(STATE_ERROR) ran, so the watchdog was already
        // cancelled there; this line keeps the field cleared either way.
        mWatchdog = null;
    }
    //==========================================================================
    //
    // END: Stream loading mechanisms
    //
    //==========================================================================

    //==========================================================================
    //
    // BEGIN: Audio Focus mechanisms
    //
    //==========================================================================

    private void resumeStream() {
        checkState(mHasFocus, "Attempting to resume a stream without having audio focus");
        Timber.i(String.format("Resuming stream with seek=%d (Stream = %s)", mFocusLostSeek, getCurrentStream()));
        // A saved position is applied once and then cleared. Both 0 and -1 mean start without
        // seeking.
        if (mFocusLostSeek > 0) {
            mediaPlayer.seekTo(mFocusLostSeek);
            mFocusLostSeek = -1;
        }
        mediaPlayer.start();
    }

    private boolean requestAudioFocus() {
        checkState(!mHasFocus, "attempting to request audio focus while its already held");

        // get the audio token and our priority
        final int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        // Focus is marked as held only when granted. Listeners are told before mHasFocus is set.
        final boolean success = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (success) {
            Timber.d("Audio focus gained");
            notifyAudioFocusChanged(true);
            mHasFocus = true;
        } else {
            Timber.w("Requested Audio focus but failed to get it");
        }
        return success;
    }

    private void abandonAudioFocus() {
        // Called whenever playback ends, whether or not focus is held. Listeners are notified only
        // if focus was held. If the abandon request is not granted, mHasFocus keeps its value.
        final int result = mAudioManager.abandonAudioFocus(this);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Timber.d("Audio focus abandoned");
            if (mHasFocus) {
                notifyAudioFocusChanged(false);
                mHasFocus = false;
            }
        } else {
            Timber.w("Requested abandonment of audio focus but the request wasn't granted");
        }
    }

    @Override
    public void onAudioFocusChange(final int newState) {
        Timber.d("Audio focus changed, new state is " + newState);
        // Store any state changes that have resulted in restartable scenarios
        boolean saveState = true;
        if (newState == AudioManager.AUDIOFOCUS_GAIN) {
            recoverAudioFocus();
        } else {
            // Every non-gain change clears mHasFocus first, so the next changeActiveStream
            // requests focus again.
            mHasFocus = false;
            notifyAudioFocusChanged(false);

            switch (newState) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    Timber.i("Audio focus lost indefinitely");

                    // Save the current stream position so that user input can resume
                    // listening again later.
                    if (getDuration() >= 0) {
                        // getDuration returns 0 when the player is not READY, so the saved
                        // position is then 0, which resumeStream ignores. A negative duration from
                        // a live stream saves nothing.
                        mFocusLostSeek = getStreamPosition();
                    }
                    // STOPPED releases the player. When focus returns, recovery reloads the entry
                    // and onPrepared seeks to the saved position.
                    changeState(STATE_STOPPED);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Timber.i("Audio focus lost transiently");
                    if (getDuration() >= 0) {
                        mFocusLostSeek = getStreamPosition();
                    }
                    if (mediaPlayer != null) {
                        // A transient loss pauses but keeps the player, so recovery can restart it
                        // in place.
                        mediaPlayer.pause();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // This is probably a notification, just lower the volume
                    Timber.i("Audio focus lost but we can duck it");
                    if (mediaPlayer != null) {
                        // Ducked playback runs at 30% volume on each channel; recoverAudioFocus
                        // restores it to 1.0.
                        mediaPlayer.setVolume(0.3f, 0.3f);
                    }
                    break;
                default:
                    // Any other case we should not care about focus recovery, which means it
                    // was a case that we no longer stored the focus lost state for earlier.
                    saveState = false;
                    Timber.d("Audio focus changed to untracked state " + newState);
            }
            if (saveState) {
                // Only LOSS, LOSS_TRANSIENT and CAN_DUCK are recorded, since recoverAudioFocus
                // only undoes those.
                mFocusLostReason = newState;
            }
        } // !newState == AUDIOFOCUS_GAIN
    }

    private void recoverAudioFocus() {
        // mFocusLostReason stays AUDIOFOCUS_GAIN between a recovery and the next tracked loss, so
        // two gains in a row throw.
        checkState(mFocusLostReason != AudioManager.AUDIOFOCUS_GAIN,
                "attempting to regain audio focus without tracking a prior loss of focus");
        // got our focus back?
        mHasFocus = true;
        // mHasFocus is set before any reload, so changeActiveStream skips requesting focus and
        // onPrepared starts playback.
        switch (mFocusLostReason) {
            case AudioManager.AUDIOFOCUS_LOSS:
                // resume the stream once focus comes back
                reloadActiveStream();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // make sure our playback hasn't been interrupted
                if (mediaPlayer != null && mState == STATE_READY) {
                    // Drop the saved seek and restart playback
                    mFocusLostSeek = -1;
                    // The paused player still holds its position, so the saved seek is dropped
                    // rather than applied on top of it.
                    mediaPlayer.start();
                } else {
                    // if playback has been changed at all while we're paused, we need
                    // to reload the stream.
                    Timber.w("Player came back from transient focus lost and found the player gone, " +
                            "reloading last track");
                    // If the player was stopped, failed or never prepared during the pause, the
                    // entry is reloaded and the saved position is applied in onPrepared.
                    reloadActiveStream();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // regular sound level
                if (mediaPlayer != null) {
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;
        }
        notifyAudioFocusChanged(true);
        // Marks that no focus loss is outstanding.
        mFocusLostReason = AudioManager.AUDIOFOCUS_GAIN;
    }

    //==========================================================================
    //
    // END: Audio Focus mechanisms
    //
    //==========================================================================

    /**
     * Sends the current state of the audio playback to the internal {@link com.obdaro.android.mln.session.MLNSession}
     * to record an event indicating whether or not the {@link MediaPlayer} was able to prepare a
     * stream or not.
     *
     * @param isSuccess whether the stream was prepared successfully
     */
    private void recordPlaybackEvent(final boolean isSuccess) {
        if (mEventForStream) {
            // a stream should only have one event at most.  There is a possibility of onSuccess
            // and onError events firing for a given stream, so we use the mEventForStream boolean here
            // to ensure that we only generate one event per stream open
            mEventForStream = false;

            // actually record it
            final PlayableAudioEntry currentAudio = getCurrentStream();
            final Context context = wContext.get();
            if (context != null && currentAudio != null) {
                final MLNSession session = MLNSession.getExistingInstance(context);
                final MLNEventFactory factory = session.getEventFactory();
                // Only a successful open records a session event; a failure is only logged.
                if (isSuccess) {
                    final Event event = factory.createMediaOpen(currentAudio.categoryName,
                            currentAudio.subCatName, MediaItem.MediaType.AUDIO, currentAudio.audioUrl);
                    session.recordEvent(event);
                }
                Timber.i("Recording playback event (success=%B) for %s", isSuccess, currentAudio.audioUrl);
            } else {
                Timber.w("Attempted to record playbackEvent (success=%B) for url %s but context was null",
                        isSuccess, currentAudio);
            }
        }
    }
}
