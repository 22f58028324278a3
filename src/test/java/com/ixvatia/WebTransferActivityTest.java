/*
 * Shares two files, starts the web transfer screen, then checks over real HTTP on the loopback
 * port that the page lists both files and that its link for "a photo.jpg" downloads exactly the
 * bytes written. It also checks that other paths answer 404, and that IOStreamUtils.readLine
 * returns an unterminated last line and then null. The @Before method fills the static ShareList
 * before the activity is set up. The @After method destroys the activity and empties ShareList
 * again, so no file carries over into the next test.
 */
package com.ixvatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ixvatia.micro_server.IOStreamUtils;
import com.ixvatia.obj.FileInfo;
import com.ixvatia.server.ShareList;
import com.ixvatia.tools.Utils;
import com.ixvatia.transfer.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebTransferActivityTest {
    /**
     * One client serves every request of a test; execute() blocks until the answer arrives.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Kept as a field so the downloaded body can be compared with it byte for byte.
     */
    private final byte[] photo = "photo bytes".getBytes();
    private ActivityController<WebTransferActivity> controller;

    @Before
    public void shareTwoFilesAndStart() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // ShareList is static, so it is cleared first to make it hold exactly these two files,
        // whatever an earlier test left.
        ShareList.clearFiles();
        for (String name : new String[]{"a photo.jpg", "notes.txt"}) {
            File file = new File(dir, name);
            // Only "a photo.jpg" starts with "a" and gets the photo bytes; "notes.txt" gets
            // "notes".
            Files.write(file.toPath(), name.startsWith("a") ? photo : "notes".getBytes());
            FileInfo info = new FileInfo();
            info.fileName = name;
            info.filePath = file.getPath();
            info.fileSize = file.length();
            ShareList.addFile(info);
        }
        // setup() takes the activity through create, start and resume, with both files already in
        // ShareList.
        controller = Robolectric.buildActivity(WebTransferActivity.class).setup();
    }

    @After
    public void destroy() {
        controller.destroy();
        ShareList.clearFiles();
    }

    /**
     * The path must begin with "/", for example "/download/x".
     */
    private Response get(String path) throws Exception {
        return client.newCall(new Request.Builder().url("http://127.0.0.1:" + WebTransferActivity.PORT + path).build()).execute();
    }

    @Test
    public void browserListsAndDownloadsTheSharedFiles() throws Exception {
        // Off Wi-Fi the screen names the hotspot to join.
        TextView tip = (TextView) controller.get().findViewById(R.id.tv_tip_1);
        assertTrue(tip.getText().toString().contains(Utils.getSoftAPName()));

        String page = get("/").body().string();
        assertTrue(page.contains("notes.txt"));
        // The group captures the href of the anchor whose text is exactly "a photo.jpg", so the
        // test follows whatever URL the page builds rather than assuming one.
        Matcher link = Pattern.compile("href=\"([^\"]+)\">a photo.jpg<").matcher(page);
        assertTrue(link.find());
        Response download = get(link.group(1));
        // The space in the file name must appear percent-encoded as %20 in the header.
        assertTrue(download.header("Content-Disposition").contains("a%20photo.jpg"));
        assertArrayEquals(photo, download.body().bytes());
    }

    @Test
    public void otherPathsAnswer404() throws Exception {
        // An unknown path, a numeric id and a non-numeric id after /download/ must all answer 404.
        for (String path : new String[]{"/nothing", "/download/2", "/download/x"}) {
            assertEquals(404, get(path).code());
        }
        // The request reader at the end of its input: the last line as sent, then null.
        InputStream in = new ByteArrayInputStream("GET / HTTP/1.0".getBytes());
        assertEquals("GET / HTTP/1.0", IOStreamUtils.readLine(in));
        assertNull(IOStreamUtils.readLine(in));
    }
}
