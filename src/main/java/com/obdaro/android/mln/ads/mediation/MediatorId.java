package com.obdaro.android.mln.ads.mediation;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The id under which a mediation network knows the app's placement (a DFP ad unit id, for instance).
 */
public final class MediatorId {
    private final String value;

    public MediatorId(final String value) {
        this.value = checkNotNull(value);
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof MediatorId && Objects.equal(value, ((MediatorId) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).addValue(value).toString();
    }
}
