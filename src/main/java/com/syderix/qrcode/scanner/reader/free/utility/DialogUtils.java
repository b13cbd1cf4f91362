/*
 * Builds and shows an AlertDialog themed with DialogTheme through the single public entry
 * showDialog, which passes every argument straight to the private builder. Nothing is shown when
 * the Activity is null.
 */
package com.syderix.qrcode.scanner.reader.free.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.syderix.qrcode.scanner.reader.free.R;

public class DialogUtils {

    private static void showAlertDialog(Activity context, String title, String msg, String lbl1, String lbl2, boolean cancelable,
                                        final ConfirmCallback callback) {
        if (context != null) {
            AlertDialog.Builder alert_box = new AlertDialog.Builder(context, R.style.DialogTheme);
            if (title != null) {
                alert_box.setTitle(title);
            }
            alert_box.setMessage(msg);
            alert_box.setCancelable(cancelable);
            // Both buttons are added only when a callback is given. Without one, the dialog
            // carries just the title and message, and the cancelable flag decides whether it can
            // be dismissed with back.
            if (callback != null) {
                alert_box.setPositiveButton(lbl1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the dialog before running the confirm action. The negative button
                        // only closes the dialog and never calls the callback.
                        dialog.cancel();
                        callback.onConfirm();
                    }
                });
            }
            if (callback != null) {
                alert_box.setNegativeButton(lbl2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }
            alert_box.create().show();
        }

    }

    public interface ConfirmCallback {
        void onConfirm();
    }

    public static void showDialog(Activity context, String title, String msg, String lbl1, String lbl2, boolean cancelable,
                                  final ConfirmCallback callback) {
        showAlertDialog(context, title, msg, lbl1, lbl2, cancelable, callback);
    }

}
