/*
 * Hosts full-screen custom views, such as video, that web pages request through the
 * DefaultChromeClient created with this fragment, which calls back into it. onShowCustomView puts
 * the view on a black stage that absorbs clicks and reports running=true to the host Listener.
 * onHideCustomView removes the view, tells the WebView it is gone, and reports false. Only one
 * custom view may be shown at a time, and further requests are refused at once. File-chooser
 * requests start a content picker, and the picked Uri or null goes back to the waiting callback.
 */
package com.obdaro.android.mln.app.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.obdaro.android.mln.web.browser.DefaultChromeClient;
import com.google.common.base.Strings;

import java.lang.ref.WeakReference;

import timber.log.Timber;

/**
 * Full screen stage for the custom (video) views of the web pages of its activity. Web views get
 * its chrome client through {@link #getChromeClient()}; while a custom view shows, the host
 * {@link Listener} is told to give the stage the whole screen.
 */
public class TheaterFragment extends Fragment implements DefaultChromeClient.WebChromeDefaultSupportCallback {
    private static final String TAG = TheaterFragment.class.getSimpleName();
    /**
     * Identifies the picker's result in onActivityResult.
     */
    private static final int RC_PICK_FILE = 4242;

    public interface Listener {
        void onShowStateChanged(boolean running);
    }

    /**
     * One client per fragment, so every web view handed this client reports to the same stage.
     */
    private final DefaultChromeClient mChromeClient = new DefaultChromeClient(this);
    /**
     * Holds the host only weakly. It starts as an empty reference rather than null, so
     * notifyShowState can always call get().
     */
    private WeakReference<Listener> wListener = new WeakReference<>(null);
    private FrameLayout mStage;
    private View mCustomView;
    private View mLoadingView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * At most one upload callback waits here, and each receives exactly one onReceiveValue.
     */
    private ValueCallback<Uri> mPendingUpload;

    public DefaultChromeClient getChromeClient() {
        return mChromeClient;
    }

    public boolean getShowIsRunning() {
        return mCustomView != null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement Listener simply gets no show-state notifications.
        if (activity instanceof Listener) {
            wListener = new WeakReference<>((Listener) activity);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        wListener = new WeakReference<>(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mStage = new FrameLayout(inflater.getContext());
        mStage.setBackgroundColor(0xFF000000);
        // Clickable, so touches on the stage are consumed instead of reaching the views beneath
        // it.
        mStage.setClickable(true);
        mStage.setVisibility(View.GONE);
        return mStage;
    }

    @Override
    public void onDestroyView() {
        // Ends a running show before the view goes, so the WebView's callback is told and the
        // listener receives false.
        if (getShowIsRunning()) {
            onHideCustomView();
        }
        super.onDestroyView();
        mStage = null;
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Also refuses when no stage exists, that is, before onCreateView or after onDestroyView.
        // The callback is answered immediately so the WebView is not left waiting.
        if (mCustomView != null || mStage == null) {
            // only one show at a time
            callback.onCustomViewHidden();
            return;
        }
        mCustomView = view;
        mCustomViewCallback = callback;
        mStage.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        notifyShowState(true);
    }

    @Override
    public void onHideCustomView() {
        if (mCustomView == null) {
            return;
        }
        if (mStage != null) {
            mStage.removeView(mCustomView);
        }
        mCustomView = null;
        // Both fields are cleared before the callback runs, so a re-entrant onHideCustomView finds
        // no show and returns early.
        final WebChromeClient.CustomViewCallback callback = mCustomViewCallback;
        mCustomViewCallback = null;
        if (callback != null) {
            callback.onCustomViewHidden();
        }
        notifyShowState(false);
    }

    private void notifyShowState(boolean running) {
        final Listener listener = wListener.get();
        if (listener != null) {
            listener.onShowStateChanged(running);
        }
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return null;
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Built lazily once and reused afterwards. The result is null if asked while detached
        // before it was ever built.
        final Context context = getActivity();
        if (mLoadingView == null && context != null) {
            final FrameLayout frame = new FrameLayout(context);
            frame.addView(new ProgressBar(context), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            mLoadingView = frame;
        }
        return mLoadingView;
    }

    @Override
    public void onPickFileRequested(ValueCallback<Uri> uploadMessage, String acceptType) {
        // An earlier unanswered request receives null, so its callback is not left hanging when it
        // is replaced.
        if (mPendingUpload != null) {
            mPendingUpload.onReceiveValue(null);
        }
        mPendingUpload = uploadMessage;
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(Strings.isNullOrEmpty(acceptType) ? "*/*" : acceptType);
        try {
            startActivityForResult(Intent.createChooser(intent, null), RC_PICK_FILE);
        } catch (ActivityNotFoundException | IllegalStateException e) {
            Timber.w(e, "Unable to pick a file");
            mPendingUpload = null;
            uploadMessage.onReceiveValue(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_PICK_FILE) {
            final ValueCallback<Uri> upload = mPendingUpload;
            mPendingUpload = null;
            if (upload != null) {
                // A cancelled pick or a missing result Intent delivers null.
                upload.onReceiveValue(resultCode == Activity.RESULT_OK && data != null ? data.getData() : null);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
