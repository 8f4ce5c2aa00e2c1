package com.lorvebex.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A non-cancelable question with one or two buttons; the listener gets BUTTON_POSITIVE or
 * BUTTON_NEGATIVE and dismisses the dialog itself.
 */
public class ConfirmDialog {

    public static AlertDialog show(Context context, String message, String positive, String negative,
            DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message)
                .setCancelable(false).setPositiveButton(positive, listener);
        // A null negative label gives a single-button dialog.
        if (negative != null) {
            builder.setNegativeButton(negative, listener);
        }
        return builder.show();
    }
}
