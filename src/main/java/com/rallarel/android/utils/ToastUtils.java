/*
 * Toasts are built on the application instance, so they need no activity. The dialogs all go
 * through one private builder that sets the title, the message and a positive button running the
 * caller's Runnable.
 */
package com.rallarel.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.rallarel.android.SPApplication;

/**
 * Short toasts on the application context, and the two-button alert dialogs.
 */
public class ToastUtils {

    public static void show(String msg) {
        Toast.makeText(SPApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void show(int resId) {
        // Resolves the string with the application's resources before showing it.
        show(SPApplication.getInstance().getString(resId));
    }

    /**
     * Same as show; both names lead to the same toast.
     */
    public static void showToast(String msg) {
        show(msg);
    }

    public static void showToast(int resId) {
        show(resId);
    }

    /**
     * A dialog the user has to answer (e.g. the splash's retry): it cannot be cancelled, and a
     * null negative text gives it a single button.
     */
    public static void showDialog(Context context, String title, String msg, String positive,
                                  String negative, Runnable onPositive) {
        // Not cancellable: Back and taps outside do nothing, so only a button closes it.
        AlertDialog.Builder builder = builder(context, title, msg, positive, onPositive).setCancelable(false);
        if (negative != null) {
            // A null listener makes the button only dismiss the dialog.
            builder.setNegativeButton(negative, null);
        }
        builder.show();
    }

    /**
     * Runs onOk only when the user confirms; cancel just closes the dialog.
     */
    public static void showConfirmDialog(Context context, String title, String msg, String ok,
                                         String cancel, Runnable onOk) {
        builder(context, title, msg, ok, onOk).setNegativeButton(cancel, null).show();
    }

    private static AlertDialog.Builder builder(Context context, String title, String msg,
                                               String positive, final Runnable onPositive) {
        // The builder is returned unshown, so callers can add a negative button before showing it.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // onPositive is run without a null check, so callers must pass a non-null
                        // Runnable.
                        onPositive.run();
                    }
                });
    }
}
