/*
 * Plays a web view subcategory's video stream in a VideoView with its progress and error views,
 * all built in code. onCreateView starts resolving the stream url on an I/O thread; the result
 * comes back on the main thread, is handed to the VideoView and sets mStreamReady. That flag,
 * together with the user-visible hint, decides when setUserVisibleHint, onResume and the resolve
 * callback start playback and when it pauses. onDestroyView cancels a pending resolve, stops
 * playback and clears the views and the flag, so a recreated view resolves the stream again.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.network.OkNetwork;
import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Plays the live video stream of a web view subcategory whose url is a playlist (.m3u / .m3u8).
 * A plain .m3u playlist is resolved to its first entry; HLS (.m3u8) goes to the player as is.
 * Playback runs while the page is the visible one.
 */
public class VideoFragment extends SubcategoryBaseFragment implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener {
    private static final String TAG = VideoFragment.class.getSimpleName();
    /**
     * Prefixing the key with TAG keeps it apart from the keys that createArguments puts into the
     * same bundle.
     */
    private static final String URL_KEY = TAG + ".URL";

    private VideoView mVideoView;
    private ProgressBar mProgressBar;
    private TextView mErrorView;
    private Subscription mResolveSubscription;
    /**
     * True once the VideoView has a source; start is never called before that, and the flag is
     * reset when the view is destroyed.
     */
    private boolean mStreamReady = false;

    public static VideoFragment newInstance(String catId, String subcatId, String url) {
        final VideoFragment f = new VideoFragment();
        final Bundle args = SubcategoryBaseFragment.createArguments(catId, subcatId);
        args.putString(URL_KEY, url);
        f.setArguments(args);
        return f;
    }

    @Override
    protected SubcategoryType getSubcatType() {
        return SubcategoryType.WEB_VIEW;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        final FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xFF000000);

        mVideoView = new VideoView(context);
        // The video is centred with a height that wraps its content; the progress bar shows from
        // the start until the player is prepared or fails.
        root.addView(mVideoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mProgressBar = new ProgressBar(context);
        root.addView(mProgressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mErrorView = new TextView(context);
        mErrorView.setTextColor(0xFFFFFFFF);
        mErrorView.setGravity(Gravity.CENTER);
        mErrorView.setText(R.string.video_stream_error);
        mErrorView.setVisibility(View.GONE);
        root.addView(mErrorView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        final MediaController controller = new MediaController(context);
        controller.setAnchorView(mVideoView);
        mVideoView.setMediaController(controller);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnErrorListener(this);

        // Resolving begins when the view is built, not when the page becomes visible, so a
        // neighbouring page is usually ready by the time it is swiped to.
        resolveStream(getArguments().getString(URL_KEY));
        return root;
    }

    private void resolveStream(final String url) {
        // The subscription is kept so that onDestroyView can cancel it; both callbacks touch views
        // and therefore run on the main thread.
        mResolveSubscription = resolvePlayableUrl(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String streamUrl) {
                        Timber.d("Playing stream %s", streamUrl);
                        mVideoView.setVideoURI(Uri.parse(streamUrl));
                        mStreamReady = true;
                        // An invisible page only stores the source; setUserVisibleHint or onResume
                        // starts it later.
                        if (getUserVisibleHint()) {
                            mVideoView.start();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Timber.w(throwable, "Unable to resolve video stream %s", url);
                        showError();
                    }
                });
    }

    /**
     * @return the url of the stream to play: the first entry of a plain .m3u playlist, else the url itself
     */
    static Observable<String> resolvePlayableUrl(final String url) {
        final String path = Strings.nullToEmpty(Uri.parse(Strings.nullToEmpty(url)).getPath());
        if (!path.endsWith(".m3u")) {
            return Observable.just(url);
        }
        return MobileLocalNews.getNetworkService().getUrl(url)
                .compose(OkNetwork.AS_STRING)
                .map(new Func1<String, String>() {
                    @Override
                    public String call(String playlist) {
                        final String entry = firstPlaylistEntry(playlist);
                        if (entry == null) {
                            // A playlist without entries becomes an error, which the subscriber
                            // shows as the error view.
                            throw new IllegalStateException("Empty playlist " + url);
                        }
                        return URI.create(url).resolve(entry).toString();
                    }
                });
    }

    /**
     * Returns the first line that, once trimmed, is not blank and does not start with "#", which
     * skips comments and tags; for "#EXTM3U", then "", then " live.ts " it returns "live.ts". Null
     * or empty input gives null.
     */
    static String firstPlaylistEntry(String playlist) {
        final BufferedReader reader = new BufferedReader(new StringReader(Strings.nullToEmpty(playlist)));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    return line;
                }
            }
        } catch (IOException e) {
            Timber.w(e, "Unable to read playlist");
        }
        return null;
    }

    private void showError() {
        // After onDestroyView has cleared the views, an error that still arrives changes nothing.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
            mErrorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mProgressBar.setVisibility(View.GONE);
        mErrorView.setVisibility(View.GONE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Timber.w("Video playback error %d/%d", what, extra);
        showError();
        // Returning true marks the error as handled, so VideoView does not show its own error
        // dialog on top of the error view.
        return true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can change before the view exists or before the source is set; the resolve
        // callback then checks the hint itself. Pausing happens only while the video is playing.
        if (mVideoView != null && mStreamReady) {
            if (isVisibleToUser) {
                mVideoView.start();
            } else if (mVideoView.isPlaying()) {
                mVideoView.pause();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the page the user can see resumes playing; neighbouring pages stay paused.
        if (mStreamReady && getUserVisibleHint()) {
            mVideoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unsubscribing first stops a late resolve result from touching the views that are
        // released below.
        if (mResolveSubscription != null) {
            mResolveSubscription.unsubscribe();
            mResolveSubscription = null;
        }
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView = null;
        }
        mProgressBar = null;
        mErrorView = null;
        // Resetting the flag makes a recreated view wait for its own resolve before it starts.
        mStreamReady = false;
    }
}
