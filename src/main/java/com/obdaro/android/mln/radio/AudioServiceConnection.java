/*
 * Binds to StreamingAudioService, takes the StreamingAudioController from its binder and tells a
 * weakly held listener when the service connects or disconnects. Callers create it with
 * bindService, wait for onAudioBound, then read getController. The unbind call goes through at
 * most once. The listener and the controller are both held by weak references, so the connection
 * keeps neither alive.
 */
package com.obdaro.android.mln.radio;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class AudioServiceConnection implements ServiceConnection {

    private final WeakReference<Listener> listenerRef;

    /**
     * Starts true so the first unbind call goes through; compareAndSet turns later or concurrent
     * calls into no-ops, and a disconnect clears it as well.
     */
    private final AtomicBoolean shouldUnbind = new AtomicBoolean(true);
    /**
     * Guards controllerRef so the swap of the controller and the listener callback that follows
     * happen as one step relative to getController.
     */
    private final Object controllerLock = new Object();
    private WeakReference<StreamingAudioController> controllerRef = new WeakReference<>(null);

    private AudioServiceConnection(final Listener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    public static AudioServiceConnection bindService(final Context context, final Listener listener) {
        Timber.d("binding audio service for %s", listener);
        AudioServiceConnection connection = new AudioServiceConnection(listener);
        StreamingAudioService.bind(context, connection);
        return connection;
    }

    public void unbind(Context context) {
        if (shouldUnbind.compareAndSet(true, false)) {
            Timber.d("Requesting unbind for listener %s", listenerRef.get());
            context.unbindService(this);
        } else {
            Timber.d("Ignoring request to unbind");
        }
    }

    // In the case that it gets unbound early, this will return null.
    @Nullable public StreamingAudioController getController() {
        synchronized (controllerLock) {
            return controllerRef.get();
        }
    }

    @Override public synchronized void onServiceConnected(final ComponentName name, final IBinder service) {
        Timber.d("service is now bound");
        // The cast assumes the binder is an AudioBinder; any other IBinder throws
        // ClassCastException here.
        final StreamingAudioService.AudioBinder audioBinder = (StreamingAudioService.AudioBinder) service;
        final StreamingAudioController controller = audioBinder.getAudioController();
        synchronized (controllerLock) {
            controllerRef = new WeakReference<>(controller);
            final Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onAudioBound(this);
            }
        }
    }

    @Override public synchronized void onServiceDisconnected(final ComponentName name) {
        shouldUnbind.set(false);
        Timber.d("service is now unbound");
        synchronized (controllerLock) {
            // An empty reference rather than null keeps getController free of a null check on the
            // field itself.
            controllerRef = new WeakReference<>(null);
            final Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onAudioUnbound(this);
            }
        }
    }

    /**
     * Both callbacks run while controllerLock is held, so a call to getController inside them
     * already sees the new controller or null.
     */
    public interface Listener {
        void onAudioBound(AudioServiceConnection connection);

        void onAudioUnbound(AudioServiceConnection connection);
    }
}
