/*
 * Shows a title, a message and an OK button built from two string resource ids. The ids are kept
 * in the fragment's arguments rather than in fields, so the dialog can be rebuilt with the same
 * text when the fragment is recreated.
 */
package com.obdaro.android.mln.ugc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.StringRes;

import com.obdaro.android.mln.R;

/**
 * A message dialog (title, message, OK) of the story upload screen
 */
public class UGCMessageFragment extends DialogFragment {
    private static final String TAG = UGCMessageFragment.class.getSimpleName();
    private static final String ARG_TITLE = TAG + ".ARG_TITLE";
    private static final String ARG_MESSAGE = TAG + ".ARG_MESSAGE";

    /**
     * Use this factory instead of the constructor. onCreateDialog reads both ids from the
     * arguments and would fail if no arguments had been set.
     */
    public static UGCMessageFragment newInstance(@StringRes int titleRes, @StringRes int messageRes) {
        final UGCMessageFragment fragment = new UGCMessageFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleRes);
        args.putInt(ARG_MESSAGE, messageRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // The OK button has a null listener. An AlertDialog dismisses itself when a button is
        // pressed, so OK simply closes it.
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt(ARG_TITLE))
                .setMessage(args.getInt(ARG_MESSAGE))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
