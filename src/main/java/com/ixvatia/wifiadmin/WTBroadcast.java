package com.ixvatia.wifiadmin;

import android.content.BroadcastReceiver;

/**
 * Receiver of the platform's Wi-Fi broadcasts, and what it tells the receive screens.
 */
public abstract class WTBroadcast extends BroadcastReceiver {

    public interface EventHandler {
        /** Connected to a network. */
        void handleConnectChange();

        void scanResultsAvailable();

        /** Wi-Fi was turned on or off. */
        void wifiStatusNotification();

        void handleWIFIDisconnect();
    }
}
