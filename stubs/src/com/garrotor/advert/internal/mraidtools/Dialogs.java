/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): a cancellable progress dialog.
 */
package com.garrotor.advert.internal.mraidtools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class Dialogs {

    public interface ProgressDialogListener {
        void onCancel();
    }

    private Dialogs() {
    }

    public static ProgressDialog createProgressDialog(Context context, final ProgressDialogListener listener,
                                                      String message, String cancelText) {
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                d.cancel();
            }
        });
        return dialog;
    }
}
