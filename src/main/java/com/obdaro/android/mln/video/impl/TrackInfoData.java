/*
 * Wraps the track array a media player reports, keeping each track with its slot in that array, so
 * callers can filter tracks by type and still pass the right index to selectTrack. Instances are
 * immutable, and the empty constructor stands for media with no tracks.
 */
package com.obdaro.android.mln.video.impl;

import android.annotation.TargetApi;
import android.media.MediaPlayer.TrackInfo;
import android.os.Build;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The tracks of the media in the player, each with its index in the media (the index that
 * {@link android.media.MediaPlayer#selectTrack(int)} takes).
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class TrackInfoData {
	/**
	 * Tracks in media order; null entries are skipped, so a track's place in this list and its
	 * positionInMedia can differ.
	 */
	private final List<PositionedTrackInfo> tracks;

	public TrackInfoData() {
		tracks = ImmutableList.of();
	}

	public TrackInfoData(TrackInfo[] info) {
		final ImmutableList.Builder<PositionedTrackInfo> builder = ImmutableList.builder();
		if (info != null) {
			// i is kept even past skipped nulls: for [video, null, text] the text track gets
			// position 2, not 1.
			for (int i = 0; i < info.length; i++) {
				if (info[i] != null) {
					builder.add(new PositionedTrackInfo(i, info[i]));
				}
			}
		}
		tracks = builder.build();
	}

	public boolean isClosedCaptioningAvailable() {
		return !getPositionedTrackInfosForType(TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT).isEmpty();
	}

	/**
	 * Builds a new list on each call, in media order; the list is empty when no track has the
	 * type.
	 */
	public List<PositionedTrackInfo> getPositionedTrackInfosForType(int trackType) {
		final ImmutableList.Builder<PositionedTrackInfo> builder = ImmutableList.builder();
		for (PositionedTrackInfo track : tracks) {
			if (track.getTrackInfo().getTrackType() == trackType) {
				builder.add(track);
			}
		}
		return builder.build();
	}

	public static class PositionedTrackInfo {
		private final int positionInMedia;
		private final TrackInfo trackInfo;

		public PositionedTrackInfo(int positionInMedia, TrackInfo trackInfo) {
			this.positionInMedia = positionInMedia;
			this.trackInfo = trackInfo;
		}

		public int getPositionInMedia() {
			return positionInMedia;
		}

		public TrackInfo getTrackInfo() {
			return trackInfo;
		}
	}
}
