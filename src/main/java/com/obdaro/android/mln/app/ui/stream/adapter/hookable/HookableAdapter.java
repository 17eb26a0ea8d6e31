package com.obdaro.android.mln.app.ui.stream.adapter.hookable;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * A base adapter class that allows for plug-able 'hooks' that will
 * intercept and provide extra work for common methods.
 * <p/>
 * Note: Subclasses should not override (or call) the base
 * onCreateViewHolder(ViewGroup parent, int viewType), or
 * onBindViewHolder(VH viewHolder, int i), otherwise the
 * AdapterHook functionality will break.
 */
public abstract class HookableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private ImmutableList<AdapterHook<? super VH>> adapterHookList = ImmutableList.of();

    /**
     * Add a new AdapterHook to this RecyclerView.Adapter. Each hook
     * will have its onAttached(HookableAdapter adapter)
     * method called by this RecyclerView.Adapter.
     *
     * @param adapterHook the hook to add to this RecyclerView.Adapter
     */
    public void addHook(AdapterHook<? super VH> adapterHook) {
        final ImmutableList.Builder<AdapterHook<? super VH>> builder = ImmutableList.builder();
        adapterHookList = builder.addAll(adapterHookList)
                .add(adapterHook)
                .build();
        adapterHook.onAttached(this);
    }

    /**
     * Remove a previously added hook from this RecyclerView.Adapter.
     * Each hook will have its onRemoved(HookableAdapter adapter)
     * method called by this RecyclerView.Adapter.
     *
     * @param adapterHook the hook to be removed
     * @return true if the hook was found and removed, false otherwise.
     */
    public boolean removeHook(AdapterHook<VH> adapterHook) {
        int index = adapterHookList.indexOf(adapterHook);
        final boolean removed = index > -1;
        if (removed) {
            final List<AdapterHook<? super VH>> mutable = new ArrayList<>(adapterHookList);
            final AdapterHook removedHook = mutable.remove(index);
            removedHook.onRemoved(this);
            adapterHookList = ImmutableList.copyOf(mutable);
        }
        return removed;
    }

    /**
     * Clear all AdapterHooks that were added to this RecyclerView.Adapter.
     * Each hook will have its onRemoved(HookableAdapter adapter)
     * method called by this RecyclerView.Adapter.
     */
    public void clearHooks() {
        final List<AdapterHook<? super VH>> removedHooks = ImmutableList.copyOf(adapterHookList);
        adapterHookList = ImmutableList.of();
        for (AdapterHook<? super VH> hook : removedHooks) {
            hook.onRemoved(this);
        }
    }

    @Override
    public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
        final VH viewHolder = onHookedCreateViewHolder(parent, viewType);
        for (AdapterHook<? super VH> adapterHook : adapterHookList) {
            adapterHook.onViewHolderCreated(viewHolder);
        }
        return viewHolder;
    }

    @Override
    public final void onBindViewHolder(VH holder, int i) {
        for (AdapterHook<? super VH> adapterHook : adapterHookList) {
            adapterHook.onBindViewHolder(holder, i);
        }
        onHookedBindViewHolder(holder, i);
    }

    /**
     * Called by the overridden onCreateViewHolder(ViewGroup parent, int viewType)
     * before the hooks are processed. Subclasses
     * need to override this, instead of
     * onCreateViewHolder(ViewGroup parent, int viewType) as they
     * normally would when overriding the methods of the
     * RecyclerView.Adapter class.
     *
     * @see #onCreateViewHolder(ViewGroup, int)
     */
    public abstract VH onHookedCreateViewHolder(ViewGroup parent, int viewType);

    /**
     * Called after processing hooks in the overridden
     * onBindViewHolder(VH holder, int i). Subclasses need to
     * override this, instead of onBindViewHolder(VH holder, int i)
     * as they normally would when overriding the methods of the
     * RecyclerView.Adapter class.
     *
     * @see #onBindViewHolder(RecyclerView.ViewHolder, int)
     */
    public abstract void onHookedBindViewHolder(VH holder, int i);

    /**
     * An interface for objects that will be added (via addHook(AdapterHook<VH>)) to this RecyclerView.Adapter.
     * See the documentation for the methods in this interface for further information.
     *
     * @see #addHook(com.obdaro.android.mln.app.ui.stream.adapter.hookable.HookableAdapter.AdapterHook)
     */
    public interface AdapterHook<VH extends RecyclerView.ViewHolder> {
        /**
         * Called by this RecyclerView.Adapter when it is added via addHook(AdapterHook<VH> adapterHook).
         *
         * @param adapter the RecyclerView.Adapter this AdapterHook was added to
         * @see #addHook(com.obdaro.android.mln.app.ui.stream.adapter.hookable.HookableAdapter.AdapterHook)
         */
        void onAttached(HookableAdapter adapter);

        /**
         * Called by this RecyclerView.Adapter when this AdapterHook is removed.
         * This will be removed via removeHook(AdapterHook<VH> adapterHook) or clearHooks().
         * It is a good time to remove any observers that were added to the onAttached(HookableAdapter adapter) method
         *
         * @param adapter the RecyclerView.Adapter this AdapterHook was removed from
         * @see #onAttached(HookableAdapter)
         * @see #removeHook(com.obdaro.android.mln.app.ui.stream.adapter.hookable.HookableAdapter.AdapterHook)
         * @see #clearHooks()
         */
        void onRemoved(HookableAdapter adapter);

        /**
         * Called by this RecyclerView.Adapter when onCreateViewHolder(ViewGroup parent, int viewType) is run, after
         * the onHookedCreateViewHolder(ViewGroup parent, int viewType) method of the subclass has created the ViewHolder.
         *
         * @param viewHolder the ViewHolder that has been created
         * @see RecyclerView.Adapter#onCreateViewHolder(ViewGroup, int)
         * @see #onCreateViewHolder(ViewGroup, int)
         * @see #onHookedCreateViewHolder(ViewGroup, int)
         */
        void onViewHolderCreated(VH viewHolder);

        /**
         * Called by this RecyclerView.Adapter when onBindViewHolder(VH holder, int i) is run, and before
         * calling the onHookedBindViewHolder(VH holder, int i) method of the subclass.
         *
         * @param holder the ViewHolder that has been created and now being bound
         * @param pos    the adapter position of this ViewHolder that is being bound
         * @see #onBindViewHolder(RecyclerView.ViewHolder, int)
         * @see HookableAdapter#onHookedBindViewHolder(RecyclerView.ViewHolder, int)
         */
        void onBindViewHolder(VH holder, int pos);

        abstract class Base<VH extends RecyclerView.ViewHolder> implements AdapterHook<VH> {

            @Override
            public void onAttached(HookableAdapter adapter) {

            }

            @Override
            public void onRemoved(HookableAdapter adapter) {

            }

            @Override
            public void onViewHolderCreated(VH viewHolder) {

            }

            @Override
            public void onBindViewHolder(VH holder, int pos) {

            }
        }
    }
}
