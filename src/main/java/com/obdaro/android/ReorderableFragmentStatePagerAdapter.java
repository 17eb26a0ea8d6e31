/*
 * Supplies ViewPager pages as platform fragments and tracks each fragment and its saved state by
 * item id, so both survive a reorder. ViewPager drives the calls: startUpdate, then
 * instantiateItem and destroyItem, which queue adds and removes on one shared FragmentTransaction,
 * then finishUpdate, which commits that transaction and runs it at once. mFragments maps ids to
 * live fragments and mSavedStates holds the states of destroyed pages. saveState and restoreState
 * carry both maps through a Bundle. getItemPosition finds a fragment's id among the current
 * positions, so a moved page is found again and a removed one is dropped.
 */
package com.obdaro.android;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

/**
 * A fragment state pager adapter over platform fragments whose items may be inserted, removed
 * or moved. Fragments and their saved state are kept by item id ({@link #getItemId(int)}) instead
 * of by position, so a page keeps its fragment and state when its position changes.
 * Subclasses call {@link #init()} once their items are available.
 */
public abstract class ReorderableFragmentStatePagerAdapter extends PagerAdapter {
    private static final String TAG = ReorderableFragmentStatePagerAdapter.class.getSimpleName();
    /**
     * Bundle keys: parallel arrays of ids and saved states, plus one entry per live fragment under
     * f followed by its id, so id 42 is stored as f42.
     */
    private static final String STATE_IDS = TAG + ".STATE_IDS";
    private static final String STATE_STATES = TAG + ".STATE_STATES";
    private static final String STATE_FRAGMENT_PREFIX = "f";

    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction = null;

    /**
     * Live fragments by item id; instantiateItem consumes an id's saved state and destroyItem
     * moves a fragment's state into mSavedStates.
     */
    private final LongSparseArray<Fragment> mFragments = new LongSparseArray<>();
    private final LongSparseArray<Fragment.SavedState> mSavedStates = new LongSparseArray<>();
    private Fragment mCurrentPrimaryItem = null;
    /**
     * Ids present at the last init or notifyDataSetChanged; destroyItem saves state only for
     * these, so a page destroyed because its item left is not saved.
     */
    private Set<Long> mKnownIds = new HashSet<>();

    public ReorderableFragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /**
     * Records the ids of the items the adapter starts with.
     */
    protected void init() {
        mKnownIds = currentIds();
    }

    /**
     * Return the Fragment for the item at the given position.
     */
    public abstract Fragment getItem(int position);

    /**
     * Return a stable id for the item at the given position. Items keep their fragment and
     * saved state by this id.
     */
    public long getItemId(int position) {
        // The default id is the position itself, which does not follow an item when it moves;
        // subclasses override this with ids that do.
        return position;
    }

    @Override
    public int getItemPosition(Object object) {
        final long id = idOf((Fragment) object);
        // Long.MIN_VALUE marks a fragment this adapter does not hold. Such a fragment, or one
        // whose id no longer appears at any position, gets POSITION_NONE, and ViewPager then
        // destroys it.
        if (id != Long.MIN_VALUE) {
            for (int i = 0, count = getCount(); i < count; i++) {
                if (getItemId(i) == id) {
                    return i;
                }
            }
        }
        return POSITION_NONE;
    }

