/*
 * Keeps views of one type for reuse, tied to a single Context that is identified by its hash code.
 * registerNewView records a new view as active and, when its context differs from the owner,
 * clears both lists and makes that context the owner. recycleView moves a view from the active
 * list to the unused queue, and getRecycledView takes the next view from the queue for a caller
 * with the owner context. Active views are held weakly and unused views strongly, so only views
 * handed back through recycleView are kept alive by this class.
 */
package com.obdaro.android.mln.views;

import android.content.Context;
import android.view.View;

import com.google.common.collect.Lists;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import timber.log.Timber;

/**
 * This class allows a one to recycle {@link android.view.View}s and enforces that the context of the
 * recycled view's context matches the viewGroup getting the recycled view.
 */
public class RecycleBin<T extends View> {

    private List<WeakReference<T>> sActiveRefs = new ArrayList<>();
    private Queue<T> sUnusedRefs = new LinkedList<>();
    /**
     * Starts at 0, so the first registerNewView almost always changes ownership. A request or
     * recycle from any other context is refused until then.
     */
    private long mOwningContextHash = 0;

    /**
     * This method removes dereferenced {@link android.view.View}s from this class
     */
    private void clean() {
        // Drops weak references whose view has been garbage-collected, so the active list only
        // lists live views when it is dumped.
        for (Iterator<WeakReference<T>> activeItr = sActiveRefs.iterator(); activeItr.hasNext(); ) {
            WeakReference<T> ref = activeItr.next();
            T v = ref.get();
            if (v == null) {
                activeItr.remove();
            }
        }
        for (Iterator<T> unusedItr = sUnusedRefs.iterator(); unusedItr.hasNext(); ) {
            T v = unusedItr.next();
            if (v == null) {
                unusedItr.remove();
            }
        }
    }

    public void dumpViewList(){
        clean();
        List<String> views = Lists.newArrayList();
        Timber.d("Owned by context:" + mOwningContextHash);
        for (WeakReference<T> ref : sActiveRefs) {
            views.add(ref.get() == null ? "null" : ref.get().toString());
        }
        Timber.d("Active views:" + Arrays.toString(views.toArray()));
        views.clear();
        for (T ref : sUnusedRefs) {
            views.add(ref == null ? "null" : ref.toString());
        }
        Timber.d("Recycled views:" + Arrays.toString(views.toArray()));
    }

    public T getRecycledView(Context context) {
        T result = null;
        long requestContextHash = context.hashCode();
        // A view from another context is never handed out; the caller gets null and must inflate a
        // new view.
        if (mOwningContextHash == requestContextHash) {
            // The view is polled before the null check, so null entries are removed from the queue
            // instead of blocking it.
            while(!sUnusedRefs.isEmpty()){
                final T v = sUnusedRefs.poll();
                if(v != null){
                    result = v;
                    break;
                }
            }
            if (result != null) {
                sActiveRefs.add(new WeakReference<T>(result));
                Timber.d("getRecycledView using scrap: %s", result);
            } else {
                Timber.d("getRecycledView no usuable scrap");
            }
        } else {
            Timber.d("getRecycledView could not get recycled view because of wrong context: owner: %s requester's: %s"
                    , mOwningContextHash
                    , requestContextHash);
        }
        return result;
    }

    public void recycleView(final T view) {
        long contextOwningViewHash = view.getContext().hashCode();
        if (mOwningContextHash == contextOwningViewHash) {
            // Removes the recycled view's reference along with any cleared ones, so a view is
            // never listed as active and unused at once.
            for (Iterator<WeakReference<T>> itr = sActiveRefs.iterator(); itr.hasNext(); ) {
                WeakReference<T> ref = itr.next();
                T v = ref.get();
                if (v == null || view == v) {
                    itr.remove();
                }
            }
            Timber.d("onDestroyView scrapping: " + view);
            sUnusedRefs.add(view);
        } else {
            Timber.d("onDestroyView could not recycle view because of wrong context: owner:"
                    + mOwningContextHash
                    + " view's:" + contextOwningViewHash);
        }
    }


    public void registerNewView(T view) {
        long contextOwningViewHash = view.getContext().hashCode();
        // Switching owner drops every view from the previous context, since none of them may be
        // reused with the new one.
        if (contextOwningViewHash != mOwningContextHash) {
            Timber.d("registerNewView changing ownership: current owner:"
                    + mOwningContextHash
                    + " new owner:" + contextOwningViewHash);
            sActiveRefs.clear();
            sUnusedRefs.clear();
            mOwningContextHash = contextOwningViewHash;
        }
        sActiveRefs.add(new WeakReference<T>(view));
        Timber.d("registerNewView registering: " + view);
    }
}
