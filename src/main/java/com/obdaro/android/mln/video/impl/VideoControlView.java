/*
 * Overlay of player controls with sliding top and bottom bars, a caption line and buttons; presses
 * and seeks go out to registered VideoControlCallback listeners, and player state comes in through
 * the VideoControl update methods. A Handler shows the bars on SHOW messages and hides them on
 * delayed FADE_OUT messages, and a self-reposting runnable polls a Supplier<ProgressInfo> once a
 * second to refresh the time labels and seek bar. The seek bar runs 0–100 and is scaled to and
 * from milliseconds by the supplier's duration. The handler and the runnable reach the view only
 * through weak references.
 */
package com.obdaro.android.mln.video.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.video.ProgressInfo;
import com.obdaro.android.mln.video.VideoControl;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Overlay layout for video player controls.
 */

public class VideoControlView extends FrameLayout implements VideoControl {

    /**
     * Copy-on-write: each change swaps in a new immutable list, so a callback that adds or removes
     * listeners while being notified does not disturb the loop already iterating the old list.
     */
    private List<VideoControlCallback> mCallbacks = ImmutableList.of();

    /**
     * Duplicates are kept, so adding the same instance twice makes it fire twice; a null callback
     * makes the ImmutableList builder throw NullPointerException.
     */
    public void addCallback(VideoControlCallback callback) {
        mCallbacks = ImmutableList.<VideoControlCallback>builder()
            .addAll(mCallbacks)
            .add(callback)
            .build();
    }

    /**
     * Matches by identity, not equals, and drops every occurrence of that instance; an unknown
     * callback leaves the list unchanged.
     */
    public void removeCallback(VideoControlCallback callback) {
        ImmutableList.Builder<VideoControlCallback> builder = ImmutableList.builder();
        for (VideoControlCallback cb : mCallbacks) {
            if (cb != callback) {
                builder.add(cb);
            }
        }

        mCallbacks = builder.build();
    }

    private static final int FADE_OUT     = 1;
    private static final int SHOW         = 2;

    /**
     * Seek bar scale; positions are converted as a fraction of this, e.g. 25 of 100 means a
     * quarter of the duration.
     */
    private static final int MAX_DURATION_SEEK = 100;

    private ViewGroup topBarLayout      = null;
    private ViewGroup bottomBarLayout   = null;
    private TextView closedCaptionView = null;
    private TextView videoTitle         = null;
    private String mTitle;
    private String mActiveAction    = "None";
    private ImageView actionButton      = null;
    private TextView videoElapsedTime   = null;
    private TextView videoRemainingTime = null;
    private SeekBar seekBar             = null;
    private ImageView closedCaptionButton = null;
    private ImageView shareButton       = null;
    private ImageView closeButton       = null;

    private Animation mSlideInBotAni    = null;
    private Animation mSlideOutBotAni   = null;
    private Animation mSlideInTopAni    = null;
    private Animation mSlideOutTopAni   = null;

    private boolean mForceEnableCaptions = false;

    /**
     * Declared before mUpdateRunnable, so field initialisers run in the right order and the
     * runnable gets this non-null default before the constructor body calls init().
     */
    private Supplier<ProgressInfo> timingInformationSupplier = Suppliers.ofInstance(ProgressInfo.NULL_INSTANCE);

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * view.
     */
    private VideoControlHandler mHandler         = new VideoControlHandler(this);

    private UpdateRunnable mUpdateRunnable = new UpdateRunnable(this, timingInformationSupplier);

    public VideoControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoControlView(Context context) {
        super(context);
        init(context);
    }

    public VideoControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Every constructor calls this, and it relies on the field initialisers above having already
     * created the handler and runnable.
     */
    private void init(Context c) {
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.video_controls_layout, this, true);

        bottomBarLayout = (ViewGroup) findViewById(R.id.bottomBarLayout);
        topBarLayout = (ViewGroup) findViewById(R.id.topBarLayout);

        closedCaptionView  = (TextView) findViewById(R.id.closedCaptionView);
        // Styles the caption view once, when the view is built, with whatever formatter
        // getFormatter returns.
        CcTextViewFormatter ccFormatter = CcTextViewFormatter.getFormatter();
        ccFormatter.formatTextView(closedCaptionView);

        videoTitle      = (TextView) findViewById(R.id.videoTitle);
        actionButton    = (ImageView) findViewById(R.id.actionButton);
        videoElapsedTime    = (TextView) findViewById(R.id.videoElapsedTime);
        videoRemainingTime  = (TextView) findViewById(R.id.videoRemainingTime);
        seekBar         = (SeekBar) findViewById(R.id.seekBar);
        closedCaptionButton = (ImageView) findViewById(R.id.closedCaptionButton);
        shareButton     = (ImageView) findViewById(R.id.shareVidButton);
        closeButton     = (ImageView) findViewById(R.id.closeButton);

        // RELATIVE_TO_SELF 1.0 is one full bar height; the bottom bar slides up from just below
        // its place, and the top bar uses -1.0 to slide down from just above; each slide takes 250
        // ms.
        mSlideInBotAni   = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
            TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        mSlideInBotAni.setDuration(250);

