package com.ixvatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixvatia.db.ShareFileHistroyObj;
import com.ixvatia.tools.Constant;
import com.ixvatia.transfer.R;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ReciveFromBrowserActivityTest {
    private final OkHttpClient client = new OkHttpClient();
    private ActivityController<ReciveFromBrowserActivity> controller;

    @Before
    public void startOnWifi() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The active network is reported as a connected Wi-Fi network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // setup takes the activity through create, start and resume, so its server is already
        // running when each test begins.
        controller = Robolectric.buildActivity(ReciveFromBrowserActivity.class).setup();
    }

    @After
    public void destroy() throws Exception {
        // browserUploadsTwoFiles destroys the activity itself, so it is only destroyed here when
        // still alive.
        if (!controller.get().isDestroyed()) {
            controller.destroy();
        }
        // The activity stops its server on another thread: wait until port 8888 is free again.
        for (int i = 0; i < 100; i++) {
            // Try-with-resources closes the probe socket at once; reuse-address lets the bind
            // succeed while the old socket lingers. After 100 tries of 20 ms, about 2 s, the
            // method returns anyway.
            try (ServerSocket socket = new ServerSocket()) {
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(8888));
                return;
            } catch (Exception busy) {
                Thread.sleep(20);
            }
        }
    }

    /**
     * A null body sends a GET; any other body sends a POST.
     */
    private Response send(String path, RequestBody post) throws Exception {
        Request.Builder request = new Request.Builder().url("http://127.0.0.1:8888" + path);
        return client.newCall(post == null ? request.build() : request.post(post).build()).execute();
    }

    @Test
    public void browserUploadsTwoFiles() throws Exception {
        ReciveFromBrowserActivity activity = controller.get();
        assertTrue(((TextView) activity.findViewById(R.id.tv_tip_2)).getText().toString().contains("127.0.0.1:8888"));
        // The form's field name must match the name of the parts posted below.
        assertTrue(send("/", null).body().string().contains("name=\"file_name\""));

        byte[] a = "first file".getBytes();
        // 50000 bytes from a fixed seed, the same each run, so the binary file is checked byte for
        // byte along with the small text file.
        byte[] b = new byte[50000];
        new Random(7).nextBytes(b);
        RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file_name", "a.txt", RequestBody.create(MediaType.parse("text/plain"), a))
                .addFormDataPart("file_name", "b.bin", RequestBody.create(MediaType.parse("application/octet-stream"), b))
                .build();
        assertEquals(200, send("/upload_files", form).code());

        assertArrayEquals(a, Files.readAllBytes(new File(Constant.APPFOLDER, "a.txt").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(Constant.APPFOLDER, "b.bin").toPath()));
        // Type "0" selects received rows; one row is expected per uploaded part, in upload order,
        // with b.bin's size of 50000 recorded.
        List<ShareFileHistroyObj> rows = IxvaTiaApplication.db.findAllByWhere(ShareFileHistroyObj.class, "type=?",
                new String[]{"0"}, null);
        assertEquals(2, rows.size());
        assertEquals("a.txt" + "b.bin", rows.get(0).fileName + rows.get(1).fileName);
        assertEquals(50000, rows.get(1).fileSize);
        // Lets the UI updates queued on the main looper run before the name and open button are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) activity.findViewById(R.id.name_tv)).getText().toString().contains("b.bin"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.open_btn).getVisibility());

        // Left mid-upload: the server stops on its own thread and may still report.
        controller.destroy();
        // Reporting progress after destroy must not throw; the test passes as long as this call
        // returns.
        activity.progress(1, 2);
    }

    @Test
    public void unknownPathAndGetOfUploadAnswerError() throws Exception {
        // /upload_files answers an error to a GET as well, since only a POST of the form is
        // accepted.
        for (String path : new String[]{"/nothing", "/upload_files"}) {
            Response response = send(path, null);
            assertEquals(500, response.code());
            assertEquals("error", response.body().string());
        }
    }
}
