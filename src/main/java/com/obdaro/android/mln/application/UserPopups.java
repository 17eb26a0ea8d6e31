/*
 * Shows MarketReviewFragment as a dialog when the stored open count has reached 10 and no review
 * has been requested yet.
 */
package com.obdaro.android.mln.application;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.SharedPreferences;

import com.obdaro.android.mln.frontpage.MarketReviewFragment;

public class UserPopups {
    public static void launchUserPopups(Activity activity) {
        SharedPreferences preferences = MobileLocalNews.getSharedPreferences(activity);

        int count = Persistence.getAppOpenCount(preferences);
        boolean requested = Persistence.wasReviewRequested(preferences);
        if (count >= 10 && !requested) {
            // The flag is saved before the dialog is shown, so later calls skip it even if the
            // dialog is dismissed.
            Persistence.setReviewRequested(preferences, true);
            FragmentManager fm = activity.getFragmentManager();
            MarketReviewFragment dialog = new MarketReviewFragment();
            dialog.show(fm, "dialog");
        }
    }
}