        mSlideOutBotAni  = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
        mSlideOutBotAni.setDuration(250);

        mSlideInTopAni   = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
            TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        mSlideInTopAni.setDuration(250);

        mSlideOutTopAni  = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
        mSlideOutTopAni.setDuration(250);

        seekBar.setMax(MAX_DURATION_SEEK); // seek bar progress will be 0-100

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded; the periodic setProgress call from the update
                // runnable reports fromUser false, so it never triggers a seek back to the player.
                if (fromUser) {
                    // this is when actually seekbar has been seeked to a new position
                    for (VideoControlCallback cb : mCallbacks) {
                        ProgressInfo info = timingInformationSupplier.get();
                        int fullDuration = info.getDurationMs();
                        // Converts the 0–100 progress to milliseconds, e.g. progress 25 with a
                        // 200000 ms duration gives 50000.
                        int pos = (int) ((progress / (float) MAX_DURATION_SEEK) * fullDuration);
                        cb.onSeekTo(pos);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                for (VideoControlCallback cb : mCallbacks) {
                    cb.onActionPressed(mActiveAction);
                }
            }
        });

        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (VideoControlCallback cb : mCallbacks) {
                    cb.onSharePressed();
                }
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (VideoControlCallback cb : mCallbacks) {
                    cb.onClosePressed();
                }
            }
        });

        closedCaptionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (VideoControlCallback cb : mCallbacks) {
                    cb.onClosedCaptionPressed();
                }
            }
        });

        // A tap on the overlay cancels the pending auto-hide, shows the bars and schedules a new
        // hide in 3 s, so each tap restarts the countdown.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mHandler.removeMessages(FADE_OUT);
                mHandler.sendEmptyMessage(SHOW);
                mHandler.sendEmptyMessageDelayed(FADE_OUT, 3000);
            }
        });

        // Starts the once-a-second progress refresh loop; it keeps reposting itself for as long as
        // the view is still reachable.
        mHandler.post(mUpdateRunnable);
    }

    @Override
    public void show() {
        showBar(bottomBarLayout, mSlideInBotAni);
        showBar(topBarLayout, mSlideInTopAni);

        moveCaptionTextUp();
    }

    /**
     * Animates only from GONE; the bar becomes VISIBLE when the animation ends, not when it
     * starts.
     */
    private void showBar(ViewGroup bar, Animation ani) {
        if (bar != null && bar.getVisibility() == GONE) {
            animateBar(bar, ani, View.VISIBLE);
        }
    }

    /**
     * The close button is not touched here, so it stays enabled while the other controls are off.
     */
    public void disablePlaybackControls(){
        actionButton.setEnabled(false);
        shareButton.setEnabled(false);
        seekBar.setEnabled(false);
        closedCaptionButton.setEnabled(false);
    }

    public void enablePlaybackControls(){
        actionButton.setEnabled(true);
        shareButton.setEnabled(true);
        seekBar.setEnabled(true);
        closedCaptionButton.setEnabled(true);
    }

    @Override
    public void hide() {
        hideBar(bottomBarLayout, mSlideOutBotAni);
        hideBar(topBarLayout, mSlideOutTopAni);
        moveCaptionTextDown();
    }

    /**
     * Mirror of showBar: acts only on a VISIBLE bar and sets it GONE once the slide-out ends.
     */
    private void hideBar(ViewGroup bar, Animation ani) {
        if (bar != null && bar.getVisibility() == View.VISIBLE) {
            animateBar(bar, ani, View.GONE);
        }
    }

    /**
     * Fades the button out over 500 ms and removes it from layout only at the end, so the fade
     * stays visible.
     */
    private void hideClosedCaptionButton() {
        final Animation endAnimation = new AlphaAnimation(1.0f, 0.0f);
        endAnimation.setDuration(500);
        endAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                closedCaptionButton.setVisibility(View.GONE);
            }
        });
        closedCaptionButton.startAnimation(endAnimation);
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Positive Y is downward: the captions shift down by the margin difference, e.g. dimens of
     * 48px and 16px move them 32px, and moveCaptionTextUp returns them to their laid-out position.
     */
    private void moveCaptionTextDown() {
        float distance = getResources().getDimension(R.dimen.cc_text_margin_bottom_w_bar)
            - getResources().getDimension(R.dimen.cc_text_margin_bottom_wo_bar);
        closedCaptionView.animate().translationY(distance).setDuration(250);
    }

    private void moveCaptionTextUp() {
        closedCaptionView.animate().translationY(0).setDuration(250);
    }

    private void clearClosedCaptioning() {
        closedCaptionView.setText("");
        closedCaptionView.setVisibility(GONE);
    }

    /**
     * The button is made VISIBLE as the fade-in starts so the 0→1 alpha can be seen.
     */
    private void showClosedCaptionButton() {
        final Animation startAnimation = new AlphaAnimation(0.0f, 1.0f);
        startAnimation.setDuration(500);
        startAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                closedCaptionButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        closedCaptionButton.startAnimation(startAnimation);
    }

    /**
     * Each bar's Animation object is reused, so this replaces its previous listener every time;
     * the end state is applied only when the animation finishes.
     */
    private void animateBar(final ViewGroup bar, Animation animation, final int endState) {
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bar.setVisibility(endState);
            }
        });

        bar.startAnimation(animation);
    }

    @Override
    public void updateActionButton(int actionButtonId, String actionName) {
        mActiveAction = actionName;
        // Adds another auto-hide without cancelling earlier ones; whichever FADE_OUT fires first
        // hides the bars and clears the rest.
        mHandler.sendEmptyMessageDelayed(FADE_OUT, 5000);
        // A null or empty name hides the button, but the name is still stored and would be passed
        // to callbacks on a click.
        if (Strings.isNullOrEmpty(actionName)) {
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setImageResource(actionButtonId);
        }
    }

    @Override
    public void updateShareButton(boolean visible) {
        shareButton.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void updateClosedCaptionButton(boolean enable, int closedCaptionButtonId) {
        // The icon is set before the fade either way, so a button that is fading out still shows
        // the new image.
        closedCaptionButton.setImageResource(closedCaptionButtonId);
        if (enable) {
            showClosedCaptionButton();
        } else {
            hideClosedCaptionButton();
        }
    }

    @Override
    public void updateClosedCaptionText(String closedCaptionText) {
        closedCaptionView.setText(closedCaptionText);
        closedCaptionView.setVisibility(View.VISIBLE);
    }

    @Override
    public void clearClosedCaptionText() {
        clearClosedCaptioning();
    }

    @Override
    public void updateTitle(String title) {
        mTitle = title;
        videoTitle.setText(title);
    }

    /**
     * Both the field used by the seek listener and the runnable's own copy must be replaced; the
     * runnable substitutes NULL_INSTANCE for a null supplier, but the field keeps whatever is
     * passed.
     */
    @Override
    public void setProgressSource(Supplier<ProgressInfo> progressSupplier) {
        this.timingInformationSupplier = progressSupplier;
        this.mUpdateRunnable.updateTimingSuppliers(progressSupplier);
    }

    private static void updateProgress(VideoControlView vc, ProgressInfo info) {
        vc.updateProgress(info.getPositionDisplayable(), info.getRemainingTimeDisplayable());
        // Progress fraction times 100, e.g. 30000 ms of 120000 gives 25; a zero duration gives NaN
        // (cast to 0) or Infinity (cast to Integer.MAX_VALUE, which setProgress clamps to the
        // maximum).
        int seekPos = (int) ((info.getPositionMs() / (float) info.getDurationMs()) * MAX_DURATION_SEEK);
        vc.seekBar.setProgress(seekPos);
    }

    private void updateProgress(final String pos, final String duration) {
        videoElapsedTime.setText(pos);
        videoRemainingTime.setText(duration);
    }

    /**
     * Listener contract; onSeekTo receives milliseconds computed from the seek bar fraction.
     */
    public interface VideoControlCallback {
        void onSharePressed();
        void onActionPressed(String actionName);
        void onClosedCaptionPressed();
        void onClosePressed();
        void onSeekTo(int seekTo);
    }

    /**
     * Static with a weak reference so queued show/hide messages do not keep a discarded view
     * alive; a collected controller makes messages no-ops.
     */
    private static class VideoControlHandler extends Handler {
        WeakReference<VideoControl> wController = null;

        public VideoControlHandler(VideoControl controller) {
            wController = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            // Clears any other queued message of the same type before acting, so repeated requests
            // collapse into one.
            if (msg.what == FADE_OUT) {
                removeMessages(FADE_OUT);
                VideoControl controller = wController.get();
                if (controller != null) {
                    controller.hide();
                }
            } else if (msg.what == SHOW) {
                removeMessages(SHOW);
                VideoControl controller = wController.get();
                if (controller != null) {
                    controller.show();
                }
            }
        }
    }

    /**
     * Polls its own supplier reference once a second; setProgressSource swaps it through
     * updateTimingSuppliers.
     */
    private static class UpdateRunnable implements Runnable {
        WeakReference<VideoControlView> wController;

        Supplier<ProgressInfo> mProgressInfoSupplier;

        public UpdateRunnable(VideoControlView videoControlView, Supplier<ProgressInfo> timingInformationSupplier) {
            this.wController = new WeakReference<>(videoControlView);
            this.mProgressInfoSupplier = timingInformationSupplier;
        }

        @Override
        public void run() {

            VideoControlView vc = wController.get();
            if (vc != null) {
                ProgressInfo info = mProgressInfoSupplier.get();
                updateProgress(vc, info);
                // Reschedules itself only while the view is reachable; once the weak reference is
                // cleared the loop stops.
                vc.mHandler.postDelayed(this, 1000);
            }
        }

        public void updateTimingSuppliers(Supplier<ProgressInfo> progressSupplier) {
            this.mProgressInfoSupplier = MoreObjects.firstNonNull(progressSupplier, Suppliers.ofInstance(ProgressInfo.NULL_INSTANCE));
        }
    }
}
