/*
 * Gives the pager one fragment per feed of a category, building each with
 * SubcategoryFragmentFactory. Each fragment is cached weakly by position, so one that is still
 * alive is handed back instead of rebuilt. The context is held weakly too; once it is collected,
 * getItem returns null for any page not cached. Before each pager update, startUpdate sets the
 * offscreen page limit to 0 when a neighbouring page is a web or traffic feed, and to 1 otherwise.
 */
package com.obdaro.android.mln.categoryviewer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class SubcategoryPagerAdapter extends FragmentStatePagerAdapter {

  private List<Subcategory> mSubcategories;
  private WeakReference<Context> wContext;
  private HashMap<Integer, WeakReference<Fragment>> existingFragments = new HashMap<Integer, WeakReference<Fragment>>();
  private String mCatId;

  public SubcategoryPagerAdapter(Context context, FragmentManager fm,
                                 String catId, List<Subcategory> subcategories) {
    super(fm);
    mSubcategories = subcategories;
    mCatId = catId;
    wContext = new WeakReference<Context>(context);
  }

  @Override
  public int getCount() {
    return mSubcategories.size();
  }

  @Override
  public Fragment getItem(int position) {
    Fragment fragment = null;
    // A collected fragment leaves a cleared reference, which counts as a miss and is rebuilt
    // below.
    final WeakReference<Fragment> wFragment = existingFragments.get(position);
    if (wFragment != null) {
      fragment = wFragment.get();
    }
    final Context context = wContext.get();
    if (fragment == null && context != null) {
      Subcategory subcat = mSubcategories.get(position);
      fragment = SubcategoryFragmentFactory.createSubcategoryView(context, mCatId, subcat);
      existingFragments.put(position, new WeakReference<Fragment>(fragment));
    }
    return fragment;
  }

  public Subcategory getSubcategory(int position) {
    return mSubcategories.get(position);
  }

  public SubcategoryType getSubcategoryType(int position) {
    Subcategory subcat = mSubcategories.get(position);
    return subcat.getSubcategoryType();
  }

  @Override
  public CharSequence getPageTitle(int position) {
    Subcategory mCategory = getSubcategory(position);
    return mCategory.getName();
  }

  @Override
  public void startUpdate(ViewGroup container) {
    // The cast means this adapter must only be used with SubcategoryViewPager; any other container
    // throws ClassCastException.
    final SubcategoryViewPager pager = (SubcategoryViewPager) container;
    int subcat_index = pager.getCurrentItem();
    // Neighbour indexes are clamped to the list. At item 0 of 3, next is 1 and prev is 0, which
    // equals the current index, so only next is checked. An empty list gives next as -1, which the
    // >= 0 check skips.
    int subcat_next_index = Math.min(subcat_index + 1, mSubcategories.size() - 1);
    int subcat_prev_index = Math.max(subcat_index - 1, 0);
    int preloadValue = 1;
    if (subcat_next_index != subcat_index && subcat_next_index >= 0) {
      SubcategoryType subcat_type = getSubcategoryType(subcat_next_index);
      if (subcat_type.equals(SubcategoryType.WEB_VIEW) || subcat_type.equals(SubcategoryType.TRAFFIC)) {
        preloadValue = 0;
      }
    }
    if (subcat_prev_index != subcat_index) {
      SubcategoryType subcat_type = getSubcategoryType(subcat_prev_index);
      if (subcat_type.equals(SubcategoryType.WEB_VIEW) || subcat_type.equals(SubcategoryType.TRAFFIC)) {
        preloadValue = 0;
      }
    }
    pager.setOffscreenPageLimit(preloadValue);
  }
}
