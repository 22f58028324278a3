/*
 * Keeps a repeating Wi-Fi scan going on the main thread and turns system broadcasts into listener
 * callbacks. mScanRunnable asks for a scan every six seconds. When scan results are announced, the
 * receiver wraps each ScanResult in an AccessPoint and hands the list to the scan listener. A
 * network state change becomes a connected or not-connected callback. registerReceiver must run
 * for results to reach the listeners, and unregisterReceiver also stops the scan loop. The other
 * methods pass through to the inherited mWifiManager, apart from a one-slot memory of the current
 * network id that restoreDataPreference re-enables once.
 */
package com.ixvatia.core.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for networks while running and reports scan results and the connection state to its
 * listeners (registerReceiver / unregisterReceiver).
 */
public class WifiScanner extends IxvaTiaWifiManager {

    /**
     * Milliseconds between scan requests, so one scan about every six seconds while started.
     */
    private static final long SCAN_INTERVAL = 6000;

    /**
     * Both callbacks arrive on the main thread: the error from the main-looper handler, the
     * results from the receiver's onReceive.
     */
    public interface OnScanResultListener {
        void onScanErrorOccurs();

        void onScanResultUpdateChanged(List<AccessPoint> accessPoints);
    }

    private OnNetworkStateChangedListener mNetworkListener;

    private OnScanResultListener mScanListener;

    /**
     * -1 means nothing is saved; a device on no network also reports -1, so restore then does
     * nothing.
     */
    private int mSavedNetworkId = -1;

    /**
     * Bound to the main looper, so the scan loop runs on the UI thread whichever thread calls
     * start().
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mScanRunnable = new Runnable() {
        @Override
        public void run() {
            // A refused scan request is reported, but the repost below still runs, so one failure
            // does not end later tries.
            if (!mWifiManager.startScan() && mScanListener != null) {
                mScanListener.onScanErrorOccurs();
            }
            // Reposts itself; only removeCallbacks in start or pause ends the cycle.
            mHandler.postDelayed(this, SCAN_INTERVAL);
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                // Without a scan listener the results are not read at all.
                if (mScanListener != null) {
                    List<AccessPoint> accessPoints = new ArrayList<AccessPoint>();
                    List<ScanResult> results = getScanResults();
                    // Null results still deliver an empty list, so the listener can clear what it
                    // shows.
                    if (results != null) {
                        for (ScanResult result : results) {
                            accessPoints.add(new AccessPoint(result));
                        }
                    }
                    mScanListener.onScanResultUpdateChanged(accessPoints);
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // A missing network extra or no listener means the broadcast is ignored.
                if (mNetworkListener != null && info != null) {
                    mNetworkListener.onNetworkStateChanged(info.isConnected());
                }
            }
        }
    };

    public WifiScanner(Context context) {
        super(context);
    }

    public void setOnNetworkStateChangedListener(OnNetworkStateChangedListener listener) {
        mNetworkListener = listener;
    }

    public void setOnScanResultListener(OnScanResultListener listener) {
        mScanListener = listener;
    }

    public void registerReceiver() {
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Until this runs, the scan loop still fires but no results or state changes reach the
        // listeners.
        mContext.registerReceiver(mReceiver, filter);
    }

    public void unregisterReceiver() {
        // Stops the loop first so no scans keep running once nobody hears the results; the catch
        // makes a call without a prior register harmless.
        pause();
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    /** Scans now and every SCAN_INTERVAL until pause(). */
    public void start() {
        // Removing first keeps a single loop pending, so calling start twice does not double the
        // scan rate.
        mHandler.removeCallbacks(mScanRunnable);
        mHandler.post(mScanRunnable);
    }

    public void pause() {
        mHandler.removeCallbacks(mScanRunnable);
    }

    public void resume() {
        start();
    }

    /** Remembers the network this device is on, for restoreDataPreference. */
    public void saveDataPreference() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        // Null connection info counts as nothing to restore.
        mSavedNetworkId = info == null ? -1 : info.getNetworkId();
    }

    /** Goes back to the network saveDataPreference remembered, if any. */
    public void restoreDataPreference() {
        if (mSavedNetworkId != -1) {
            mWifiManager.enableNetwork(mSavedNetworkId, true);
            // Cleared after one use, so a second restore does nothing until saveDataPreference
            // runs again.
            mSavedNetworkId = -1;
        }
    }

    /** The new network's id, or -1. */
    public int addNetwork(WifiConfiguration configuration) {
        return mWifiManager.addNetwork(configuration);
    }

    public void disconnect() {
        mWifiManager.disconnect();
    }

    public void enableNetwork(int networkId, boolean disableOthers) {
        mWifiManager.enableNetwork(networkId, disableOthers);
    }

    public void reconnect() {
        mWifiManager.reconnect();
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    public void setWifiEnabled(boolean enabled) {
        mWifiManager.setWifiEnabled(enabled);
    }

    public List<ScanResult> getScanResults() {
        return mWifiManager.getScanResults();
    }

    /** Never null: all zeros before DHCP has answered. */
    public DhcpInfo getDhcpInfo() {
        DhcpInfo info = mWifiManager.getDhcpInfo();
        // Callers can read the fields without a null check.
        return info != null ? info : new DhcpInfo();
    }

    public WifiInfo getConnectionInfo() {
        return mWifiManager.getConnectionInfo();
    }
}
