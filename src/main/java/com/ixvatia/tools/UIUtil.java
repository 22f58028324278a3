package com.ixvatia.tools;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.ixvatia.transfer.R;

public class UIUtil {

    public static void showMessage(Context context, int resId) {
        showMessage(context, resId, null);
    }

    /** Shows text when it is not null, else the string resource. */
    public static void showMessage(Context context, int resId, String text) {
        Toast.makeText(context, text != null ? text : context.getString(resId), Toast.LENGTH_SHORT).show();
    }

    /** The screen's toolbar (R.id.toolbar) with the title in the app's colours; back finishes the screen. */
    public static Toolbar initToolbar(final Activity activity, String title) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(activity.getResources().getColor(R.color.white));
        toolbar.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
        toolbar.setNavigationIcon(R.drawable.backbtn);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
        return toolbar;
    }
}
