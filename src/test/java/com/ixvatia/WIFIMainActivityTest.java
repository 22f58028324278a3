/*
 * Checks where the home screen leads. Each button and menu item must start the expected activity,
 * and the web send entry must carry isWeb true. The rate entry must target the market package only
 * when it is installed, and back must be pressed twice to leave. The helpers perform a click or a
 * menu action and return the next started Intent.
 */
package com.ixvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.ixvatia.clone.CloneActivity;
import com.ixvatia.transfer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WIFIMainActivityTest {

    /**
     * JUnit creates a new instance for each test, so every test gets its own freshly set-up
     * activity.
     */
    private WIFIMainActivity activity = Robolectric.buildActivity(WIFIMainActivity.class).setup().get();

    private Intent click(int id) {
        activity.findViewById(id).performClick();
        // getNextStartedActivity also removes the Intent it returns from the shadow's queue of
        // started Intents.
        return shadowOf(activity).getNextStartedActivity();
    }

    private Intent menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertOpens(String className, Intent intent) {
        assertEquals(className, intent.getComponent().getClassName());
    }

    @Test
    public void homeEntriesOpenTheirScreens() {
        for (int id : new int[]{R.id.btnSend, R.id.btnSend_bbl}) {
            Intent send = click(id);
            assertOpens(WIFISendActivity.class.getName(), send);
            // A default of true makes a missing extra fail, so both send buttons must pass isWeb
            // false explicitly.
            assertFalse(send.getBooleanExtra("isWeb", true));
        }
        assertOpens(WIFIReceiveActivity.class.getName(), click(R.id.btnReceive));
        assertOpens(WIFIReceiveActivity.class.getName(), click(R.id.btnReceive_bbl));
        assertOpens(ReciveFromBrowserActivity.class.getName(), click(R.id.browser2phone_ll));
        Intent web = click(R.id.phone2browser_ll);
        assertOpens(WIFISendActivity.class.getName(), web);
        assertTrue(web.getBooleanExtra("isWeb", false));

        // CloneActivity.intentTo starts the clone screen; its class name is taken from that start,
        // and the clone row must open the same class.
        CloneActivity.intentTo(activity);
        String clone = shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
        assertOpens(clone, click(R.id.clone_ll));
    }

    @Test
    public void menuOpensHistoryInviteSettingsAndMarket() {
        assertOpens(HistoryActivity.class.getName(), menu(R.id.history));
        assertOpens("com.ixvatia.InviteActivity", menu(R.id.invite));
        assertOpens("com.ixvatia.SettingActivity", menu(R.id.setting));

        Intent market = menu(R.id.rateus);
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
        // Without the market package installed, the Intent names no package and leaves the choice
        // to the system.
        assertEquals(null, market.getPackage());
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        // Installing a package named com.android.vending in the shadow package manager makes the
        // next rate Intent target it.
        shadowOf(activity.getPackageManager()).installPackage(play);
        assertEquals("com.android.vending", menu(R.id.rateus).getPackage());
    }

    @Test
    public void firstBackShowsTipSecondFinishes() {
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.ixvatia_press_back_exit_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
