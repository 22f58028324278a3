package com.ixvatia.module;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Keeps a media scanner connection while a screen has it bound, so files it opens are known to
 * the media store. One instance per application.
 */
public class MediaModule implements MediaScannerConnection.MediaScannerConnectionClient {
    private static MediaModule sInstance;

    private final Context mContext;
    private final MediaScannerConnection mConnection;

    private MediaModule(Context context) {
        mContext = context;
        mConnection = new MediaScannerConnection(context, this);
    }

    public static synchronized MediaModule getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new MediaModule(app);
        }
        return sInstance;
    }

    public void bindService() {
        if (!mConnection.isConnected()) {
            mConnection.connect();
        }
    }

    public void unbindService() {
        mConnection.disconnect();
    }

    /**
     * Asks the media store to scan the file; does nothing while not bound.
     */
    public void scanFile(String path) {
        if (mConnection.isConnected()) {
            mConnection.scanFile(path, null);
        }
    }

    @Override
    public void onMediaScannerConnected() {
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
    }
}
