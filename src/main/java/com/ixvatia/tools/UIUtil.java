package com.ixvatia.tools;

import android.content.Context;
import android.widget.Toast;

public class UIUtil {

    public static void showMessage(Context context, int resId) {
        showMessage(context, resId, null);
    }

    /** Shows text when it is not null, else the string resource. */
    public static void showMessage(Context context, int resId, String text) {
        Toast.makeText(context, text != null ? text : context.getString(resId), Toast.LENGTH_SHORT).show();
    }
}
