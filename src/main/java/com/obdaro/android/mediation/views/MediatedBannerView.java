/*
 * Shows one mediated banner ad at a time and rotates it on a timer. initialize builds the adapters
 * and selector from a Blueprint, and start schedules a refresh on a single-thread executor. When
 * the view is visible, each refresh submits the selector; a chosen adapter's view is posted to the
 * handler thread, swapped in as the only ad child, and kept for its display interval before the
 * next refresh. No selection or a failure retries after 25 seconds. While hidden, refreshes are
 * deferred until visibility returns, and destroy tears down the adapters and stops the executor.
 */
package com.obdaro.android.mediation.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obdaro.android.mediation.AppAdvisor;
import com.obdaro.android.mediation.MediatedAdType;
import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mediation.adapters.BannerClientAdapter;
import com.obdaro.android.mediation.adapters.BaseClientAdapter;
import com.obdaro.android.mediation.mediators.Mediator;
import com.obdaro.android.mediation.plans.Blueprint;
import com.obdaro.android.mediation.selector.AdapterMediationSelector;
import com.obdaro.android.mediation.selector.SelectionResult;
import com.obdaro.android.mln.R;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public class MediatedBannerView extends FrameLayout {
    /**
     * Banner size in density-independent units, which switchChild multiplies by screen density, so
     * at density 2.0 the ad is laid out at 640 by 100 pixels.
     */
    private static final int WIDTH_PIXELS = 320;
    private static final int HEIGHT_PIXELS = 50;

    private AppAdvisor appAdvisor =null;
    /**
     * Held weakly, so once the advisor is collected, refreshes keep the selector's previous
     * request parameters and location.
     */
    private WeakReference<AdAdvisor> mAdvisor = null;
    private MediatedAdType mAdType = null;
    private Mediator mMediator = null;
    /**
     * Null until initialize runs, so resume, pause, destroy and executeUpdate throw
     * NullPointerException if called before it.
     */
    private List<BannerClientAdapter> mAdapters;

    /**
     * One thread runs both the timed refresh and the selector task, and the selector callbacks run
     * there too because of directExecutor, so view work is handed to mHandler.
     */
    private final ListeningScheduledExecutorService executorService = MoreExecutors.listeningDecorator(Executors.newScheduledThreadPool(1));
    private AdapterMediationSelector mSelector;
    /**
     * The single pending refresh; scheduleUpdate cancels it before scheduling another.
     */
    private ScheduledFuture mRefreshFuture;
    private boolean mDebugMode = false;
    private String mDebugId = null;
    private TextView mDebugText;

    /**
     * Reused for every scheduled refresh; it holds the view weakly, so the queued task itself
     * keeps no strong reference to it.
     */
    private Runnable RECLAIM_RUNNABLE = new ReclaimRunnable(this);
    /**
     * hasWindow gates executeUpdate; hasPendingRefresh records a refresh skipped while hidden, so
     * onVisibilityChanged can run it once the view is visible.
     */
    private boolean hasWindow;
    private boolean hasPendingRefresh;
    /**
     * Starts as a weak reference to null, so callbacks skip notification until a listener is set.
     */
    private WeakReference<OnBannerAdRotationListener> mAdRotationObserver = new WeakReference<OnBannerAdRotationListener>(null);
    /**
     * Bound to the thread that constructs the view; selected adapters are shown through it rather
     * than from the executor thread.
     */
    private final Handler mHandler = new Handler();

    public interface OnBannerAdRotationListener {
        public void onAdRotationWithoutSelection();

        public void onRotationWithSelection(String network);
    }

    public MediatedBannerView(Context context) {
        super(context);
        if (isInEditMode()) {
            setupEditMode(context);
        }
    }

    public MediatedBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            setupEditMode(context);
        }
    }

    public MediatedBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) {
            setupEditMode(context);
        }

    }

    public void resume() {
        for (final BannerClientAdapter adapter : mAdapters) {
            Timber.d("Resuming ad adapter %s from context %s", adapter, getContext());
            adapter.resume();
        }
    }

    public void pause() {
        for (final BannerClientAdapter adapter : mAdapters) {
            Timber.d("Pausing ad adapter %s from context %s", adapter, getContext());
            adapter.pause();
        }
    }

    public void destroy() {
        for (final BannerClientAdapter adapter : mAdapters) {
            Timber.d("Tearing down ad adapter %s from context %s", adapter, getContext());
            adapter.destroy();
        }
        // Emptying the list turns later resume, pause and destroy loops into no-ops.
        mAdapters = ImmutableList.of();
        if (mRefreshFuture != null) {
            // cancel(false) lets a refresh that is already running finish; after shutdownNow,
            // scheduleUpdate returns early, so nothing reschedules.
            mRefreshFuture.cancel(false);
        }
        // Drops any queued ShowAdapterRunnable, so no adapter view is added after teardown.
        mHandler.removeCallbacksAndMessages(null);
        executorService.shutdownNow();
    }

    public void setDebugMode(boolean enable) {
        mDebugMode = enable;
        if (mDebugMode) {
            showDebugInfo();
        } else {
            removeDebugInfo();
        }
    }

    /**
     * Used only in the layout editor: a grey placeholder with a centred label in place of any ad.
     */
    private void setupEditMode(final Context context) {
        setBackgroundColor((int) 0xFF4E4E4E);
        final TextView tv = new TextView(context);
        tv.setTextColor(Color.WHITE);
        tv.setText("MediatedBannerView");
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        addView(tv, params);
    }

    /**
     * Must precede start; it also marks a refresh as pending, so the first change to VISIBLE fires
     * one.
     */
    public void initialize(Blueprint blueprint, MediatedAdType adType, AdAdvisor advisor, AppAdvisor appAdvisor) {
        mMediator = new Mediator(checkNotNull(blueprint));
        mAdvisor = new WeakReference<AdAdvisor>(checkNotNull(advisor));
        mAdType = checkNotNull(adType);
        this.appAdvisor= checkNotNull(appAdvisor);
        Timber.i("initializing banner adapters for context %s", getContext());
        mAdapters = mMediator.getBannerAdapters(MediatedAdType.BANNER, advisor.getContentTag());
        mSelector = AdapterMediationSelector.newInstance(mAdapters, appAdvisor, advisor.getAdRequestParams(), advisor.getLocation());
        final Context context = getContext();
        // Adapters are initialized only with an Activity context and only while UNINITIALIZED, so
        // an adapter past that state is left as is.
        if (context instanceof Activity) {
            for (final BannerClientAdapter adapter : mAdapters) {
                if (BaseClientAdapter.AdapterState.UNINITIALIZED.equals(adapter.getState())) {
                    adapter.initialize((Activity) context);
                }
            }
        }
        hasWindow = true;
        hasPendingRefresh = true;
    }

    @Override
    protected void onVisibilityChanged(final View changedView, final int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Visibility changes of ancestors also arrive here; only changes to this view itself
        // update hasWindow.
        if (changedView == this) {
            if (visibility == VISIBLE) {
                hasWindow = true;
                Timber.d("Has visibility");
                if (hasPendingRefresh) {
                    Timber.d("Firing Pending");
                    scheduleUpdate(0);
                } else {
                    Timber.d("Not firing Pending");
                }
            } else {
                Timber.d("Does not have visibility");
                hasWindow = false;
            }
        }
    }

    public void start() {
        // These check the fields that initialize sets, not the advisor itself, which may since
        // have been collected.
        checkNotNull(mAdvisor, "Cannot start mediation view with null advisor");
        checkNotNull(mAdType, "Cannot start mediation view with null ad type");
        scheduleUpdate(0);
    }

    private void scheduleUpdate(final int seconds) {
        // After destroy the executor is shut down and would reject new tasks, so this returns
        // quietly.
        if (executorService.isShutdown()) {
            return;
        }
        if (mRefreshFuture != null) {
            mRefreshFuture.cancel(false);
        }
        mRefreshFuture = executorService.schedule(RECLAIM_RUNNABLE, seconds, TimeUnit.SECONDS);
    }

    private void showAdapter(final BannerClientAdapter adapter) {
        final View adView = adapter.getAdView();
        // The debug label is removed first, so the child count below counts only the ad view.
        removeDebugInfo();
        final int childCount = getChildCount();
        if (childCount == 0) {
            setBackgroundResource(R.color.ad_background);
            switchChild(null, adView);
        } else if (childCount == 1) {
            final View existingChild = getChildAt(0);
            if (existingChild == adView) {
                Timber.d("View already displayed, not switching");
            } else {
                switchChild(existingChild, adView);
            }
        } else {
            // Anything beyond one child breaks the one-ad-at-a-time rule and fails loudly.
            throw new RuntimeException("More then one child of mediated banner view!");
        }
        adapter.onImpression();
        // scheduleUpdate takes seconds, so the ad stays for that many seconds before the next
        // selection runs.
        final int duration = adapter.getDisplayInterval();
        scheduleUpdate(duration);
        // The debug id is stored even with debug mode off, so a later setDebugMode(true) can show
        // it.
        mDebugId = adapter.getDebugId();
        if (mDebugMode) {
            showDebugInfo();
        }
    }

    private void removeDebugInfo() {
        if (mDebugText != null && mDebugText.getParent() == this) {
            removeView(mDebugText);
        }
    }

    private void showDebugInfo() {
        checkState(mDebugMode, "Never show debug info when not in debug mode!");
        if (mDebugId != null) {
            // The label is created once and reused; it is added after the ad view, so it sits
            // above it in the frame.
            if (mDebugText == null) {
                final Context context = getContext();
                mDebugText = new TextView(context);
                mDebugText.setBackgroundColor(0x88000000);
                mDebugText.setTextColor((int) 0xFFDCFF91);
                mDebugText.setTextSize(16.0f);
                mDebugText.setGravity(Gravity.CENTER);
            }
            final SpannableString displayString = new SpannableString(mDebugId);
            displayString.setSpan(new StyleSpan(Typeface.BOLD), 0, displayString.length(), 0);
            mDebugText.setText(displayString);
            if (mDebugText.getParent() != this) {
                final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                addView(mDebugText, layoutParams);
            }
        } else {
            Timber.d("Cannot show debug info yet because debug id is null! Will show once ad is requested!");
        }
    }

    private void switchChild(final View outgoingChild, final View incomingChild) {
        checkNotNull(incomingChild);
        if (outgoingChild != null) {
            // The incoming view is forced visible because an earlier switch may have set that same
            // adapter view to GONE.
            outgoingChild.setVisibility(View.GONE);
            removeView(outgoingChild);
        }
        incomingChild.setVisibility(View.VISIBLE);

        final int height = (int) (HEIGHT_PIXELS * getResources().getDisplayMetrics().density);
        final int width = (int) (WIDTH_PIXELS * getResources().getDisplayMetrics().density);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        addView(incomingChild, params);
    }

    public void executeUpdate() {
        // While hidden, no selection runs and nothing reschedules, so the timer chain stops until
        // onVisibilityChanged schedules a refresh.
        if (hasWindow) {
            hasPendingRefresh = false;
            final AdAdvisor adAdvisor = mAdvisor.get();
            if(adAdvisor!=null){
                // Fresh request parameters and location are pushed before each run, and the
                // adapter list is reset, which after destroy is the empty list.
                mSelector.setAdvice(adAdvisor.getAdRequestParams());
                mSelector.setLocation(adAdvisor.getLocation());
            }
            mSelector.setAdapters(mAdapters);
            // The selector runs as a task on the single executor thread, and its result callbacks
            // run directly on that thread.
            final ListenableFuture<SelectionResult> result = executorService.submit(mSelector);
            Futures.addCallback(result, new FutureCallback<SelectionResult>() {
                @Override
                public void onSuccess(final SelectionResult selectionResult) {
                    selectionResult.wasAdapterSelected();
                    OnBannerAdRotationListener listener = mAdRotationObserver.get();

                    if (selectionResult.wasAdapterSelected()) {
                        Timber.d("Selector onSuccess with selected adapter!");
                        final BannerClientAdapter adapter = (BannerClientAdapter) selectionResult.getSelectedAdapter();
                        // View changes happen on the handler's thread, so showing is posted, and
                        // showAdapter then schedules the next refresh.
                        mHandler.post(new ShowAdapterRunnable(MediatedBannerView.this,adapter));
                        if(listener!=null){
                            listener.onRotationWithSelection(adapter.getActiveNetworkName());
                        }
                    } else {
                        Timber.d("Selector onSuccess but without selected adapter!");
                        // With no ad chosen, the retry comes after 25 seconds instead of an
                        // adapter's display interval.
                        scheduleUpdate(25);
                        if(listener!=null){
                            listener.onAdRotationWithoutSelection();
                        }

                    }
                }

                @Override
                public void onFailure(final Throwable t) {
                    Timber.d("Selector onFailure: " + t);
                    OnBannerAdRotationListener listener = mAdRotationObserver.get();

                    if(listener!=null){
                        listener.onAdRotationWithoutSelection();
                    }
                    // A failure retries on the same 25-second delay as an empty selection.
                    scheduleUpdate(25);
                }

            }, MoreExecutors.directExecutor());
        } else {
            hasPendingRefresh = true;
        }
    }


    /**
     * Entry point for scheduled refreshes; the run does nothing once the view has been collected.
     */
    private static class ReclaimRunnable implements Runnable {
        WeakReference<MediatedBannerView> wFrame = null;

        public ReclaimRunnable(MediatedBannerView frame) {
            this.wFrame = new WeakReference<MediatedBannerView>(frame);
        }

        @Override
        public void run() {
            final MediatedBannerView frame = wFrame.get();
            if (frame != null) {
                frame.executeUpdate();
            }
        }
    }

    /**
     * Carries the selected adapter to the handler thread. If either reference has been collected,
     * nothing is shown, and because showAdapter is what schedules the next refresh, rotation stops
     * there.
     */
    private static class ShowAdapterRunnable implements Runnable {
        WeakReference<MediatedBannerView> wFrame = null;
        WeakReference<BannerClientAdapter> wAdapter = null;

        public ShowAdapterRunnable(final MediatedBannerView frame, final BannerClientAdapter adapter) {
            wAdapter = new WeakReference<BannerClientAdapter>(adapter);
            wFrame = new WeakReference<MediatedBannerView>(frame);
        }

        @Override
        public void run() {
            final BannerClientAdapter adapter = wAdapter.get();
            final MediatedBannerView view = wFrame.get();
            if(adapter != null && view != null){
                view.showAdapter(adapter);
            }
        }
    }

    /**
     * Only a weak reference is kept, so the caller must keep the listener reachable for it to go
     * on receiving rotation callbacks.
     */
    public void setOnAdRotationListener(OnBannerAdRotationListener listener) {
        mAdRotationObserver = new WeakReference<OnBannerAdRotationListener>(listener);
    }

}
