/*
 * Player contract for the viewer: play, pause, stop and seek calls, position and duration queries,
 * a video path, saving and restoring the position, and registration of PlayerCallback listeners
 * that report play, pause, ready, completion, errors and user requests.
 */
package com.obdaro.android.mln.video;

public interface VideoPlayer {
    public interface PlayerCallback {
        public void onPlay();
        public void onVideoPause();
        public void onError();
        public void onCompleted();
        public void onReady(final String source);
        public void onVideoCloseRequested();
        public void onResume();
        public void onShareRequested();
    }

    boolean supportsClosedCaptioning();
    int getCurrentPosition();
    int getDuration();
    void play();
    boolean isPlaying();
    void enablePlaybackControls();
    void disablePlaybackControls();
    void pause();
    void stopPlayback();
    void seekTo(int position);
    void setVideoPath(String path);
    String getVideoPath();
    void addPlayerCallback(PlayerCallback callback);
    void removePlayerCallback(PlayerCallback callback);
    void savePosition();
    void restorePosition();
}
