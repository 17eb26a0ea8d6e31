/*
 * Shows a slide-down audio control panel and adds an action-bar button to open it while an audio
 * controller is in use. The fragment binds to the audio service in onStart and unbinds in onStop.
 * Once bound, it listens to the controller's state changes, and each change either refreshes the
 * panel or reopens the options menu. toggleFragment flips the shared mFragOut flag and runs a
 * slide animation. While the panel is out, a nested Runnable polls the stream position once per
 * second on the main thread and holds the fragment only weakly. Most paths call getController and
 * tolerate null, but updatePositionAndDuration requires a bound controller.
 */
package com.obdaro.android.mln.radio;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.obdaro.android.mln.R;
import com.obdaro.android.tools.data.AppColorUtils;
import com.obdaro.android.tools.data.Preconditions;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class AudioDashboardFragment extends Fragment implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        AudioServiceConnection.Listener, StreamingAudioController.OnStateChangedListener {

    private AudioServiceConnection mConnection;

    private View rootView;
    private View audioClickOut;
    private AudioDashboardViewGroup dashboardView;
    private Drawable iconDrawable;
    /**
     * True while the panel is shown or sliding in. toggleFragment is the only code that changes
     * it.
     */
    private boolean mFragOut = false;
    private StreamPositionUpdater mStreamPositionUpdater;
    /**
     * Null until the first toggle. toggleFragment uses that null to place the panel off-screen
     * once before the first slide-in.
     */
    private Animator mAnimSet = null;

    public void setActionBarOverlayMode(boolean overlayMode) {
        dashboardView.setActionBarSpacer(overlayMode);
    }

    public interface DashboardVisibleListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * Weakly held so this fragment does not keep the listener alive; starts empty, so toggling
     * before a listener is set only skips the notification.
     */
    private WeakReference<DashboardVisibleListener> wVisibilityListener = new WeakReference<>(null);

    public void setVisibilityListener(DashboardVisibleListener listener) {
        wVisibilityListener = new WeakReference<>(listener);
    }

    @Override
    public void onAudioBound(AudioServiceConnection connection) {
        // Reads the controller from the stored connection, not the callback argument, and throws
        // if no controller is available yet.
        StreamingAudioController controller = checkNotNull(mConnection.getController());
        controller.registerOnStateChangedListener(this);
        Activity activity = getActivity();
        if (activity != null) {
            // Forces onCreateOptionsMenu to run again, which adds the audio button now that a
            // controller exists.
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    public void onAudioUnbound(AudioServiceConnection connection) {
        // Stopped first because each polling tick calls updatePositionAndDuration, which fails its
        // state check once the service is unbound.
        mStreamPositionUpdater.stopUpdates();
        if (mFragOut) {
            toggleFragment();
        }
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Null before onStart binds, after onStop clears the connection, or while the connection has
     * no controller.
     */
    @Nullable
    private StreamingAudioController getController() {
        StreamingAudioController controller = null;
        if (mConnection != null) {
            controller = mConnection.getController();
        }
        return controller;
    }

    public static AudioDashboardFragment newInstance() {
        Bundle args = new Bundle();
        AudioDashboardFragment fragment = new AudioDashboardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        StreamingAudioController controller = getController();
        // The click-out area closes the panel even without a controller; the transport buttons
        // need one and are ignored without it.
        if (v.getId() == R.id.audioClickOut) {
            toggleFragment();
        } else if (controller == null) {
            Timber.w("Ignoring onClick for AudioController operation without being connected to the controller");
        } else {
            switch (v.getId()) {
                case R.id.prevButton:
                    controller.playPrevious();
                    break;
                case R.id.playButton:
                    controller.togglePlayPause();
                    break;
                case R.id.nextButton:
                    controller.playNext();
                    break;
                default:
                    // Any other view id means a click listener was attached to a view this switch
                    // does not cover.
                    throw new IllegalArgumentException("AudioDashboardFragment recieved onClick for unknown view " + v);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        StreamingAudioController controller = getController();
        // The fromUser check keeps position updates made by the polling loop from being sent back
        // to the controller as seeks.
        if (controller != null && fromUser) {
            controller.seek(progress);
            updatePositionAndDuration();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Polling stops while the thumb is dragged, so the periodic update does not move it under
        // the user's finger, and resumes on release.
        mStreamPositionUpdater.stopUpdates();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mStreamPositionUpdater.startUpdates();
    }

    private PlayableAudioEntry mCurrentStream;

    private void updateCurrentStream() {
        StreamingAudioController controller = getController();
        if (controller != null) {
            PlayableAudioEntry currentStream = controller.getCurrentStream();
            // Title, author and image are rebound only when the stream changes by equals. The next
            // and previous flags below are refreshed on every call.
            if (currentStream != null && !currentStream.equals(mCurrentStream)) {
                dashboardView.setTitle(currentStream.title);
                dashboardView.setAuthor(currentStream.author);
                dashboardView.setStationImage(currentStream.imageUrl);
                mCurrentStream = currentStream;
            }
            dashboardView.setHasNext(controller.hasNext());
            dashboardView.setHasPrevious(controller.hasPrevious());
        }
    }

    private void updatePositionAndDuration() {
        StreamingAudioController controller = getController();
        checkState(controller != null, "Attempting to update position and duration while audio service is unbound");

        int position = controller.getStreamPosition();
        int duration = controller.getDuration();
        // A position beyond the duration disables the position display instead of updating it. For
        // example, position 5000 with duration 0 disables it, while 5000 of 60000 updates it.
        if (position > duration) {
            dashboardView.setPositionEnabled(false);
        } else {
            dashboardView.setPositionEnabled(true);
            dashboardView.updatePosition(position, duration);
        }
    }


    /**
     * Returns true only when it closed the open panel, so the caller handles the back press itself
     * otherwise.
     */
    public boolean onBackPressed() {
        boolean handled;

        if (mFragOut) {
            toggleFragment();
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    private void toggleFragment() {
        Activity activity = getActivity();
        checkNotNull(activity, "Fragment was toggled without being connected to an activity");
        if (mAnimSet == null) {
            // On the first toggle the panel is moved up by its measured height plus its top
            // offset, so the slide-in starts fully above view.
            float height = (float) (dashboardView.getMeasuredHeight() + dashboardView.getTop());
            dashboardView.setTranslationY(-1 * height);
        } else if (mAnimSet.isRunning()) {
            // A running animation is cancelled so the new slide does not compete with it for the
            // same properties.
            mAnimSet.cancel();
        }

        mFragOut = !mFragOut;
        DashboardVisibleListener dashListener = wVisibilityListener.get();
        if (dashListener != null) {
            dashListener.onVisibilityChanged(mFragOut);
        }
        // Each slide lasts 666 / 2 = 333 ms by integer division.
        int animationDuration = 666 / 2;
        if (mFragOut) {
            mAnimSet = showFragment(animationDuration);
        } else {
            mAnimSet = hideFragment(animationDuration);
        }
        // Saved in mAnimSet so the next toggle can cancel it if it is still running.
        mAnimSet.start();

        activity.invalidateOptionsMenu();
    }

    private Animator showFragment(int duration) {
        // Polling and stream info start before the slide, so the panel already shows current data
        // as it appears.
        mStreamPositionUpdater.startUpdates();
        updateCurrentStream();

        rootView.setVisibility(View.VISIBLE);
        audioClickOut.setVisibility(View.VISIBLE);

        // ObjectAnimator drives the view's setSlideAmount setter from its current value to 1.
        ObjectAnimator slideIn = ObjectAnimator.ofFloat(dashboardView, "slideAmount", 1f);
        slideIn.setDuration(duration);
        return slideIn;
    }

    private Animator hideFragment(int duration) {
        mStreamPositionUpdater.stopUpdates();

        audioClickOut.setVisibility(View.GONE);

        ObjectAnimator slideOut = ObjectAnimator.ofFloat(dashboardView, "slideAmount", 0f);
        slideOut.setDuration(duration);

        // With zero duration after the slide, this sets visibility to GONE only once the panel has
        // slid out; hiding the root first would cut the slide.
        ObjectAnimator hide = ObjectAnimator.ofInt(rootView, "visibility", View.GONE);
        hide.setDuration(0);

        AnimatorSet set = new AnimatorSet();
        set.play(slideOut).before(hide);
        return set;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.radio_overlay_fragment, container, false);
        dashboardView = (AudioDashboardViewGroup) rootView.findViewById(R.id.content_root);
        // Child views are initialised before the listeners are attached, so the setters below have
        // views to bind to.
        dashboardView.initializeChildViews();
        audioClickOut = rootView.findViewById(R.id.audioClickOut);
        dashboardView.setControlListener(this);
        dashboardView.setSeekBarListener(this);
        audioClickOut.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Activity context = getActivity();
        if (context == null) {
            Timber.w("Options menu being created while fragment is detached from activity");
        } else {
            StreamingAudioController controller = getController();
            // The button is added only while a controller is bound and in use; otherwise an open
            // panel is closed, so it cannot stay out without its button.
            if (controller != null && !controller.isUnused()) {
                // The drawable is loaded once and cached, but the tint filter is reapplied on
                // every menu rebuild.
                if (iconDrawable == null) {
                    iconDrawable = ContextCompat.getDrawable(context, R.drawable.audio_btn);
                }
                iconDrawable.setColorFilter(AppColorUtils.createTintFilter());
                // The item has group, id and order values 0, 0 and 1, and onOptionsItemSelected
                // finds it by title instead of by id.
                menu.add(0 /*group id*/, 0 /*item id*/, 1 /*order*/, R.string.audio_dashboard).setIcon(iconDrawable).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else if (mFragOut) {
                toggleFragment();
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String audioMenuTitle = getString(R.string.audio_dashboard);
        boolean handled;

        // Matching by title relies on the menu item being created from the same string resource.
        if (audioMenuTitle.equals(item.getTitle())) {
            toggleFragment();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here because its constructor checks it runs on the main thread, and onCreate runs
        // there.
        mStreamPositionUpdater = new StreamPositionUpdater(this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        Timber.v("onStart called for %s", this);
        super.onStart();
        Context context = checkNotNull(getActivity());
        // onAudioBound and onAudioUnbound report the binding's outcome later, so getController can
        // still return null just after this.
        mConnection = AudioServiceConnection.bindService(context, this);
    }

    @Override
    public void onStop() {
        Timber.v("onStop called for %s", this);
        super.onStop();
        StreamingAudioController controller = getController();
        if (controller != null) {
            // The listener is removed while the controller is still reachable; after the unbind
            // below, getController returns null.
            controller.unregisterOnStateChangedListener(this);
        }
        mStreamPositionUpdater.stopUpdates();

        Context context = checkNotNull(getActivity());
        if (mConnection != null) {
            mConnection.unbind(context);
            mConnection = null;
        }
    }

    @Override
    public void onDestroy() {
        Timber.v("onDestroy called for %s", this);
        super.onDestroy();

        mStreamPositionUpdater.stopUpdates();
        mStreamPositionUpdater = null;
    }

    @Override
    public void onLoading() {
        Activity activity = getActivity();
        // Unlike the other state callbacks, this one requires an attached activity because it
        // rebuilds the options menu.
        checkState(activity != null, "StreamingAudioController state changed was observed from the AudioDashboardFragment after it was detached from the activity");
        activity.invalidateOptionsMenu();
        updateCurrentStream();
        dashboardView.setPlayModeLoading();
    }

    @Override
    public void onPlaying() {
        dashboardView.setPlayModePlaying();
    }

    @Override
    public void onStopped() {
        dashboardView.setPlayModePaused();
    }

    @Override
    public void onBuffering() {
        // Only switches on the spinner; the play-mode callbacks are left to set the next visible
        // state.
        dashboardView.useLoadingSpinner(true);
    }

    @Override
    public void onNewStreams() {
        // New streams open the panel if it is closed, and leave it as it is if it is already open.
        if (!mFragOut) {
            toggleFragment();
        }
    }

    private static class StreamPositionUpdater implements Runnable {
        private static final int UPDATE_DELAY_IN_MS = 1000;

        /**
         * Only startUpdates sets this and only stopUpdates clears it; run checks it before every
         * tick.
         */
        private boolean mRunning = false;

        private final WeakReference<AudioDashboardFragment> wFragment;

        public StreamPositionUpdater(AudioDashboardFragment fragment) {
            Preconditions.checkOnMainThread("Must construct position updater on main thread (requires access to Looper)");
            wFragment = new WeakReference<>(fragment);
        }

        /**
         * Calling startUpdates while updates already run does nothing, so one call from
         * showFragment and one from onStopTrackingTouch do not start a second loop.
         */
        public void startUpdates() {
            if (!mRunning) {
                mRunning = true;
                run();
            }
        }

        /**
         * Only clears the flag; a tick already posted still runs once and then exits without
         * updating or reposting.
         */
        public void stopUpdates() {
            if (mRunning) {
                mRunning = false;
            }
        }

        @Override
        public void run() {
            AudioDashboardFragment fragment = wFragment.get();
            if (fragment != null && mRunning) {
                fragment.updatePositionAndDuration();
                // The Handler is tied to the current thread's Looper, the main thread's here.
                // Reposting itself every 1000 ms keeps the loop going until the flag is cleared or
                // the fragment is collected.
                new Handler().postDelayed(this, UPDATE_DELAY_IN_MS);
            } else {
                Timber.d("Position update is exiting before updating because it noticed it had been told to stop");
            }
        }
    }
}
