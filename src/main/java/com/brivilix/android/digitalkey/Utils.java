package com.brivilix.android.digitalkey;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Modal dialogs of the app; call them on the main thread.
 */
public class Utils {

    /**
     * One OK button; {@code callback} (may be null) runs when it is pressed.
     */
    public static void alertDialog(Context context, String title, String message, final Callback callback) {
        // Not cancelable, so back or an outside tap cannot close the dialog without the callback.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> {
                    if (callback != null) {
                        // The callback gets the dialog. The dialog closes after the button press
                        // by itself.
                        callback.onCallback(dialog);
                    }
                }).show();
    }

    /**
     * Asks to go to a settings screen: {@code callback} runs on "Settings", "Cancel" only closes.
     */
    public static void locationAlertDialog(Context context, String title, String message, final Callback callback) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton("Settings", (dialog, which) -> callback.onCallback(dialog))
                .setNegativeButton("Cancel", null).show();
    }
}
