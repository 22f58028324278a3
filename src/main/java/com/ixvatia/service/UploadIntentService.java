package com.ixvatia.service;

import android.app.IntentService;
import android.content.Intent;

import com.umeng.analytics.MobclickAgent;

/**
 * Started by the splash screen on each launch; records the launch off the main thread.
 */
public class UploadIntentService extends IntentService {

    public UploadIntentService() {
        super("UploadIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MobclickAgent.onEvent(this, "APP_LAUNCH");
    }
}
