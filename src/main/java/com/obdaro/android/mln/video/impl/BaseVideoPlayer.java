/*
 * Wraps a VideoView found in a host layout behind the VideoPlayer interface, forwarding
 * MediaPlayer events and control-bar presses to registered PlayerCallback listeners. Subclasses
 * wire the VideoView's listeners in init, which the constructor calls, and must set isAttached
 * there, because setVideoPath refuses to load a URL before that. Once the MediaPlayer is prepared,
 * a weak reference to it is kept for subclasses that need direct track access. Saved view state
 * records the URL, a rewound position and whether playback was running. Restoring reloads the URL,
 * seeks and resumes, in that order.
 */
package com.obdaro.android.mln.video.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.video.VideoControl;
import com.obdaro.android.mln.video.VideoPlayer;
import com.obdaro.android.mln.video.VideoPlayer.PlayerCallback;
import com.obdaro.android.mln.video.impl.VideoControlView.VideoControlCallback;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;

import java.lang.ref.WeakReference;
import java.util.List;

import timber.log.Timber;

public abstract class BaseVideoPlayer extends FrameLayout implements
		VideoPlayer, OnCompletionListener, OnPreparedListener, OnErrorListener,
		OnInfoListener, VideoControlCallback {

	protected String mUrl;
	/**
	 * Replaced with a new list on every add or remove rather than changed in place, so the
	 * dispatch loops iterate a stable snapshot even if a callback registers or unregisters during
	 * the loop.
	 */
	protected List<PlayerCallback> callbacks = ImmutableList.of();
	protected VideoView mVideoView = null;
	/**
	 * Empty until onPrepared runs; being weak, it does not by itself keep the MediaPlayer
	 * reachable.
	 */
	protected WeakReference<MediaPlayer> wPlayer = new WeakReference<MediaPlayer>(
			null);
	protected boolean isAttached = false;
	protected int currentPosition = 0;

	protected VideoControl mControls;

	public BaseVideoPlayer(Context context, ViewGroup rootView,
			VideoControl controls) {
		super(context);
		mVideoView = (VideoView) rootView.findViewById(R.id.videoView);


		this.mControls = controls;
		// Called last so init sees mVideoView and mControls; subclass init uses mVideoView without
		// a null check, so rootView must contain R.id.videoView.
		init();
	}

	protected abstract void init();

	@Override
	public String getVideoPath() {
		return mUrl;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		for (PlayerCallback callback : callbacks) {
			callback.onCompleted();
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int arg1, int arg2) {
		Timber.d("Error arg1=" + arg1 + " arg2=" + arg2);
		for (PlayerCallback callback : callbacks) {
			callback.onError();
		}
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public int getCurrentPosition() {
		return mVideoView == null ? 0 : mVideoView.getCurrentPosition();
	}

	@Override
	public void seekTo(int videoPosition) {
		if (mVideoView != null) {
			mVideoView.seekTo(videoPosition);
		}
	}

	@Override
	public int getDuration() {
		int result = 0;
		if (mVideoView != null) {
			result = mVideoView.getDuration();
		}
		return result;
	}

	@Override
	public void stopPlayback() {
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
	}

	@Override
	public void addPlayerCallback(PlayerCallback callback) {
		// Duplicates are kept, so adding the same callback twice makes it fire twice per event.
		callbacks = ImmutableList.<PlayerCallback> builder().addAll(callbacks)
				.add(callback).build();
	}

	@Override
	public void removePlayerCallback(PlayerCallback callback) {
		Builder<PlayerCallback> builder = ImmutableList.<PlayerCallback> builder();
		for (PlayerCallback cb : callbacks) {
			// Compares by identity and drops every copy of that instance; an equal but distinct
			// object stays.
			if (callback != cb) {
				builder.add(cb);
			}
		}
		callbacks = builder.build();
	}



	@Override
	public boolean isPlaying() {
		return mVideoView != null && mVideoView.isPlaying();
	}

	@SuppressLint("NewApi")
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		wPlayer = new WeakReference<MediaPlayer>(mediaPlayer);
		mediaPlayer.setOnInfoListener(this);

		for (PlayerCallback cb : callbacks) {
			cb.onReady(mUrl);
		}
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof VideoPlayerSavedState)) {
			super.onRestoreInstanceState(state);
		} else {
			VideoPlayerSavedState ss = (VideoPlayerSavedState) state;
			super.onRestoreInstanceState(ss.getSuperState());
			currentPosition = ss.getLastPosition();

			final String url = ss.getUrl();
			if (mVideoView != null) {
				setVideoPath(url);
				// The path is set before seeking so the seek applies to the reloaded video;
				// setVideoPath throws if init has not set isAttached.
				seekTo(currentPosition);
				if (ss.wasPlaying()) {
					play();
				}
			}
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		VideoPlayerSavedState ss = new VideoPlayerSavedState(superState);
		if (mVideoView != null) {
			boolean wasPlaying = mVideoView.isPlaying();
			if (wasPlaying) {
				// Saving state pauses a running video as a side effect.
				mVideoView.pause();
			}
			// Rewinds one second and clamps at zero: 3500 saves 2500, and 400 saves 0.
			ss.setLastPosition(Math.max(0, (currentPosition - 1000)));
			ss.setWasPlaying(wasPlaying);
			ss.setUrl(mUrl);

		} else {
			ss.setLastPosition(0);
			ss.setWasPlaying(false);
		}
		return ss;
	}

	@Override
	public void pause() {
		if (mVideoView != null) {
			mVideoView.pause();
		}

		for (PlayerCallback cb : callbacks) {
			cb.onVideoPause();
		}
	}

	@Override
	public void disablePlaybackControls() {
		mControls.disablePlaybackControls();
	}

	@Override
	public void enablePlaybackControls() {
		mControls.enablePlaybackControls();
	}

	@Override
	public void savePosition() {

	}

	@Override
	public void restorePosition() {

	}

	@Override
	public void setVideoPath(String url) {
		if (!isAttached) {
			throw new RuntimeException(
					"Must attach player controller before loading url");
		}

		// Objects.equal is null-safe, so loading the URL already set does not reset the current
		// playback.
		if (!Objects.equal(url, mUrl)) {
			mUrl = url;
			if (mVideoView != null) {
				mVideoView.setVideoURI(Uri.parse(url));
			}
		}
	}

	@Override
	public void play() {
		if (mVideoView != null) {
			mVideoView.start();

		}
		for (PlayerCallback cb : callbacks) {
			cb.onPlay();
		}


	}

	@Override
	public void onActionPressed(String action) {
		if (mVideoView != null) {
			// The label names the action to take, and the button flips to the opposite action, so
			// any label other than Play pauses.
			if ("Play".equals(action)) {
				mControls.updateActionButton(R.drawable.vid_pause, "Pause");
				play();
			} else {
				mControls.updateActionButton(R.drawable.vid_play,
						"Play");
				pause();
			}
		}
	}

	@Override
	public void onSharePressed() {
		for (PlayerCallback cb : callbacks) {
			cb.onShareRequested();
		}
	}

	@Override
	public void onClosePressed() {
		for (PlayerCallback cb : callbacks) {
			cb.onVideoCloseRequested();
		}
	}

	@Override
	public void onSeekTo(int pos) {
		seekTo(pos);
	}

}
