package com.ixvatia.server;

import com.ixvatia.obj.FileInfo;

import java.util.List;

/**
 * What the receiver's control connection reports to its screen.
 */
public class ClientConnection {

    public interface IClientConnectionListener {
        /** The sender's file list arrived; its entries' fileProgressLength grow as they download. */
        void onReceiveFiles(List<FileInfo> fileInfo);

        /** The connection to the sender closed, or could not be made. */
        void onClose();

        /** Connected to the sender, and this user's info sent. */
        void onServerReady();
    }
}
