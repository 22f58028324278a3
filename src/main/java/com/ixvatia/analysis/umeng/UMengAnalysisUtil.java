package com.ixvatia.analysis.umeng;

import com.ixvatia.IxvaTiaApplication;
import com.umeng.analytics.MobclickAgent;

/**
 * Reports analytics events with the application context, for callers that have no Context at hand.
 */
public class UMengAnalysisUtil {
    private static final UMengAnalysisUtil sInstance = new UMengAnalysisUtil();

    public static UMengAnalysisUtil getInstance() {
        return sInstance;
    }

    /**
     * Records one user action under the given event id.
     */
    public void onAction(String action) {
        MobclickAgent.onEvent(IxvaTiaApplication.getInstance(), action);
    }

    /**
     * Records that the app came back to the foreground.
     */
    public void onResume() {
        MobclickAgent.onResume(IxvaTiaApplication.getInstance());
    }
}
