/*
 * Records a named loading step's start time and an optional applier, and formats how long the step
 * took. applyResult runs the applier, if there is one, against AppLoadingActivity.
 * getCompletionMessage turns a given end time into a log line.
 */
package com.obdaro.android.mln.application.loading;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.Optional;

/**
 * When creating a LoadingResult, an applier may be provided that is later run against the
 * loading activity to apply the acquired content.
 */
public class LoadingResult {

    public interface Applier {
        void applyLoadingResult(@NonNull AppLoadingActivity activity);
    }

    @NonNull
    protected final String name;
    /**
     * Start time in milliseconds; loaders in this package take it from
     * AppLoadingActivity.getElapsedMs, and getCompletionMessage subtracts it from the end time it
     * is given.
     */
    protected final long startMS;
    @NonNull
    protected final Optional<Applier> oApplier;

    public LoadingResult(@NonNull String name, long startMS) {
        this(name, startMS, null);
    }

    public LoadingResult(@NonNull String name, long startMS, @Nullable Applier applier) {
        this.name = name;
        this.startMS = startMS;
        // A null applier becomes an absent Optional, so applyResult does nothing for results that
        // carry nothing to apply.
        this.oApplier = Optional.fromNullable(applier);
    }

    public void applyResult(@NonNull AppLoadingActivity activity) {
        if (oApplier.isPresent()) {
            final Applier applier = oApplier.get();
            applier.applyLoadingResult(activity);
        }
    }

    @NonNull
    public String getCompletionMessage(final long endMs) {
        // Example: startMS 1200 and endMs 3450 give 2.25 seconds, printed as "AdModuleLoader took
        // 2.250 seconds" using the default locale's number format.
        final float duration = (float) (endMs - startMS) / 1000f;
        return String.format("%s took %.3f seconds", name, duration);
    }

}
