package com.ixvatia.core.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

/**
 * Wraps the platform WifiManager and builds the configuration used to join a sender's hotspot.
 */
public class IxvaTiaWifiManager {

    /** WifiManager's (hidden) WIFI_AP_STATE_ENABLED. */
    public static final int WIFI_AP_STATE_ENABLED = 13;

    public interface OnNetworkStateChangedListener {
        void onNetworkStateChanged(boolean connected);
    }

    protected final Context mContext;

    protected final WifiManager mWifiManager;

    public IxvaTiaWifiManager(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * An open network named ssid.
     */
    public static WifiConfiguration generateWifiSoftAPConfig2(String ssid) {
        return generateWifiSoftAPConfig2(ssid, 1, null, "");
    }

    /**
     * Type 1 (or an empty password) is an open network, any other a WPA one. The SSID gets the
     * quotes WifiConfiguration wants unless it has them, so the saved network reads back under
     * the name given.
     */
    public static WifiConfiguration generateWifiSoftAPConfig2(String ssid, int type,
            Context context, String password) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid.startsWith("\"") ? ssid : "\"" + ssid + "\"";
        if (type == 1 || TextUtils.isEmpty(password)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        return config;
    }
}
