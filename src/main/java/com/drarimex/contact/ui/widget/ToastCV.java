/*
 * Shows a long toast, either from a given text or from a string resource looked up through the
 * same context.
 */
package com.drarimex.contact.ui.widget;

import android.content.Context;
import android.widget.Toast;

public class ToastCV {

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showMessage(Context context, int resId) {
        show(context, context.getString(resId));
    }
}
