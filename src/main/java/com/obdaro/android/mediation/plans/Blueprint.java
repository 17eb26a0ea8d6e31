package com.obdaro.android.mediation.plans;

import com.obdaro.android.mediation.MediatedAdType;
import com.obdaro.android.mediation.adapters.BannerClientAdapter;
import com.google.common.base.MoreObjects;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;

import java.util.EnumMap;
import java.util.Map;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The mediation plan: for each ad type and content tag, the adapters to create, in the order the
 * selector tries them. A content tag without a plan of its own falls back to {@link #DEFAULT_CONTENT_TAG}.
 */
public final class Blueprint {
    public static final String DEFAULT_CONTENT_TAG = "default";

    private final String name;
    private final Map<MediatedAdType, ImmutableListMultimap<String, Supplier<? extends BannerClientAdapter>>> plans;

    private Blueprint(final String name,
                      final Map<MediatedAdType, ImmutableListMultimap<String, Supplier<? extends BannerClientAdapter>>> plans) {
        this.name = name;
        this.plans = plans;
    }

    public static Builder builder(final String name) {
        return new Builder(name);
    }

    public String getName() {
        return name;
    }

    /**
     * @return the adapter suppliers planned for the ad type and content tag (those of the default tag when the
     * tag has none); empty when nothing is planned
     */
    public ImmutableList<Supplier<? extends BannerClientAdapter>> getBannerPlan(final MediatedAdType adType,
                                                                                 final String contentTag) {
        final ImmutableListMultimap<String, Supplier<? extends BannerClientAdapter>> plansForType = plans.get(checkNotNull(adType));
        if (plansForType == null) {
            return ImmutableList.of();
        }
        if (contentTag != null && plansForType.containsKey(contentTag)) {
            return plansForType.get(contentTag);
        }
        return plansForType.get(DEFAULT_CONTENT_TAG);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("name", name).add("plans", plans.keySet()).toString();
    }

    public static final class Builder {
        private final String name;
        private final Map<MediatedAdType, ImmutableListMultimap.Builder<String, Supplier<? extends BannerClientAdapter>>> plans =
                new EnumMap<>(MediatedAdType.class);

        private Builder(final String name) {
            this.name = checkNotNull(name);
        }

        /**
         * Appends an adapter to the plan of the ad type and content tag.
         */
        public Builder add(final MediatedAdType adType, final String contentTag,
                           final Supplier<? extends BannerClientAdapter> adapterSupplier) {
            ImmutableListMultimap.Builder<String, Supplier<? extends BannerClientAdapter>> forType = plans.get(checkNotNull(adType));
            if (forType == null) {
                forType = ImmutableListMultimap.builder();
                plans.put(adType, forType);
            }
            forType.put(checkNotNull(contentTag), checkNotNull(adapterSupplier));
            return this;
        }

        public Blueprint build() {
            final Map<MediatedAdType, ImmutableListMultimap<String, Supplier<? extends BannerClientAdapter>>> built =
                    new EnumMap<>(MediatedAdType.class);
            for (Map.Entry<MediatedAdType, ImmutableListMultimap.Builder<String, Supplier<? extends BannerClientAdapter>>> entry : plans.entrySet()) {
                built.put(entry.getKey(), entry.getValue().build());
            }
            return new Blueprint(name, built);
        }
    }
}
