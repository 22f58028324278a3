package com.ixvatia.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ixvatia.IxvaTiaApplication;

/**
 * Opens an app's page in a market app.
 */
public class GooglePlayUtil {

    private static final String GOOGLE_PLAY = "com.android.vending";
    /** The app the receive screens and the history menu recommend. */
    private static final String RECOMMEND_PKG = "com.magic.launcher";

    public static boolean googlePlayIsInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void startGooglePlay(Context context, String pkg) {
        Intent intent = marketIntent("market://details?id=" + pkg);
        intent.setPackage(GOOGLE_PLAY);
        context.startActivity(intent);
    }

    /** Any market app may answer. */
    public static void startMarkets(Context context, String pkg) {
        context.startActivity(marketIntent("market://details?id=" + pkg));
    }

    /** Opens the recommended app's page; from names the place it was asked from. */
    public static void showMobogenie(String from) {
        Context context = IxvaTiaApplication.getInstance();
        Intent intent = marketIntent("market://details?id=" + RECOMMEND_PKG + "&referrer=utm_source%3D" + from);
        if (googlePlayIsInstalled(context)) {
            intent.setPackage(GOOGLE_PLAY);
        }
        context.startActivity(intent);
    }

    private static Intent marketIntent(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
