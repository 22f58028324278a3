package com.ixvatia.wifiadmin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the platform's Wi-Fi broadcasts to every EventHandler in ehList.
 */
public class WTBroadcast extends BroadcastReceiver {

    public static final List<EventHandler> ehList = new ArrayList<EventHandler>();

    public interface EventHandler {
        /** Connected to a network. */
        void handleConnectChange();

        void scanResultsAvailable();

        /** Wi-Fi was turned on or off. */
        void wifiStatusNotification();

        void handleWIFIDisconnect();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        for (EventHandler handler : new ArrayList<EventHandler>(ehList)) {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                handler.scanResultsAvailable();
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                handler.wifiStatusNotification();
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action) && info != null) {
                if (info.isConnected()) {
                    handler.handleConnectChange();
                } else if (info.getState() == NetworkInfo.State.DISCONNECTED) {
                    handler.handleWIFIDisconnect();
                }
            }
        }
    }
}
