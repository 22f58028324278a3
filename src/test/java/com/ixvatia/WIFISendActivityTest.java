/*
 * Checks the send picker. Ticks in its tabs land in the static ShareList, select all and back move
 * between albums or folders and their contents, and share opens the progress screen. setUp
 * registers a content provider for the media authority, installs one app package and writes a
 * small folder tree on external storage; each test then builds the activity through open(). The
 * last two tests cover the RecommendSDK ad load against an error page, a RecommendAD with no
 * download url, and RetryIntercepter's retry count.
 */
package com.ixvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.*;
import android.database.*;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatia.fragment.*;
import com.ixvatia.obj.FileInfo;
import com.ixvatia.server.ShareList;
import com.ixvatia.transfer.R;
import com.zaltevio.RecommendAD;
import com.zaltevio.RecommendSDK;
import com.zaltevio.RetryIntercepter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import okhttp3.*;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WIFISendActivityTest {

    /** The media store; a row is {_data, _size, date_modified, duration}. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Answers each media query with fixed rows chosen by the table segment, so the picker sees
         * known videos, pictures and music.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String table = uri.getPathSegments().get(1);
            // Videos get one good row and one with null _data; pictures get two in a Camera folder
            // and one in Pictures, which makes two albums; any other table gets a single music
            // row.
            Object[][] rows = table.equals("video") ? new Object[][]{{"/sdcard/Movies/v.mp4", 9000L, 2L, 65000L},
                    {null, 1L, 1L, 1L}} : table.equals("images") ? new Object[][]{{"/sdcard/DCIM/Camera/p1.jpg", 10L, 3L, 0L},
                    {"/sdcard/DCIM/Camera/p2.jpg", 20L, 2L, 0L}, {"/sdcard/Pictures/x.png", 30L, 1L, 0L}}
                    : new Object[][]{{"/sdcard/Music/a.mp3", 3000L, 1L, 0L}};
            // The cursor has only the requested columns; RowBuilder.add by name skips a column the
            // projection lacks, so _id and the four fields fill whatever subset was asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < rows.length; i++) {
                MatrixCursor.RowBuilder row = cursor.newRow().add("_id", i);
                for (int c = 0; c < 4; c++) {
                    row.add(new String[]{"_data", "_size", "date_modified", "duration"}[c], rows[i][c]);
                }
            }
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private File root;
    private ActivityController<WIFISendActivity> controller;

    @Before
    public void setUp() throws IOException {
        // Registering under the media authority routes the picker's MediaStore queries to the
        // provider above.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        PackageInfo app = new PackageInfo();
        app.applicationInfo = new ApplicationInfo();
        // The package and its application info share one name, with the label Notes and a source
        // path ending in notes.apk; the app tab lists it under a name starting with Notes.apk.
        app.packageName = app.applicationInfo.packageName = "com.example.notes";
        app.applicationInfo.nonLocalizedLabel = "Notes";
        app.applicationInfo.sourceDir = "/data/app/notes.apk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = Environment.getExternalStorageDirectory();
        // Docs holds b.txt of 2 bytes and, in sub, a.txt of 3 bytes, so a tick on Docs should
        // total 5.
        new File(root, "Docs/sub").mkdirs();
        Files.write(new File(root, "Docs/sub/a.txt").toPath(), "abc".getBytes());
        Files.write(new File(root, "Docs/b.txt").toPath(), "de".getBytes());
        ShareList.clearFiles();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause(); // leaves EventBus
        }
    }

    /**
     * Idling after setup lets the tabs finish any loading they posted to the main looper before
     * the lists are read.
     */
    private WIFISendActivity open() {
        controller = Robolectric.buildActivity(WIFISendActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Finds the attached fragment of the given tab class and returns its list, failing with the
     * class when none is attached.
     */
    private static ListView list(WIFISendActivity activity, Class<? extends BaseListFragment> tab) {
        for (Object f : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return (ListView) ((BaseListFragment) f).getView().findViewById(R.id.choose_list);
            }
        }
        throw new AssertionError(tab);
    }

    /** Ticks the row whose name starts with name, or taps it when tap is true. */
    private static void row(ListView list, String name, boolean tap) {
        // Only the first matching position is used; a tick clicks the checkbox in a row view
        // freshly made by the adapter for that position, and no match fails the test.
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((FileInfo) adapter.getItem(i)).fileName.startsWith(name)) {
                if (tap) {
                    list.performItemClick(null, i, i);
                } else {
                    adapter.getView(i, null, list).findViewById(R.id.choose_check_cb).performClick();
                }
                return;
            }
        }
        throw new AssertionError(name);
    }

    private static FileInfo item(ListView list, int position) {
        return (FileInfo) list.getAdapter().getItem(position);
    }

    @Test
    public void ticksInTwoTabsThenShareOpensTheSendScreen() throws Exception {
        // StandInServer.start() runs before loadAd so the ad request gets an answer; the latch
        // waits up to ten seconds for loadSuccess.
        StandInServer.start();
        CountDownLatch loaded = new CountDownLatch(1);
        RecommendSDK.loadAd(RuntimeEnvironment.getApplication(), new RecommendSDK.LoadListener() {
            public void loadSuccess() { loaded.countDown(); }
            public void loadFaild() { }
        });
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        WIFISendActivity activity = open();
        // With an ad loaded the ad area shows, and the share button stays hidden while nothing is
        // ticked.
        assertTrue(activity.findViewById(R.id.self_ad_ll).isShown());
        assertFalse(activity.findViewById(R.id.shareBtnLayout).isShown());

        row(list(activity, AppFragment.class), "Notes.apk", false);
        ListView videos = list(activity, VideoFragment.class);
        assertEquals(1, videos.getAdapter().getCount()); // the row without _data is left out
        row(videos, "v.mp4", false);

        // One tick in the apps tab and one in the videos tab give a count of 2 and the text ( 2 ).
        assertEquals(2, ShareList.getShareCount());
        assertTrue(ShareList.getShareInfos().contains(item(videos, 0)));
        assertTrue(((TextView) activity.findViewById(R.id.shareNum)).getText().toString().contains("( 2 )"));

        activity.findViewById(R.id.shareBtnLayout).performClick();
        assertEquals(WIFISendProgressActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void selectAllAndBackLeaveAlbumsAndFoldersFirst() {
        WIFISendActivity activity = open();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        // Pictures: two albums; select all on the albums ticks every picture, again unticks them
        pager.setCurrentItem(2);
        ListView pictures = list(activity, PictureFragment.class);
        assertEquals(2, pictures.getAdapter().getCount());
        // Select all on the album level ticks the three pictures of both albums at once.
        toolbar.getMenu().performIdentifierAction(R.id.select, 0);
        assertEquals(3, ShareList.getShareCount());
        // Tapping the Camera album opens it, and its two pictures replace the two albums, so the
        // count alone cannot tell the levels apart.
        row(pictures, "Camera", true);
        assertEquals(2, pictures.getAdapter().getCount());
        activity.onBackPressed();
        assertEquals(2, pictures.getAdapter().getCount());
        assertTrue(item(pictures, 0).IsDir);
        toolbar.getMenu().performIdentifierAction(R.id.select, 0);
        assertEquals(0, ShareList.getShareCount());

        // Files: a folder is ticked whole; a tap opens it, back leaves it, then back closes
        pager.setCurrentItem(4);
        ListView files = list(activity, FileFragment.class);
        row(files, "Docs", false);
        FileInfo docs = ShareList.getShareInfos().iterator().next();
        assertTrue(docs.IsDir);
        assertEquals(new File(root, "Docs").getAbsolutePath(), docs.filePath);
        // The folder's size is the 3 and 2 bytes of its two files, summed across the subfolder.
        assertEquals(5, docs.fileSize);
        row(files, "Docs", true);
        assertEquals(2, files.getAdapter().getCount());
        // Inside Docs the subfolder sub comes before b.txt even though b sorts first, so folders
        // are listed ahead of files.
        assertEquals("sub", item(files, 0).fileName);
        activity.onBackPressed();
        assertEquals("Docs", item(files, 0).fileName);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anErrorPageFailsTheAdLoadAndAClickNoAppTakesIsIgnored() throws Exception {
        // Every request through this client gets a 502 with an HTML body, so the ad load must
        // report loadFaild within ten seconds.
        RecommendSDK.mOkHttpClient = new OkHttpClient.Builder().addInterceptor(chain -> new Response.Builder()
                .request(chain.request()).protocol(Protocol.HTTP_1_1).code(502).message("m")
                .body(ResponseBody.create(null, "<html>Bad Gateway</html>")).build()).build();
        CountDownLatch failed = new CountDownLatch(1);
        try {
            RecommendSDK.loadAd(RuntimeEnvironment.getApplication(), new RecommendSDK.LoadListener() {
                public void loadSuccess() { }
                public void loadFaild() { failed.countDown(); }
            });
            assertTrue(failed.await(10, TimeUnit.SECONDS));
        } finally {
            // Resetting the static client in finally keeps the error page from leaking into later
            // tests.
            RecommendSDK.mOkHttpClient = null;
        }

        // With activity checks on, Robolectric throws when a started Intent resolves to no
        // activity, so the click passing shows nothing was started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        View install = new View(Robolectric.buildActivity(Activity.class).setup().get());
        new RecommendAD(new JSONObject()).bindClick(install); // no download url
        install.performClick();
    }

    @Test
    public void retryIntercepterTriesAgainUpToItsCount() throws IOException {
        // Eight scripted answers are consumed in order by the counting interceptor; a 0 makes it
        // throw an IOException instead of answering.
        Deque<Integer> answers = new ArrayDeque<Integer>(Arrays.asList(500, 500, 500, 0, 200, 0, 0, 0)); // 0: IOException
        int[] calls = {0};
        // RetryIntercepter is added first, so it wraps the counting interceptor and sees every
        // failure; calls is an array so the lambda can change it.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new RetryIntercepter(2))
                .addInterceptor(chain -> {
                    calls[0]++;
                    int code = answers.poll();
                    if (code == 0) {
                        throw new IOException("refused");
                    }
                    return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                            .code(code).message("m").body(ResponseBody.create(null, "")).build();
                }).build();
        Request request = new Request.Builder().url("http://localhost/").build();
        // Three 500s use the first attempt and both retries, and the last 500 is returned, making
        // 3 calls.
        assertEquals(500, client.newCall(request).execute().code());
        assertEquals(3, calls[0]);
        // An IOException followed by a 200 stops after the second try, which are calls 4 and 5.
        assertEquals(200, client.newCall(request).execute().code());
        assertEquals(5, calls[0]);
        try {
            // Three IOExceptions exhaust the two retries and the exception reaches the caller,
            // making 8 calls in all.
            client.newCall(request).execute();
            fail();
        } catch (IOException expected) {
            assertEquals(8, calls[0]);
        }
    }
}