    @Override
    public void notifyDataSetChanged() {
        final Set<Long> ids = currentIds();
        // saved states of items that left the set are of no further use
        for (int i = mSavedStates.size() - 1; i >= 0; i--) {
            if (!ids.contains(mSavedStates.keyAt(i))) {
                mSavedStates.removeAt(i);
            }
        }
        // Set before super so the destroyItem calls ViewPager makes for this change already see
        // the new id set.
        mKnownIds = ids;
        super.notifyDataSetChanged();
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // Fragments are added to the container by its view id, so a container without one cannot
        // host them.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final long id = getItemId(position);
        // A fragment still alive for this id is reused, so a page moved to a new position returns
        // the same fragment.
        final Fragment existing = mFragments.get(id);
        if (existing != null) {
            return existing;
        }
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        final Fragment fragment = getItem(position);
        final Fragment.SavedState savedState = mSavedStates.get(id);
        if (savedState != null) {
            // The state must be set before the fragment is added; it is removed here because the
            // new fragment now holds it.
            fragment.setInitialSavedState(savedState);
            mSavedStates.remove(id);
        }
        // New pages start hidden; setPrimaryItem shows the current one.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        mFragments.put(id, fragment);
        mCurTransaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        final Fragment fragment = (Fragment) object;
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        final long id = idOf(fragment);
        if (id != Long.MIN_VALUE) {
            mFragments.remove(id);
            // State is kept only for added fragments whose id is still present; removed items lose
            // it.
            if (fragment.isAdded() && mKnownIds.contains(id)) {
                mSavedStates.put(id, mFragmentManager.saveFragmentInstanceState(fragment));
            }
        }
        if (fragment == mCurrentPrimaryItem) {
            mCurrentPrimaryItem = null;
        }
        mCurTransaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        final Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // commitAllowingStateLoss lets pages change after the activity saved its state, and
            // executePendingTransactions runs the queued adds at once so the fragments' views
            // exist for isViewFromObject.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        final Bundle state = new Bundle();
        // The sparse array is written as two parallel arrays because a Bundle cannot hold it
        // directly.
        final long[] ids = new long[mSavedStates.size()];
        final Fragment.SavedState[] states = new Fragment.SavedState[mSavedStates.size()];
        for (int i = 0; i < mSavedStates.size(); i++) {
            ids[i] = mSavedStates.keyAt(i);
            states[i] = mSavedStates.valueAt(i);
        }
        state.putLongArray(STATE_IDS, ids);
        state.putParcelableArray(STATE_STATES, states);
        for (int i = 0; i < mFragments.size(); i++) {
            final Fragment fragment = mFragments.valueAt(i);
            if (fragment != null && fragment.isAdded()) {
                // The FragmentManager stores a reference to each live fragment, which restoreState
                // reads back, parsing the id after the prefix with Long.parseLong.
                mFragmentManager.putFragment(state, STATE_FRAGMENT_PREFIX + mFragments.keyAt(i), fragment);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            mSavedStates.clear();
            mFragments.clear();
            final long[] ids = bundle.getLongArray(STATE_IDS);
            final Parcelable[] states = bundle.getParcelableArray(STATE_STATES);
            if (ids != null && states != null) {
                // Reading stops at the shorter array, so arrays of unequal length never index past
                // either one.
                for (int i = 0; i < ids.length && i < states.length; i++) {
                    mSavedStates.put(ids[i], (Fragment.SavedState) states[i]);
                }
            }
            for (String key : bundle.keySet()) {
                if (key.startsWith(STATE_FRAGMENT_PREFIX)) {
                    final Fragment fragment = mFragmentManager.getFragment(bundle, key);
                    if (fragment != null) {
                        // Restored fragments start with their menu hidden, like new ones, until
                        // setPrimaryItem shows them.
                        fragment.setMenuVisibility(false);
                        mFragments.put(Long.parseLong(key.substring(STATE_FRAGMENT_PREFIX.length())), fragment);
                    }
                }
            }
        }
    }

    private long idOf(Fragment fragment) {
        // Reverse lookup by a linear scan over the live fragments.
        final int index = mFragments.indexOfValue(fragment);
        return index >= 0 ? mFragments.keyAt(index) : Long.MIN_VALUE;
    }

    private Set<Long> currentIds() {
        final Set<Long> ids = new HashSet<>();
        // Duplicate ids collapse into one entry of the set.
        for (int i = 0, count = getCount(); i < count; i++) {
            ids.add(getItemId(i));
        }
        return ids;
    }
}
