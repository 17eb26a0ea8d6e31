/*
 * Turns app-specific signal URLs from page content into callbacks on a weakly held SignalReceiver.
 * A URL is parsed into a PreSignal, and its action path selects open, navigation or event
 * handling. Each handler builds the typed signal and forwards it only when parsing succeeds. A URL
 * is claimed as HANDLED only when the receiver is alive and the action is one of the three known
 * paths; otherwise the chain continues.
 */
package com.obdaro.android.mln.articles.web.extensions;

import android.support.annotation.NonNull;
import android.webkit.WebView;

import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.PageReadySignal;
import com.obdaro.android.mln.web.signals.PreSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class MLNSignalExtension implements WebViewExtension {

    public static final String OPEN_PATH = "/open";

    public static final String NAVIGATION_PATH = "/nav";

    public static final String EVENT_PATH = "/event";

    /**
     * Weak so the receiver's lifetime is not extended; when it is gone, every URL returns CONTINUE
     * unparsed.
     */
    private WeakReference<SignalReceiver> wReceiver = new WeakReference<>(null);
    public MLNSignalExtension(SignalReceiver wReceiver) {
        this.wReceiver = new WeakReference<>(wReceiver);
    }

    @NonNull
    @Override
    public ProcessingStatus processUrlLoad(WebView view, String url) {
        ProcessingStatus status = ProcessingStatus.CONTINUE;
        SignalReceiver receiver = wReceiver.get();
        if (receiver != null) {
            PreSignal signal = PreSignal.create(url);
            // Non-signal URLs fall through as CONTINUE so later extensions or the default can load
            // them.
            if (signal.isMLNSignal()) {
                Optional<String> actionOpt = signal.getAction();
                if (actionOpt.isPresent()) {
                    String action = actionOpt.get();
                    if (OPEN_PATH.equals(action)) {
                        // HANDLED is set before the typed signal is built, so a recognised path
                        // whose payload fails to parse is still consumed with no callback.
                        status = ProcessingStatus.HANDLED;
                        sendOpenSignal(signal, receiver);
                    } else if (NAVIGATION_PATH.equals(action)) {
                        status = ProcessingStatus.HANDLED;
                        sendNavigationSignal(signal, receiver);
                    } else if (EVENT_PATH.equals(action)) {
                        status = ProcessingStatus.HANDLED;
                        sendEventSignal(signal, receiver);
                    } else {
                        // Unknown actions and signals without an action keep CONTINUE and so pass
                        // on down the chain.
                        Timber.d("Unknown mln signal: " + signal.getAction());
                    }
                } else {
                    Timber.d("Unknown signal without action");
                }
            }
        }
        return status;
    }

    /**
     * The event path carries two kinds of signal: an app event is tried first, and only if that
     * fails to parse is the same signal tried as a page-ready notice. A signal matching neither
     * produces no callback.
     */
    public void sendEventSignal(PreSignal signal, SignalReceiver receiver) {
        Optional<AppEventSignal> appEventSignal = AppEventSignal.create(signal);
        if (appEventSignal.isPresent()) {
            receiver.onAppEventSignal(appEventSignal.get());
        } else {
            Optional<PageReadySignal> pageReadySignal = PageReadySignal.create(signal);
            if (pageReadySignal.isPresent()) {
                receiver.onReadySignal();
            }
        }
    }

    public void sendNavigationSignal(PreSignal signal, SignalReceiver receiver) {
        Optional<NavigationSignal> naviSignal = NavigationSignal.create(signal);
        if (naviSignal.isPresent()) {
            receiver.onNavigationSignal(naviSignal.get());
        }
    }

    public void sendOpenSignal(PreSignal signal, SignalReceiver receiver) {
        Optional<OpenSignal> openSignal = OpenSignal.create(signal);
        if (openSignal.isPresent()) {
            receiver.onOpenSignal(openSignal.get());
        }
    }
}
