/*
 * Base player for devices below Jelly Bean. Its init hooks the VideoView's prepared, completion
 * and error events to this object, with no media controller and with isAttached set, and it
 * reports closed captions as unsupported.
 */
package com.obdaro.android.mln.video.impl;

import android.content.Context;
import android.view.ViewGroup;

import com.obdaro.android.mln.video.VideoControl;
import com.obdaro.android.mln.video.impl.VideoControlView.VideoControlCallback;

public class DefaultVideoPlayer extends BaseVideoPlayer implements
		VideoControlCallback {

	public DefaultVideoPlayer(Context context, ViewGroup rootView,
			VideoControl controls) {
		super(context, rootView, controls);
	}

	@Override
	protected void init() {
		currentPosition = 0;
		mVideoView.setMediaController(null);
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnErrorListener(this);
		mVideoView.requestFocus();
		isAttached = true;
	}

	@Override
	public boolean supportsClosedCaptioning() {
		return false;
	}

	@Override
	public void onClosedCaptionPressed() {
		// Callers must check supportsClosedCaptioning first, because this method always throws.
		throw new RuntimeException("Closed Captioning Not supported!");
	}

}
