package com.ixvatia.module;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Message;

import com.ixvatia.server.FileTransferServer;
import com.ixvatia.tools.Utils;

import de.greenrobot.event.EventBus;

/**
 * Sounds of the send screen, between onStart and onStop: a short beep when a receiver joins
 * (Message what 11) and when all its files are sent, only while the sound setting is on.
 */
public class AudioModule {

    private static AudioModule sInstance;

    private final Context mContext;

    private ToneGenerator mToneGenerator;

    private AudioModule(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized AudioModule getInstance(Context context) {
        // One per application (a test run starts several).
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new AudioModule(context);
        }
        return sInstance;
    }

    public void onStart() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public synchronized void onStop() {
        EventBus.getDefault().unregister(this);
        if (mToneGenerator != null) {
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }

    /**
     * Called by EventBus by method name.
     */
    public void onEvent(Message msg) {
        if ((msg.what == 11 || msg.what == FileTransferServer.MSG_FILES_SENT)
                && Utils.getSoundOn(mContext)) {
            play();
        }
    }

    private synchronized void play() {
        if (mToneGenerator == null) {
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
        }
        mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }
}
