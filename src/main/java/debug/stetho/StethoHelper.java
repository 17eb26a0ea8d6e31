package debug.stetho;

import android.content.Context;

import timber.log.Timber;

/**
 * Stetho hook of the "noTool" build flavour (the flavour this build is): the tooled flavour starts
 * Stetho's network/database inspector here; this one ships without debugging tools and does nothing.
 */
public class StethoHelper {
    private static final String TAG = StethoHelper.class.getSimpleName();

    public StethoHelper() {
    }

    public void initializeStetho(Context context) {
        Timber.d("%s: no debugging tools in this build flavour", TAG);
    }
}
