/*
 * Holds the category and subcategory IDs a subcategory page is built for, and tracks whether the
 * page is visible to the user. The IDs come from saved state when it is present and non-empty,
 * otherwise from the creation arguments, and they are written back on save. When the page becomes
 * visible it registers itself with its ViewCategoryActivity host. If both IDs are set, it also
 * records a last-accessed timestamp for the subcategory in shared preferences.
 */
package com.obdaro.android.mln.categoryviewer;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListeningExecutorService;

import timber.log.Timber;

/**
 * Base fragment.  Sets visibility on activity
 */
public abstract class SubcategoryBaseFragment extends Fragment {
    public static final String TAG = SubcategoryBaseFragment.class.getSimpleName();

    /**
     * Built from the canonical class name so the keys do not collide with other extras in the same
     * bundle.
     */
    public static final String CAT_ID_KEY = SubcategoryBaseFragment.class.getCanonicalName() + ".CAT_ID";
    public static final String SUBCAT_ID_KEY = SubcategoryBaseFragment.class.getCanonicalName() + ".SUBCAT_ID";

    private String mCategoryId;
    private String mSubcategoryId;
    /**
     * True only when both IDs are non-null; it gates contentBecomesVisible. It stays false if a
     * visibility hint arrives before onCreate.
     */
    private boolean mIsConfigured = false;
    private boolean mIsVisible = false;

    /**
     * Produces the bundle onCreate expects on first creation; either ID may be null, but then the
     * fragment is left unconfigured.
     */
    public static Bundle createArguments(String categoryId, String subcategoryId) {
        Bundle args = new Bundle();
        args.putString(CAT_ID_KEY, categoryId);
        args.putString(SUBCAT_ID_KEY, subcategoryId);
        return args;
    }

    protected abstract SubcategoryType getSubcatType();

    protected String getCategoryId() {
        return mCategoryId;
    }

    protected String getSubcategoryId() {
        return mSubcategoryId;
    }

    protected boolean isVisibleToUser() {
        return mIsVisible;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty saved bundle is treated like a fresh start, so the IDs are read from the
        // arguments instead.
        if (null != savedInstanceState && !savedInstanceState.isEmpty()) {
            //State Restoration
            mCategoryId = savedInstanceState.getString(CAT_ID_KEY);
            mSubcategoryId = savedInstanceState.getString(SUBCAT_ID_KEY);
        } else {
            //New fragment initialization
            Bundle args = getArguments();
            // Without arguments on first creation the fragment fails at once with this message.
            Preconditions.checkNotNull(args, "You must create this fragment with arguments");
            mCategoryId = args.getString(CAT_ID_KEY);
            mSubcategoryId = args.getString(SUBCAT_ID_KEY);
        }
        if (mCategoryId != null && mSubcategoryId != null) {
            mIsConfigured = true;
        } else {
            mIsConfigured = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the hint because the hint can be set before the fragment resumes; the host must
        // be a ViewCategoryActivity, or the cast throws.
        mIsVisible = getUserVisibleHint();
        // Registers the visible fragment with its host but does not record the access timestamp;
        // that is recorded only from setUserVisibleHint.
        if (mIsVisible) ((ViewCategoryActivity) getActivity()).setVisibleFragment(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //Persist state we need to re-create
        outState.putString(CAT_ID_KEY, mCategoryId);
        outState.putString(SUBCAT_ID_KEY, mSubcategoryId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mIsVisible = isVisibleToUser;
        // The activity check covers hints delivered before attach or after detach.
        if (mIsVisible && getActivity() != null) {
            //I AM CANDIDATE FOR VISIBILITY!
            ViewCategoryActivity activity = (ViewCategoryActivity) getActivity();
            activity.setVisibleFragment(this);
        }

        // Unconfigured fragments still register with the host above but skip recording the access.
        if (mIsConfigured && mIsVisible) {
            contentBecomesVisible();
        }
    }

    protected void contentBecomesVisible() {
        Timber.d("contentBecomesVisible " + mCategoryId + " : " + mSubcategoryId + " -> " + mIsVisible);
        // Throws with this message if reached while detached.
        final Context context = Preconditions.checkNotNull(getActivity(), TAG + "is visible without being connected to an Activity");
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        long timestamp = MobileLocalNews.getClock().timestamp();
        // Keyed by subcategory ID, so each time the page is shown it overwrites the previous time
        // for that subcategory.
        Persistence.setContentLastAccessed(prefs, getSubcategoryId(), timestamp);
    }

    protected ListeningExecutorService getApplicationExecutor() {
        final Activity activity = getActivity();
        // The executor is application-wide, but this refuses to hand it out while the fragment is
        // detached.
        if (null == activity) {
            throw new RuntimeException("Cannot access activity because we are not attached");
        }
        return MobileLocalNews.getExecutorService();
    }
}
