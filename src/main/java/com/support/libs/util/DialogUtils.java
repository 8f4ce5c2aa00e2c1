package com.support.libs.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtils {
    /**
     * Shows a message dialog. A button is added only when its text is given; the listener gets
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    public static Dialog showDialog(Context context, String message, String positive, String negative,
                                    DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message);
        if (positive != null) {
            builder.setPositiveButton(positive, listener);
        }
        if (negative != null) {
            builder.setNegativeButton(negative, listener);
        }
        // Returned so the caller can dismiss it.
        AlertDialog dialog = builder.create();
        // Shown at once, so context must be able to host a dialog window.
        dialog.show();
        return dialog;
    }

    /**
     * A progress dialog with the given message; the caller shows and dismisses it.
     */
    public static Dialog showProgressDialog(int msgRes, Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        // msgRes must be a string resource id.
        dialog.setMessage(context.getString(msgRes));
        return dialog;
    }
}
