/*
 * Exercises the send and receive screens against real loopback sockets and Robolectric's Wi-Fi
 * shadow. One test joins a send screen as a client on port 12301 and checks that, with
 * auto-transfer off, the file head waits for a tap on the joined seat. Another feeds scan results
 * to the receive screen and checks which hotspot it configures. The last hands a finished
 * transfer's extras to the complete screen. ShareList is static and shared, so the send test
 * clears it in its finally block.
 */
package com.ixvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixvatia.obj.FileInfo;
import com.ixvatia.obj.MsgUserInfo;
import com.ixvatia.server.ShareList;
import com.ixvatia.tools.Constant;
import com.ixvatia.tools.Utils;
import com.ixvatia.transfer.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Rules of the send and receive screens. */
@RunWith(RobolectricTestRunner.class)
public class TransferScreensTest {

    /**
     * Application of the running test, used for resources, Utils preferences and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void autoTransferOffWaitsForSeatTapAndMoreTogglesTitle() throws Exception {
        // With auto-transfer off, the sender must not push files to a newly joined receiver on its
        // own.
        Utils.setTransferIsAuto(app, false);
        Utils.setInviteScreenFlag(app, true);
        File file = new File(app.getCacheDir(), "a.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("abc".getBytes("UTF-8"));
        out.close();
        FileInfo info = new FileInfo();
        info.fileName = file.getName();
        info.filePath = file.getPath();
        // fileSize is set by hand to match the three bytes written above.
        info.fileSize = 3;
        ShareList.addFile(info);
        // After setup() the send screen is listening on port 12301 on localhost, which the socket
        // below connects to.
        ActivityController<WIFISendProgressActivity> c =
                Robolectric.buildActivity(WIFISendProgressActivity.class).setup();
        WIFISendProgressActivity activity = c.get();
        c.pause(); // the invite screen is open while Bob joins
        try (Socket socket = new Socket("127.0.0.1", 12301)) {
            MsgUserInfo user = new MsgUserInfo();
            user.userName = "Bob";
            user.headImage = "head1";
            // A join is one line of JSON holding the user info, ended by a newline.
            socket.getOutputStream().write((JSON.toJSONString(user) + "\n").getBytes("UTF-8"));
            LinearLayout seats = (LinearLayout) activity.findViewById(R.id.send_seats_ll);
            // Polls up to 50 times 100 ms, about five seconds, idling the main looper so the seat
            // added for the new user reaches the layout while the screen is paused.
            for (int i = 0; i < 50 && seats.getChildCount() == 0; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(1, seats.getChildCount());
            c.resume();
            View seat = seats.getChildAt(0);
            assertEquals("Bob", ((TextView) seat.findViewById(R.id.user_name_tv)).getText().toString());
            // After a short wait, everything the server has sent so far is read without blocking;
            // it may hold heartbeats but must hold no file head.
            Thread.sleep(300);
            byte[] early = new byte[socket.getInputStream().available()];
            socket.getInputStream().read(early);
            assertFalse(new String(early, "UTF-8").contains("fileInfo"));

            seat.performClick();
            // The timeout turns a missing head into a failure after five seconds instead of a
            // hang.
            socket.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line;
            do { // "==" is the idle heartbeat
                line = in.readLine();
            } while ("==".equals(line));
            JSONObject head = JSON.parseObject(line);
            // The head carries type 2 and lists the shared file in its fileInfo array.
            assertEquals(2, (int) head.getInteger("type"));
            assertEquals("a.txt", head.getJSONArray("fileInfo").getJSONObject(0).getString("fileName"));

            // The toolbar's More opens the overflow view; back returns to the seats.
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            activity.findViewById(R.id.rightTextView).performClick();
            assertEquals(app.getString(R.string.more_text), toolbar.getTitle().toString());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.moreViewsl).getVisibility());
            activity.onBackPressed();
            assertEquals(app.getString(R.string.ixvatia_Send), toolbar.getTitle().toString());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.sendViewLayout).getVisibility());
            // Back again asks first; Cancel keeps the files.
            activity.onBackPressed();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertEquals(1, ShareList.getShareCount());
        } finally {
            // Teardown runs even after a failed assertion, and clearing the static list keeps this
            // file out of later tests.
            c.pause().stop().destroy();
            ShareList.clearFiles();
        }
    }

    @Test
    public void twoSendersShowTheListAndATapJoinsTheChosenOne() {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // SSIDs take the form prefix_head_name, and each list row shows the last part as the
        // sender's name.
        shadowOf(wm).setScanResults(Arrays.asList(scan("IxvaTia_head1_Ann", "02:00:00:00:00:01"),
                scan("IxvaTia_head2_Ben", "02:00:00:00:00:02")));
        ActivityController<WIFIReceiveActivity> c =
                Robolectric.buildActivity(WIFIReceiveActivity.class).setup();
        try {
            // Four simulated seconds let the screen handle the scan results and fill its sender
            // list.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            ListView list = (ListView) c.get().findViewById(R.id.share_user_lv);
            assertEquals(View.VISIBLE, list.getVisibility());
            assertEquals(2, list.getAdapter().getCount());
            View row = list.getAdapter().getView(1, null, list);
            assertEquals("Ben", ((TextView) row.findViewById(R.id.user_name_tv)).getText().toString());

            // Tapping a row hides the list, shows the receive view and enables a network
            // configuration for that sender.
            list.performItemClick(row, 1, 1);
            assertEquals(View.GONE, list.getVisibility());
            assertEquals(View.VISIBLE, c.get().findViewById(R.id.receiveViewLayout).getVisibility());
            // getLastEnabledNetwork().first is the network id passed to enableNetwork; the loop
            // maps it back to its configuration.
            int netId = shadowOf(wm).getLastEnabledNetwork().first;
            String joined = null;
            for (WifiConfiguration config : wm.getConfiguredNetworks()) {
                if (config.networkId == netId) {
                    joined = config.SSID;
                }
            }
            // Configured SSIDs are kept in double quotes, following the platform's
            // WifiConfiguration convention.
            assertEquals("\"IxvaTia_head2_Ben\"", joined);
        } finally {
            c.pause().stop().destroy();
        }

        // A lone sender whose network the platform refuses to add: no join, and no crash.
        shadowOf(wm).setAddNetworkFailure();
        shadowOf(wm).setScanResults(Arrays.asList(scan("IxvaTia_head3_Cy", "02:00:00:00:00:03")));
        c = Robolectric.buildActivity(WIFIReceiveActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.receiveViewLayout).getVisibility());
        c.pause().stop().destroy();
    }

    @Test
    public void completeScreenShowsTheExtrasAndATapOpensTheFile() {
        FileInfo file = new FileInfo();
        file.fileName = "a.txt";
        file.fileSize = 3;
        file.fileProgressLength = 3;
        FileInfo dir = new FileInfo();
        dir.fileName = "pics";
        dir.relativePath = "pics";
        dir.IsDir = true;
        // Every figure is passed as a string extra, and the files go in as an ArrayList of
        // FileInfo.
        Intent intent = new Intent(app, ReceiCompleteActivity.class).putExtra("send_file", "2")
                .putExtra("send_size", "1.50").putExtra("send_unit", "KB").putExtra("send_time", "0.42 ")
                .putExtra("files", new ArrayList<FileInfo>(Arrays.asList(file, dir)));
        ReceiCompleteActivity activity = Robolectric.buildActivity(ReceiCompleteActivity.class, intent)
                .setup().get();
        assertTrue(text(activity, R.id.complete_count_tv).contains("2"));
        assertTrue(text(activity, R.id.complete_size_tv).contains("1.50 KB"));
        assertTrue(text(activity, R.id.complete_time_tv).contains("0.42"));

        ListView list = (ListView) activity.findViewById(R.id.complete_files_lv);
        assertEquals(2, list.getAdapter().getCount());
        // Tapping the file row starts a view Intent for the path made from BASE_PATH and the
        // file's name.
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(new File(Constant.BASE_PATH + "a.txt").getPath(), open.getData().getPath());
        // The folder row likewise starts an Intent whose path is BASE_PATH followed by pics.
        list.performItemClick(null, 1, 1);
        assertEquals(new File(Constant.BASE_PATH + "pics").getPath(),
                shadowOf(activity).getNextStartedActivity().getData().getPath());
    }

    /**
     * Builds a bare ScanResult with only SSID and BSSID set, which is all the receive screen is
     * given here.
     */
    private static ScanResult scan(String ssid, String bssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        return result;
    }

    private static String text(ReceiCompleteActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
