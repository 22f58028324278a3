package com.ixvatia.core.wifi;

import android.net.wifi.ScanResult;

/**
 * One network seen by a Wi-Fi scan.
 */
public class AccessPoint {
    public final String ssid;
    public final String bssid;
    public final int level;

    public AccessPoint(ScanResult result) {
        ssid = result.SSID;
        bssid = result.BSSID;
        level = result.level;
    }
}
