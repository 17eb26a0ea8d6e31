/*
 * Adds closed-caption track switching to the base player for Jelly Bean and later. When the
 * MediaPlayer is prepared, its track list is wrapped in TrackInfoData and the caption button is
 * shown or hidden. Each caption press then cycles through up to three timed-text tracks and then
 * turns captions off. Selecting a track first deselects the previous one, then selects the new one
 * on the weakly held MediaPlayer and routes each TimedText to the controls' caption text. On
 * KitKat and later, the system captioning setting turns on the first track once, at the first
 * preparation that finds caption tracks.
 */
package com.obdaro.android.mln.video.impl;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnTimedTextListener;
import android.media.MediaPlayer.TrackInfo;
import android.media.TimedText;
import android.os.Build;
import android.view.ViewGroup;
import android.view.accessibility.CaptioningManager;
import android.widget.Toast;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.video.VideoControl;
import com.obdaro.android.mln.video.impl.TrackInfoData.PositionedTrackInfo;
import com.obdaro.android.mln.video.impl.VideoControlView.VideoControlCallback;
import com.google.common.base.Strings;

import java.util.List;

import timber.log.Timber;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class JellyBeanVideoPlayer extends BaseVideoPlayer implements
		VideoControlCallback {

	private TrackInfoData trackInfoData = new TrackInfoData();
	/**
	 * Position within the timed-text list, or -1 when captions are off; savePosition keeps it so
	 * that the next preparation can reselect it.
	 */
	int mSelectedTrackIndex = -1;
	/**
	 * The getPositionInMedia value of this entry, not mSelectedTrackIndex, is what selectTrack and
	 * deselectTrack receive.
	 */
	PositionedTrackInfo mSelectedTrack = null;
	boolean enableCcByDefault = false;

	public JellyBeanVideoPlayer(Context context, ViewGroup rootView,
			VideoControl controls) {
		// The base constructor calls init before this class's field initializers run, so init must
		// touch only base fields.
		super(context, rootView, controls);
		enableCcByDefault = shouldEnableCcByDefault(context);
		if (enableCcByDefault) {
			Timber.d("Settings specified enabling cc by default");
		} else {
			Timber.d("Settings did not enabling cc by default");
		}
	}

	private void disableClosedCaptioning(int timedTextTrack) {
		Timber.d("disableCC: " + timedTextTrack);
		MediaPlayer mp = wPlayer.get();
		// Without a live MediaPlayer, the button and caption text are left as they are.
		if (mp != null) {
			mControls.updateClosedCaptionButton(true, R.drawable.vid_cc);
			mControls.clearClosedCaptionText();
			mp.deselectTrack(timedTextTrack);
			mp.setOnTimedTextListener(null);
		}
	}

	private void enableClosedCaptioning(int timedTextTrack,
			int selectedTimedTextTrackIndex) {
		Timber.d("enableCC: " + timedTextTrack);
		MediaPlayer mp = wPlayer.get();
		int imageRes;
		switch (selectedTimedTextTrackIndex) {
		case 0:
			imageRes = R.drawable.cc1;
			break;
		case 1:
			imageRes = R.drawable.cc2;
			break;
		case 2:
			imageRes = R.drawable.cc3;
			break;
		default:
			imageRes = R.drawable.vid_cc;
		}
		// The button is updated even without a live MediaPlayer; icons cc1 to cc3 mark list
		// positions 0 to 2, and any other position gets the generic icon.
		mControls.updateClosedCaptionButton(true, imageRes);
		if (mp != null) {
			mp.selectTrack(timedTextTrack);
			mp.setOnTimedTextListener(new OnTimedTextListener() {

				@Override
				public void onTimedText(MediaPlayer mp, TimedText text) {
					if (text != null && !Strings.isNullOrEmpty(text.getText())) {
						mControls.updateClosedCaptionText(text
								.getText());
					} else {
						mControls.clearClosedCaptionText();
					}

				}
			});
		}

	}

	@Override
	public boolean supportsClosedCaptioning() {
		return true;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private boolean shouldEnableCcByDefault(Context context) {
		boolean shouldEnable = false;
		// CaptioningManager needs KitKat, so older devices never enable captions by default.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return shouldEnable;
		}

		CaptioningManager ccMgr = (CaptioningManager) context
				.getSystemService(Context.CAPTIONING_SERVICE);
		shouldEnable = ccMgr.isEnabled();
		return shouldEnable;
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
	public void onPrepared(MediaPlayer mp) {
		super.onPrepared(mp);
		if (mp != null) {
			prepareClosedCaptioning(mp);
		}
	}

	private void prepareClosedCaptioning(MediaPlayer mp) {
		if (mVideoView != null) {
			try {

				TrackInfo[] info = mp.getTrackInfo();
				trackInfoData = new TrackInfoData(info);

			} catch (Exception e) {
				Timber.e(e, "Failed to get track info");
			}

			if (trackInfoData.isClosedCaptioningAvailable()) {
				this.mControls.updateClosedCaptionButton(true, 0);
				if (enableCcByDefault) {
					// Cleared before use so the default applies only once per player instance, not
					// on every re-preparation.
					enableCcByDefault = false;
					onClosedCaptionPressed();
				} else if (mSelectedTrackIndex >= 0) {
					// Reapplies a list position chosen before the player was re-prepared, for
					// example after savePosition released the track.
					moveToCcTrack(mSelectedTrackIndex);
				}

			} else {
				this.mControls.updateClosedCaptionButton(false, 0);
			}

		}
	}

	@Override
	public void onClosedCaptionPressed() {
		if (trackInfoData.isClosedCaptioningAvailable()) {
			// With two timed-text tracks, presses step from -1 to 0 to 1; from 1, the destination
			// 2 passes the check below but fails the range check in moveToCcTrack, which turns
			// captions off.
			int destinationTrack = mSelectedTrackIndex + 1;

			List<PositionedTrackInfo> infos = trackInfoData
					.getPositionedTrackInfosForType(TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
			// Only go to 3rd CC track
			if (destinationTrack > Math.min(infos.size(), 3)) {
				destinationTrack = -1; // Turn off
			}
			moveToCcTrack(destinationTrack, infos);
		}
	}

	private void moveToCcTrack(int destTrack) {
		if (trackInfoData != null && trackInfoData.isClosedCaptioningAvailable()) {
			List<PositionedTrackInfo> infos = trackInfoData
					.getPositionedTrackInfosForType(TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
			moveToCcTrack(destTrack, infos);
		}
	}

	private void moveToCcTrack(int destTrack, List<PositionedTrackInfo> info) {
		// The previous track is released before another is chosen, so switching does not leave the
		// old track selected.
		if (mSelectedTrack != null) {
			disableClosedCaptioning(mSelectedTrack.getPositionInMedia());
		}
		Timber.d("onCCPressed: " + mSelectedTrackIndex);

		// Out-of-range values, including -1 and anything past the third track, fall to the disable
		// branch.
		if (destTrack >= 0 && destTrack < Math.min(info.size(), 3)) {
			mSelectedTrackIndex = destTrack;
			mSelectedTrack = info.get(destTrack);
			if (BuildConfig.TEST_MODE) {
				Toast.makeText(getContext(),
						"Track:" + mSelectedTrack.getPositionInMedia(),
						Toast.LENGTH_SHORT).show();
			}
			enableClosedCaptioning(mSelectedTrack.getPositionInMedia(),
					mSelectedTrackIndex);
		} else { // disable
			mSelectedTrack = null;
			mSelectedTrackIndex = -1;
			if (BuildConfig.TEST_MODE) {
				Toast.makeText(getContext(), "Disabled", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	@Override
	public void savePosition() {
		super.savePosition();
		// Clears the track but not mSelectedTrackIndex, so prepareClosedCaptioning can reselect
		// the same list position without deselecting a stale track.
		if (mSelectedTrack != null) {
			disableClosedCaptioning(mSelectedTrack.getPositionInMedia());
			mSelectedTrack = null;
		}
	}
}
