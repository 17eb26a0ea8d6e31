/*
 * Holds a video player's URL, last position and playing flag across view state save and restore,
 * on top of the parent view's state. The Parcel constructor must read fields in the same order
 * writeToParcel writes them: int, then byte, then string.
 */
package com.obdaro.android.mln.video.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public class VideoPlayerSavedState extends View.BaseSavedState {
    /**
     * Platform hook that rebuilds instances from a Parcel during state restore.
     */
    public static final Parcelable.Creator<VideoPlayerSavedState> CREATOR =
            new Parcelable.Creator<VideoPlayerSavedState>() {
                public VideoPlayerSavedState createFromParcel(Parcel in) {
                    return new VideoPlayerSavedState(in);
                }

                public VideoPlayerSavedState[] newArray(int size) {
                    return new VideoPlayerSavedState[size];
                }
            };
    private String mUrl;
    private int mLastPosition = 0;
    private boolean mWasPlaying = false;

    /**
     * Used when saving; fields stay 0, false and null until the setters fill them in.
     */
    VideoPlayerSavedState(Parcelable superState) {
        super(superState);
    }

    private VideoPlayerSavedState(Parcel in) {
        super(in);

        this.mLastPosition = in.readInt();
        // Only a byte of 1 counts as playing; any other byte reads as false.
        this.mWasPlaying = in.readByte() == 1;
        this.mUrl = in.readString();
    }

    public int getLastPosition() {
        return mLastPosition;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean wasPlaying() {
        return mWasPlaying;
    }

    public void setLastPosition(int lastPosition) {
        this.mLastPosition = lastPosition;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public void setWasPlaying(boolean play) {
        this.mWasPlaying = play;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        out.writeInt(mLastPosition);
        out.writeByte((byte) (mWasPlaying ? 1 : 0));
        out.writeString(mUrl);
    }
}
