/*
 * Keeps one hotspot controller per application context. setSoftapEnabled finds WifiManager's
 * setWifiApEnabled by reflection, turns Wi-Fi off before enabling, and invokes it with either the
 * given configuration or an open network named Utils.getSoftAPName(). Between registerReceiver and
 * unregisterReceiver, hotspot state broadcasts reach the current listener as the integer state.
 */
package com.ixvatia.core.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.ixvatia.tools.Utils;

import java.lang.reflect.Method;

/**
 * Turns this device's Wi-Fi hotspot on and off (WifiManager's hidden setWifiApEnabled) and
 * reports its state changes to the listener.
 */
public class WifiHotspotManager {

    private static final String TAG = "WifiHotspotManager";

    private static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";

    private static final String EXTRA_WIFI_AP_STATE = "wifi_state";

    /**
     * Guarded by the synchronized getInstance.
     */
    private static WifiHotspotManager sInstance;

    public interface OnHotspotStateChangedListener {
        void onWifiApStateChanged(int state);
    }

    private final Context mContext;

    private final WifiManager mWifiManager;

    private OnHotspotStateChangedListener mListener;

    private boolean mRegistered;

    /**
     * The listener is read on each broadcast, so a listener set later still receives events, and a
     * null listener makes the broadcast a no-op.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mListener != null) {
                // A broadcast without the state extra is reported as -1.
                mListener.onWifiApStateChanged(intent.getIntExtra(EXTRA_WIFI_AP_STATE, -1));
            }
        }
    };

    private WifiHotspotManager(Context context) {
        // Holding the application context keeps the singleton from retaining an activity.
        mContext = context.getApplicationContext();
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized WifiHotspotManager getInstance(Context context) {
        // One per application (a test run starts several).
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new WifiHotspotManager(context);
        }
        return sInstance;
    }

    public void setHotspotStateChangedListener(OnHotspotStateChangedListener listener) {
        mListener = listener;
    }

    /**
     * With a null config the hotspot is an open network named Utils.getSoftAPName(). Wi-Fi is
     * turned off first, as the hotspot needs. Where the platform has no setWifiApEnabled
     * nothing changes and false is returned.
     */
    public boolean setSoftapEnabled(boolean enabled, WifiConfiguration config) {
        Method method;
        try {
            // The method is looked up on each call; when it is missing, false is returned before
            // any state changes.
            method = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class,
                    boolean.class);
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "no setWifiApEnabled on this platform");
            return false;
        }
        if (config == null) {
            config = new WifiConfiguration();
            config.SSID = Utils.getSoftAPName();
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        if (enabled) {
            // Wi-Fi is turned off only when enabling; disabling the hotspot leaves Wi-Fi as it is.
            mWifiManager.setWifiEnabled(false);
        }
        try {
            // The boolean that setWifiApEnabled returns is passed through; any invocation failure
            // is logged and reported as false.
            return (Boolean) method.invoke(mWifiManager, config, enabled);
        } catch (Exception e) {
            Log.w(TAG, "setWifiApEnabled", e);
            return false;
        }
    }

    public void registerReceiver() {
        // The flag makes repeated register and unregister calls harmless, because the receiver is
        // registered at most once.
        if (!mRegistered) {
            mContext.registerReceiver(mReceiver, new IntentFilter(WIFI_AP_STATE_CHANGED_ACTION));
            mRegistered = true;
        }
    }

    public void unregisterReceiver() {
        if (mRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mRegistered = false;
        }
    }
}
