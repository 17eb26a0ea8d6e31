package com.obdaro.android.mediation.selector;

import android.location.Location;

import com.obdaro.android.mediation.AppAdvisor;
import com.obdaro.android.mediation.adapters.BannerClientAdapter;
import com.obdaro.android.mediation.adapters.BaseClientAdapter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import timber.log.Timber;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Picks the adapter that shows the next banner. Each call is one rotation: it counts the rotation on the
 * {@link AppAdvisor}, then asks the READY adapters for an ad, one after the other, starting with the adapter
 * after the one picked last (round robin) and wrapping around, until one fills. Adapters that are not READY
 * (uninitialized or still busy) are skipped. Runs off the main thread.
 */
public class AdapterMediationSelector implements Callable<SelectionResult> {
    private static final String TAG = AdapterMediationSelector.class.getSimpleName();

    private final AppAdvisor appAdvisor;
    private volatile List<BannerClientAdapter> adapters;
    private volatile Map<String, String> advice;
    private volatile Location location;
    // the adapters of the last rotation, and the index in them of the adapter asked first in the next rotation
    private List<BannerClientAdapter> rotatedAdapters = ImmutableList.of();
    private int nextIndex = 0;

    private AdapterMediationSelector(final List<BannerClientAdapter> adapters, final AppAdvisor appAdvisor,
                                     final Map<String, String> advice, final Location location) {
        this.appAdvisor = checkNotNull(appAdvisor);
        this.adapters = ImmutableList.copyOf(adapters);
        this.advice = copyOf(advice);
        this.location = location;
    }

    public static AdapterMediationSelector newInstance(final List<BannerClientAdapter> adapters,
                                                       final AppAdvisor appAdvisor,
                                                       final Map<String, String> advice,
                                                       final Location location) {
        return new AdapterMediationSelector(checkNotNull(adapters), appAdvisor, advice, location);
    }

    public void setAdvice(final Map<String, String> advice) {
        this.advice = copyOf(advice);
    }

    public void setLocation(final Location location) {
        this.location = location;
    }

    public void setAdapters(final List<BannerClientAdapter> adapters) {
        this.adapters = ImmutableList.copyOf(checkNotNull(adapters));
    }

    @Override
    public synchronized SelectionResult call() {
        final List<BannerClientAdapter> candidates = adapters;
        final Map<String, String> requestAdvice = advice;
        final Location requestLocation = location;
        if (!candidates.equals(rotatedAdapters)) {
            rotatedAdapters = candidates;
            nextIndex = 0;
        }
        final int rotation = appAdvisor.incrementBannerRotation();
        final int count = candidates.size();
        Timber.tag(TAG).d("Rotation %d over %d adapters, starting at %d", rotation, count, nextIndex);
        for (int i = 0; i < count; i++) {
            final int index = (nextIndex + i) % count;
            final BannerClientAdapter adapter = candidates.get(index);
            final BaseClientAdapter.AdapterState state = adapter.getState();
            if (!BaseClientAdapter.AdapterState.READY.equals(state)) {
                Timber.tag(TAG).d("Skipping %s in state %s", adapter.getDescription(), state);
                continue;
            }
            BaseClientAdapter.AdResponse response;
            try {
                response = adapter.makeAdRequest(appAdvisor, requestAdvice, requestLocation).call();
            } catch (Exception e) {
                Timber.tag(TAG).d(e, "Ad request of %s failed", adapter.getDescription());
                response = BaseClientAdapter.AdResponse.ERROR;
            }
            Timber.tag(TAG).d("%s answered %s", adapter.getDescription(), response);
            if (BaseClientAdapter.AdResponse.FILLED.equals(response)) {
                nextIndex = (index + 1) % count;
                return SelectionResult.selected(adapter);
            }
        }
        return SelectionResult.none();
    }

    private static Map<String, String> copyOf(final Map<String, String> advice) {
        return advice == null ? ImmutableMap.<String, String>of() : new HashMap<>(advice);
    }
}
