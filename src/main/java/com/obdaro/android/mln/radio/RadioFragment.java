/*
 * Shows a single live radio stream with a station logo and one play/pause button, and keeps that
 * button in step with the shared streaming audio service. The stream's path, titles and image
 * arrive as fragment arguments and become a PlayableAudioEntry in onCreate. onStart binds to the
 * service; once bound, the fragment registers for playback state changes, and onStop unregisters
 * and unbinds in reverse order. Each state callback changes the UI only when the controller's
 * current stream equals this fragment's entry.
 */
package com.obdaro.android.mln.radio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.base.Preconditions;
import com.squareup.picasso.Picasso;

public class RadioFragment extends SubcategoryBaseFragment implements AudioServiceConnection.Listener,
        StreamingAudioController.OnStateChangedListener {
    private static final String PATH_KEY = "path";
    private static final String CAT_TITLE_KEY = "catTitle";
    private static final String TITLE_KEY = "title";
    private static final String IMAGE_KEY = "image";

    private ImageView radioControl;
    private ProgressBar radioLoading;
    private ImageView logoView;
    private PlayableAudioEntry mPlayable;
    private String mImageUrl;

    private AudioServiceConnection mConnection = null;

    /**
     * Values go into the argument bundle rather than fields so Android can recreate the fragment
     * with them.
     */
    public static RadioFragment newInstance(final String catId, final String catName, final String subcatId,
                                            final String title, final String livePath, final String mImageUrl) {
        final RadioFragment fragment = new RadioFragment();

        Bundle args = SubcategoryBaseFragment.createArguments(catId, subcatId);
        args.putString(PATH_KEY, livePath);
        args.putString(CAT_TITLE_KEY, catName);
        args.putString(IMAGE_KEY, mImageUrl);
        args.putString(TITLE_KEY, title);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAudioBound(final AudioServiceConnection connection) {
        // Registration waits for the binding because the controller is only reachable through the
        // connection.
        final StreamingAudioController controller = Preconditions.checkNotNull(getController());
        controller.registerOnStateChangedListener(this);
    }

    @Override
    public void onAudioUnbound(final AudioServiceConnection connection) {
        setStoppedMode();
    }

    @Nullable
    private StreamingAudioController getController() {
        // Returns null until onStart has bound the service, and again after onStop clears the
        // connection.
        StreamingAudioController controller = null;
        if (null != mConnection) {
            controller = mConnection.getController();
        }
        return controller;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        final String path = args.getString(PATH_KEY);
        final String catName = args.getString(CAT_TITLE_KEY);
        final String title = args.getString(TITLE_KEY);
        final String catId = args.getString(CAT_ID_KEY);
        final String subCatId = args.getString(SUBCAT_ID_KEY);
        mImageUrl = args.getString(IMAGE_KEY);

        // The author is the localized streaming label, and the title also serves as the
        // subcategory name. Only path, image URL and title affect the equality checks made later.
        mPlayable = new PlayableAudioEntry(path, mImageUrl, getString(R.string.streaming),
                title, catId, catName, subCatId, title);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bind to streaming audio service
        final Context context = Preconditions.checkNotNull(getActivity());
        mConnection = AudioServiceConnection.bindService(context, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Resetting to stopped after unregistering leaves the button showing play, because no
        // state callbacks arrive while the fragment is stopped.
        final StreamingAudioController controller = getController();
        if (null != controller) {
            controller.unregisterOnStateChangedListener(this);
            setStoppedMode();
        }
        // unbind from streaming audio service
        final Context context = Preconditions.checkNotNull(getActivity());
        if (null != mConnection) {
            mConnection.unbind(context);
            // With the field cleared, getController returns null until the next onStart binds
            // again.
            mConnection = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPlayable = null;
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        final ViewGroup radioView = (ViewGroup) inflater.inflate(R.layout.radio_layout, container, false);
        radioControl = (ImageView) radioView.findViewById(R.id.radio_control);
        radioLoading = (ProgressBar) radioView.findViewById(R.id.radio_loading);
        logoView = (ImageView) radioView.findViewById(R.id.stationImage);

        // With no image URL, Picasso is not asked to load a logo.
        if (mImageUrl != null && mImageUrl.length() != 0) {
            Picasso.with(inflater.getContext()).load(mImageUrl).into(logoView);
        }
        radioControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                handleUserClick();
            }
        });

        return radioView;
    }

    private void handleUserClick() {
        // If this stream is already the controller's current one, the click toggles play and
        // pause. Otherwise, including before binding completes, a play intent for this entry is
        // sent to StreamingAudioService.
        final StreamingAudioController controller = getController();
        if (null != controller && radioIsCurrentStream()) {
            controller.togglePlayPause();
        } else {
            // Start SAS on our current stream
            final Context context = getActivity();
            // getActivity returns null once the fragment is detached, and the click is then
            // ignored.
            if (null != context) {
                final Intent intent = StreamingAudioService.newPlayIntent(
                        context,
                        mPlayable
                );
                context.startService(intent);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putString("FAKE_KEY", "FAKE_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected SubcategoryType getSubcatType() {
        return SubcategoryType.AUDIO_STREAM;
    }

    /**
     * Loading and buffering look the same: the button is hidden and the progress bar is shown.
     */
    private void setLoadingMode() {
        radioControl.setVisibility(View.GONE);
        radioLoading.setVisibility(View.VISIBLE);
    }

    private void setPlayingMode() {
        radioControl.setImageResource(R.drawable.audio_pause);
        radioControl.setVisibility(View.VISIBLE);
        radioLoading.setVisibility(View.GONE);
    }

    private void setStoppedMode() {
        radioControl.setImageResource(R.drawable.audio_play);
        radioControl.setVisibility(View.VISIBLE);
        radioLoading.setVisibility(View.GONE);
    }

    /*
     * StreamingAudioController.OnStateChangedListener Implementation
     */

    @Override
    public void onLoading() {
        if (radioIsCurrentStream()) {
            setLoadingMode();
        }
    }

    @Override
    public void onPlaying() {
        if (radioIsCurrentStream()) {
            setPlayingMode();
        }
    }

    @Override
    public void onStopped() {
        if (radioIsCurrentStream()) {
            setStoppedMode();
        }
    }

    @Override
    public void onBuffering() {
        if (radioIsCurrentStream()) {
            setLoadingMode();
        }
    }

    @Override
    public void onNewStreams() {
        // Called when the controller changes streams; if the new stream is not this station, the
        // button falls back to play.
        if (!radioIsCurrentStream()) {
            setStoppedMode();
        }
    }

    private boolean radioIsCurrentStream() {
        // Stays false whenever the service is not bound; otherwise the result comes from
        // PlayableAudioEntry.equals.
        boolean isCurrent = false;
        final StreamingAudioController controller = getController();
        if (null != controller) {
            final PlayableAudioEntry current = controller.getCurrentStream();
            isCurrent = mPlayable.equals(current);
        }
        return isCurrent;
    }
}
