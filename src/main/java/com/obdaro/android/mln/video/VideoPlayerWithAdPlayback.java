/*
 * Shares one BaseVideoPlayer between IMA ads and the content, with mIsAdDisplayed as the single
 * switch for what the player is playing. The VideoAdPlayer driven by the SDK sets that flag and
 * loads ad urls. pauseContentForAdPlayback and resumeContentAfterAdPlayback save and restore the
 * content position around each ad break. Player callbacks come back through this class and reach
 * the SDK's ad callbacks only while an ad is shown; otherwise completion goes to the content
 * listener. Each progress source reports time only for the side currently shown, so ad time never
 * appears as content time.
 */
package com.obdaro.android.mln.video;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obdaro.android.mln.video.impl.BaseVideoPlayer;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.common.base.Strings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/**
 * Plays the IMA ads and the content in the same {@link BaseVideoPlayer}: it is the ad SDK's
 * {@link VideoAdPlayer}, gives the SDK the content's progress, and swaps the player between the ad
 * and the content when the SDK asks for it. Its listener hears when the content (not an ad) ends.
 */
public class VideoPlayerWithAdPlayback implements VideoPlayer.PlayerCallback {
    private static final String TAG = VideoPlayerWithAdPlayback.class.getSimpleName();

    public interface OnContentCompleteListener {
        void onContentComplete();
    }

    private final BaseVideoPlayer mVideoPlayer;
    private final FrameLayout mAdUiContainer;
    /**
     * CopyOnWriteArrayList lets the SDK add or remove callbacks while the loops below are
     * iterating, without a ConcurrentModificationException.
     */
    private final List<VideoAdPlayer.VideoAdPlayerCallback> mAdCallbacks = new CopyOnWriteArrayList<>();
    private final VideoAdPlayer mVideoAdPlayer;
    private final ContentProgressProvider mContentProgressProvider;
    private OnContentCompleteListener mOnContentCompleteListener;

    /**
     * Set to true by loadAd or playAd and cleared only by resumeContentAfterAdPlayback.
     * savePosition, restorePosition, both progress sources and every player callback branch on it.
     */
    private boolean mIsAdDisplayed = false;
    private String mContentVideoUrl;
    /**
     * Separate slots keep the ad and content positions apart. The ad slot is reset to 0 by loadAd,
     * so a new ad restores to its start.
     */
    private int mSavedContentPosition = 0;
    private int mSavedAdPosition = 0;

    public VideoPlayerWithAdPlayback(Context activity, BaseVideoPlayer contentPlayer, FrameLayout adUiContainer) {
        mVideoPlayer = contentPlayer;
        mAdUiContainer = adUiContainer;
        // Registering this class routes the player's play, pause, error and completion events to
        // onPlay, onVideoPause, onError and onCompleted below.
        mVideoPlayer.addPlayerCallback(this);

        mVideoAdPlayer = new VideoAdPlayer() {
            @Override
            public void loadAd(String url) {
                // The flag is set before setVideoPath, so callbacks fired while the ad loads are
                // already treated as ad events.
                mIsAdDisplayed = true;
                mSavedAdPosition = 0;
                mVideoPlayer.setVideoPath(url);
            }

            @Override
            public void playAd() {
                mIsAdDisplayed = true;
                mVideoPlayer.play();
            }

            @Override
            public void pauseAd() {
                mVideoPlayer.pause();
            }

            @Override
            public void resumeAd() {
                // Resuming is the same as playing, because the paused ad is still loaded in the
                // player.
                playAd();
            }

            @Override
            public void stopAd() {
                // Stops only the player; the flag stays true until the content resumes.
                mVideoPlayer.stopPlayback();
            }

            @Override
            public void addCallback(VideoAdPlayerCallback callback) {
                mAdCallbacks.add(callback);
            }

            @Override
            public void removeCallback(VideoAdPlayerCallback callback) {
                mAdCallbacks.remove(callback);
            }

            @Override
            public VideoProgressUpdate getAdProgress() {
                return mIsAdDisplayed ? currentProgress() : VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            }
        };

        mContentProgressProvider = new ContentProgressProvider() {
            @Override
            public VideoProgressUpdate getContentProgress() {
                return mIsAdDisplayed ? VideoProgressUpdate.VIDEO_TIME_NOT_READY : currentProgress();
            }
        };
    }

