/*
 * Drives the settings-area screens under Robolectric and checks what each one stores or starts. It
 * covers the auto-transfer switch kept through Utils, the user name saved from the user info
 * screen, the feedback form's checks and its post, and the Bluetooth invite that shares the app's
 * own package file. Each test clicks views and follows the next started Intent into the following
 * screen. Each then reads the outcome back from Utils, the latest Toast or the activity's shadow.
 */
package com.ixvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvatia.tools.Constant;
import com.ixvatia.tools.Utils;
import com.ixvatia.transfer.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Settings, user info, about and feedback, invite by Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Robolectric's application for the running test; string resources and the Utils preferences
     * are read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void autoTransferToggleIsStoredAndSurvivesRecreate() {
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
        // On a fresh application the stored auto-transfer flag reads as on, so the first click
        // must switch it off.
        assertTrue(Utils.getTransferIsAuto(app));
        c.get().findViewById(R.id.transfer_button).performClick();
        assertFalse(Utils.getTransferIsAuto(app));
        assertEquals(app.getString(R.string.auto_transfer_close), ShadowToast.getTextOfLatestToast());

        // recreate() runs a full destroy and create on the same controller, and get() then returns
        // the new activity.
        c.recreate();
        // The recreated fragment starts from the stored "off", so a click turns it on.
        c.get().findViewById(R.id.transfer_button).performClick();
        assertEquals(app.getString(R.string.auto_transfer_open), ShadowToast.getTextOfLatestToast());
        assertTrue(Utils.getTransferIsAuto(app));
    }

    @Test
    public void savedNameIsStoredAndShownInSettings() {
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
        // The first settings row starts the user info screen; building that screen from the very
        // Intent that was started keeps any extras it carries.
        c.get().findViewById(R.id.setting_site_ll1).performClick();
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        UserInfoActivity ui = Robolectric.buildActivity(UserInfoActivity.class, next).setup().get();
        EditText name = (EditText) ui.findViewById(R.id.editName);
        name.setText("");
        // An empty name leaves the save button disabled, so a blank name is not offered for
        // saving.
        assertFalse(ui.findViewById(R.id.titleRightBtn).isEnabled());
        name.setText("Alice");
        ui.findViewById(R.id.titleRightBtn).performClick();
        assertTrue(ui.isFinishing());

        assertEquals("Alice", Utils.getUserInfo(app).userName);
        // The typed name also becomes the suffix, after an underscore, of the hotspot name that
        // Utils derives.
        assertTrue(Utils.getSoftAPName().endsWith("_Alice"));
        // A pause and resume is enough for the settings title to show the new name, so the screen
        // rereads the stored value on resume.
        c.pause().resume();
        assertEquals("Alice", ((TextView) c.get().findViewById(R.id.setting_site_title)).getText().toString());
    }

    @Test
    public void feedbackChecksFieldsAndPostsThem() throws Exception {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        String version = ((TextView) about.findViewById(R.id.about_version)).getText().toString();
        assertTrue(version.contains(app.getString(R.string.ixvatia_buildnummer)));
        about.findViewById(R.id.about_feedback_ll).performClick();
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(FeedBackActivity.class.getName(), next.getComponent().getClassName());

        // The feedback stand-in answers code 100 only when mail and Feedback_content arrive.
        StandInServer.start();
        FeedBackActivity fb = Robolectric.buildActivity(FeedBackActivity.class, next).setup().get();
        fb.findViewById(R.id.titleRightBtn).performClick();
        assertEquals(app.getString(R.string.ixvatia_content_not_null), ShadowToast.getTextOfLatestToast());
        ((EditText) fb.findViewById(R.id.suggest_content)).setText("It works");
        ((EditText) fb.findViewById(R.id.email)).setText("not-an-email");
        fb.findViewById(R.id.titleRightBtn).performClick();
        assertEquals(app.getString(R.string.ixvatia_email_format_is_incorrect), ShadowToast.getTextOfLatestToast());
        // A malformed address only raises a toast; the screen stays open for correction.
        assertFalse(fb.isFinishing());

        fb.findViewById(R.id.feed_back_type_text).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // clickOnItem(2) picks the third entry of the type list and the positive button confirms
        // it; idling the main looper runs any work the dialog posted before the field is read.
        shadowOf(dialog).clickOnItem(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String type = app.getResources().getStringArray(R.array.ixvatia_feedback_types)[2];
        assertEquals(type, ((EditText) fb.findViewById(R.id.feed_back_type_text)).getText().toString());

        ((EditText) fb.findViewById(R.id.email)).setText("me@example.com");
        fb.findViewById(R.id.titleRightBtn).performClick();
        String thanks = app.getString(R.string.ixvatia_thanks_for_feedback);
        // The post answers asynchronously, so the loop waits up to 100 times 50 ms, about five
        // seconds, idling the main looper each round so that a toast posted back can appear.
        for (int i = 0; i < 100 && !thanks.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(thanks, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inviteSendsOwnApkOverBluetooth() {
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        invite.findViewById(R.id.invite_bluetooth_ll).performClick();
        Intent next = shadowOf(invite).getNextStartedActivity();
        BluetoothShareActivity bt = Robolectric.buildActivity(BluetoothShareActivity.class, next).setup().get();
        assertEquals(app.getString(R.string.ixvatia_bluetooth_invitation),
                ((TextView) bt.findViewById(R.id.titleTextView)).getText().toString());

        bt.findViewById(R.id.bluetoothSend).performClick();
        Intent discover = shadowOf(bt).getNextStartedActivity();
        // The discoverable request must ask for 300 seconds; a missing extra would read as 0 and
        // fail.
        assertEquals(300, discover.getIntExtra("android.bluetooth.adapter.extra.DISCOVERABLE_DURATION", 0));
        // Result code 0 means discoverability was declined, and then no share Intent may follow.
        shadowOf(bt).receiveResult(discover, 0, null);
        assertNull(shadowOf(bt).getNextStartedActivity());

        // For a discoverable request the platform reports the granted duration as the result code,
        // so 300 stands for acceptance and the share Intent is started.
        shadowOf(bt).receiveResult(discover, 300, null);
        Intent share = shadowOf(bt).getNextStartedActivity();
        File apk = new File(Constant.APPFOLDER + "IxvaTia.apk");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(apk), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Equal lengths show that the installed package file at getPackageCodePath() was written
        // whole to the app folder before it was shared.
        assertEquals(new File(bt.getPackageCodePath()).length(), apk.length());
    }
}
