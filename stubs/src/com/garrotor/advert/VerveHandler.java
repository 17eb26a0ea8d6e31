/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): a task run on the main looper,
 * once after a delay. single() replaces a pending run.
 */
package com.garrotor.advert;

import android.os.Handler;
import android.os.Looper;

public abstract class VerveHandler {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            execute();
        }
    };

    public abstract void execute();

    public void single(int delayMs) {
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, Math.max(0, delayMs));
    }

    public void cancel() {
        handler.removeCallbacks(runnable);
    }
}