    /**
     * Reports VIDEO_TIME_NOT_READY until the player has a positive duration, for example before it
     * is prepared. Otherwise it reports position and duration, such as 12000 of 30000.
     */
    private VideoProgressUpdate currentProgress() {
        final int duration = mVideoPlayer.getDuration();
        if (duration <= 0) {
            return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        }
        return new VideoProgressUpdate(mVideoPlayer.getCurrentPosition(), duration);
    }

    public void setOnContentCompleteListener(OnContentCompleteListener listener) {
        mOnContentCompleteListener = listener;
    }

    public void setContentVideoPath(String url) {
        mContentVideoUrl = url;
    }

    /** Shows or hides the ad UI. */
    public void setVisibility(int visibility) {
        mAdUiContainer.setVisibility(visibility);
    }

    /** Remembers where the ad or the content now playing stands, e.g. when the screen pauses. */
    public void savePosition() {
        // Saves into the slot of whatever is playing, so an ad position never overwrites the
        // content position.
        if (mIsAdDisplayed) {
            mSavedAdPosition = mVideoPlayer.getCurrentPosition();
        } else {
            mSavedContentPosition = mVideoPlayer.getCurrentPosition();
        }
        // The player also keeps its own saved state, which restorePosition brings back before
        // seeking.
        mVideoPlayer.savePosition();
    }

    public void restorePosition() {
        mVideoPlayer.restorePosition();
        // Seeks to the slot that matches the current flag, so the flag must be correct before this
        // call.
        mVideoPlayer.seekTo(mIsAdDisplayed ? mSavedAdPosition : mSavedContentPosition);
    }

    /** Pauses the content at its position, so the ad can play in the same player. */
    public void pauseContentForAdPlayback() {
        // This saves the content position only while mIsAdDisplayed is false, so it has to run
        // before loadAd sets the flag.
        savePosition();
        mVideoPlayer.pause();
    }

    /** Loads the content back into the player and plays it from where it was paused for the ad. */
    public void resumeContentAfterAdPlayback() {
        // With no content url there is nothing to reload, so the flag stays set and the player
        // keeps its ad.
        if (Strings.isNullOrEmpty(mContentVideoUrl)) {
            Timber.w("%s: no content url to resume after the ads", TAG);
            return;
        }
        // Clearing the flag first makes restorePosition pick the saved content position, and it
        // makes later callbacks count as content again.
        mIsAdDisplayed = false;
        mVideoPlayer.setVideoPath(mContentVideoUrl);
        restorePosition();
        mVideoPlayer.play();
    }

    public VideoAdPlayer getVideoAdPlayer() {
        return mVideoAdPlayer;
    }

    public ViewGroup getAdUiContainer() {
        return mAdUiContainer;
    }

    public ContentProgressProvider getContentProgressProvider() {
        return mContentProgressProvider;
    }

    @Override
    public void onPlay() {
        // Player events during content are not ad events, so the SDK's callbacks receive nothing
        // then.
        if (mIsAdDisplayed) {
            for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                callback.onPlay();
            }
        }
    }

    @Override
    public void onVideoPause() {
        if (mIsAdDisplayed) {
            for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                callback.onPause();
            }
        }
    }

    @Override
    public void onError() {
        if (mIsAdDisplayed) {
            for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                callback.onError();
            }
        }
    }

    @Override
    public void onCompleted() {
        // The same completion event means an ad ended or, with the flag cleared, that the content
        // ended. The content case is skipped when no listener is set.
        if (mIsAdDisplayed) {
            for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                callback.onEnded();
            }
        } else if (mOnContentCompleteListener != null) {
            mOnContentCompleteListener.onContentComplete();
        }
    }

    @Override
    public void onReady(String source) {
        // playback is started by playAd() or resumeContentAfterAdPlayback()
    }

    @Override
    public void onVideoCloseRequested() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onShareRequested() {
    }
}
