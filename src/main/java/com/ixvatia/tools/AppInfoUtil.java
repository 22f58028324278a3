/*
 * Reports whether a package is installed: the package manager's lookup succeeds, or it throws
 * NameNotFoundException when the package is absent.
 */
package com.ixvatia.tools;

import android.content.pm.PackageManager;

import com.ixvatia.IxvaTiaApplication;

public class AppInfoUtil {

    public static boolean isAppInstall(String pkg) {
        try {
            IxvaTiaApplication.getInstance().getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
