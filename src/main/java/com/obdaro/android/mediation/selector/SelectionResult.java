/*
 * Carries the result of one selection round as an optional adapter. One shared instance with a
 * null adapter stands for no selection, and selected() builds a new instance that must hold a
 * non-null adapter. Callers check wasAdapterSelected() before getSelectedAdapter(), which throws
 * otherwise.
 */
package com.obdaro.android.mediation.selector;

import com.obdaro.android.mediation.adapters.BaseClientAdapter;
import com.google.common.base.MoreObjects;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * The outcome of one selection round: the adapter that filled, if any.
 */
public final class SelectionResult {
    /**
     * Shared because the empty result holds no state, so every none() call returns this same
     * object.
     */
    private static final SelectionResult NONE = new SelectionResult(null);

    private final BaseClientAdapter selectedAdapter;

    private SelectionResult(final BaseClientAdapter selectedAdapter) {
        this.selectedAdapter = selectedAdapter;
    }

    public static SelectionResult selected(final BaseClientAdapter adapter) {
        return new SelectionResult(checkNotNull(adapter));
    }

    public static SelectionResult none() {
        return NONE;
    }

    public boolean wasAdapterSelected() {
        return selectedAdapter != null;
    }

    /**
     * @throws IllegalStateException when no adapter was selected
     */
    public BaseClientAdapter getSelectedAdapter() {
        // Guards the null that only the NONE instance can hold, since selected() rejects null.
        checkState(selectedAdapter != null, "No adapter was selected");
        return selectedAdapter;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("selected", selectedAdapter == null ? null : selectedAdapter.getDescription())
                .toString();
    }
}
