package com.ixvatia.tools;

import android.media.MediaScannerConnection;

import com.ixvatia.IxvaTiaApplication;

/**
 * Tells the media store about new files.
 */
public enum MediaScanner {
    INSTANCE;

    public void scannFile(String path) {
        MediaScannerConnection.scanFile(IxvaTiaApplication.getInstance(), new String[]{path}, null, null);
    }
}
