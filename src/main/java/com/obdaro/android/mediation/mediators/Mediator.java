package com.obdaro.android.mediation.mediators;

import com.obdaro.android.mediation.MediatedAdType;
import com.obdaro.android.mediation.adapters.BannerClientAdapter;
import com.obdaro.android.mediation.plans.Blueprint;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;

import java.util.List;

import timber.log.Timber;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Builds the client adapters a {@link Blueprint} plans, configured and ready to be initialized.
 */
public class Mediator {
    private static final String TAG = Mediator.class.getSimpleName();

    private final Blueprint blueprint;

    public Mediator(final Blueprint blueprint) {
        this.blueprint = checkNotNull(blueprint);
    }

    /**
     * @return new, configured banner adapters in the order of the plan for the ad type and content tag
     */
    public List<BannerClientAdapter> getBannerAdapters(final MediatedAdType adType, final String contentTag) {
        final ImmutableList.Builder<BannerClientAdapter> adapters = ImmutableList.builder();
        for (final Supplier<? extends BannerClientAdapter> supplier : blueprint.getBannerPlan(adType, contentTag)) {
            final BannerClientAdapter adapter = supplier.get();
            if (adapter == null) {
                Timber.tag(TAG).w("Blueprint %s supplied no adapter", blueprint.getName());
                continue;
            }
            adapter.configure();
            Timber.tag(TAG).d("Configured %s for %s/%s", adapter.getDescription(), adType, contentTag);
            adapters.add(adapter);
        }
        return adapters.build();
    }
}
