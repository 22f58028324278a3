/*
 * Checks the splash screen's timing. On creation it starts UploadIntentService; at the six-second
 * mark it opens WIFIMainActivity, finishes itself and raises the launch count stored in
 * ixvatia_prefs. A second splash destroyed early must leave that count alone.
 */
package com.ixvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ixvatia.service.UploadIntentService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void splashStartsServiceCountsAndOpensHomeAfterSixSeconds() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("ixvatia_prefs", Context.MODE_PRIVATE);
        assertEquals(UploadIntentService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // Idling five simulated seconds and then one more pins the delay to between five and six
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(WIFIMainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The default of 1 would show only if nothing were stored; reading 2 means the completed
        // launch wrote the count.
        assertEquals(2, prefs.getInt("ENTER_COUNT", 1));

        // Left before the six seconds: nothing more is counted or shown.
        Robolectric.buildActivity(StartActivity.class).setup().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(2, prefs.getInt("ENTER_COUNT", 1));
    }
}
