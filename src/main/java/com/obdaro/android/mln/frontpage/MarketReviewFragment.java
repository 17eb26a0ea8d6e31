package com.obdaro.android.mln.frontpage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;

import timber.log.Timber;

/**
 * Asks a regular user (see UserPopups) to review the app in the store.
 */
public class MarketReviewFragment extends DialogFragment {
    public static final String TAG = MarketReviewFragment.class.getSimpleName();

    /**
     * The framework recreates dialog fragments through this empty public constructor after a
     * configuration change.
     */
    public MarketReviewFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.market_review_title)
                .setMessage(R.string.market_review_message)
                .setPositiveButton(R.string.market_review_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getActivity can be null once the fragment is detached, and openStorePage
                        // then does nothing.
                        openStorePage(getActivity());
                    }
                })
                .setNegativeButton(R.string.market_review_no_thanks, null)
                .create();
    }

    private static void openStorePage(Context context) {
        if (context == null) {
            return;
        }
        // The address is built from the running package name, so each build flavour opens its own
        // store page.
        final Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        try {
            context.startActivity(market);
        } catch (ActivityNotFoundException e) {
            Timber.d("No store app, opening the store web page");
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.APP_SHARE_LOCATION)));
        }
    }
}
