package com.ixvatia.wifiadmin;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Small Wi-Fi helper for the receive screens.
 */
public class WifiAdmin {

    private static WifiAdmin sInstance;

    private final Context mContext;

    private final WifiManager mWifiManager;

    private WifiAdmin(Context context) {
        mContext = context.getApplicationContext();
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized WifiAdmin getInstance(Context context) {
        // One per application (a test run starts several).
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new WifiAdmin(context);
        }
        return sInstance;
    }

    /** Turns Wi-Fi on when it is off. */
    public void OpenWifi() {
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
    }
}
