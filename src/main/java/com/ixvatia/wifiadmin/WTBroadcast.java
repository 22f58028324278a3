package com.ixvatia.wifiadmin;

/**
 * What the platform's Wi-Fi broadcasts tell the receive screens.
 */
public class WTBroadcast {

    public interface EventHandler {
        /** Connected to a network. */
        void handleConnectChange();

        void scanResultsAvailable();

        /** Wi-Fi was turned on or off. */
        void wifiStatusNotification();

        void handleWIFIDisconnect();
    }
}
