package com.ixvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatia.fragment.BaseListFragment;
import com.ixvatia.obj.FileInfo;
import com.ixvatia.server.ShareList;
import com.ixvatia.transfer.R;
import com.zaltevio.RecommendSDK;
import com.zaltevio.RetryIntercepter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WIFISendActivityTest {

    /** The media store: rows by table (audio, images, video); {_data, _size, date_modified, duration}. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String table = uri.getPathSegments().get(1);
            Object[][] rows = table.equals("video") ? new Object[][]{{"/sdcard/Movies/v.mp4", 9000L, 2L, 65000L},
                    {null, 1L, 1L, 1L}} : table.equals("images") ? new Object[][]{{"/sdcard/DCIM/Camera/p1.jpg", 10L, 3L, 0L},
                    {"/sdcard/DCIM/Camera/p2.jpg", 20L, 2L, 0L}, {"/sdcard/Pictures/x.png", 30L, 1L, 0L}}
                    : new Object[][]{{"/sdcard/Music/a.mp3", 3000L, 1L, 0L}};
            for (int i = 0; i < rows.length; i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    int at = Arrays.asList("_id", "_data", "_size", "date_modified", "duration").indexOf(projection[c]);
                    row[c] = at == 0 ? (Object) (long) i : rows[i][at - 1];
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private File root;

    @Before
    public void setUp() throws IOException {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.notes";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.nonLocalizedLabel = "Notes";
        app.applicationInfo.sourceDir = "/data/app/notes.apk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = Environment.getExternalStorageDirectory();
        new File(root, "Docs/sub").mkdirs();
        try (FileWriter w = new FileWriter(new File(root, "Docs/sub/a.txt"))) { w.write("abc"); }
        try (FileWriter w = new FileWriter(new File(root, "Docs/b.txt"))) { w.write("de"); }
        ShareList.clearFiles();
    }

    private static WIFISendActivity open(Intent intent) {
        WIFISendActivity activity = Robolectric.buildActivity(WIFISendActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ListView list(WIFISendActivity activity, Class<? extends BaseListFragment> tab) {
        for (Object f : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return (ListView) ((BaseListFragment) f).getView().findViewById(R.id.choose_list);
            }
        }
        throw new AssertionError(tab.getSimpleName());
    }

    /** The row named name: ticks it, or taps it when tap is true. */
    private static void row(ListView list, String name, boolean tap) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((FileInfo) adapter.getItem(i)).fileName.startsWith(name)) {
                View row = adapter.getView(i, null, list);
                if (tap) {
                    list.performItemClick(row, i, i);
                } else {
                    row.findViewById(R.id.choose_check_cb).performClick();
                }
                return;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void ticksInTwoTabsThenShareOpensTheSendScreen() throws Exception {
        StandInServer.start();
        final CountDownLatch loaded = new CountDownLatch(1);
        RecommendSDK.loadAd(RuntimeEnvironment.getApplication(), new RecommendSDK.LoadListener() {
            @Override public void loadSuccess() { loaded.countDown(); }
            @Override public void loadFaild() { }
        });
        long t0=System.currentTimeMillis();assertTrue(loaded.await(10, TimeUnit.SECONDS));System.err.println("T ad "+(System.currentTimeMillis()-t0));
        t0=System.currentTimeMillis();WIFISendActivity activity = open(new Intent());System.err.println("T open "+(System.currentTimeMillis()-t0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.self_ad_ll).getVisibility());
        assertEquals("Stand-in Notes", ((TextView) activity.findViewById(R.id.ad_title_tv)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.shareBtnLayout).getVisibility());

        row(list(activity, com.ixvatia.fragment.AppFragment.class), "Notes.apk", false);
        ListView videos = list(activity, com.ixvatia.fragment.VideoFragment.class);
        assertEquals(1, videos.getAdapter().getCount()); // the row without _data is left out
        row(videos, "v.mp4", false);

        assertEquals(2, ShareList.getShareCount());
        FileInfo video = (FileInfo) videos.getAdapter().getItem(0);
        assertEquals(65000L, video.duration);
        assertTrue(ShareList.getShareInfos().contains(video));
        assertTrue(((TextView) activity.findViewById(R.id.shareNum)).getText().toString().contains("( 2 )"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shareBtnLayout).getVisibility());

        activity.findViewById(R.id.shareBtnLayout).performClick();
        assertEquals(WIFISendProgressActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        System.err.println("T share "+(System.currentTimeMillis()-t0));WIFISendActivity web = open(new Intent().putExtra("isWeb", true));
        web.findViewById(R.id.shareBtnLayout).performClick();
        assertEquals(WebTransferActivity.class.getName(),
                shadowOf(web).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void selectAllAndBackLeaveAlbumsAndFoldersFirst() {
        WIFISendActivity activity = open(new Intent());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        // Pictures: two albums; select all on the album list ticks every picture
        pager.setCurrentItem(2);
        ListView pictures = list(activity, com.ixvatia.fragment.PictureFragment.class);
        assertEquals(2, pictures.getAdapter().getCount());
        toolbar.getMenu().performIdentifierAction(R.id.select, 0);
        assertEquals(3, ShareList.getShareCount());
        row(pictures, "Camera", true);
        assertEquals(2, pictures.getAdapter().getCount());
        activity.onBackPressed();
        assertEquals(2, pictures.getAdapter().getCount());
        assertFalse(activity.isFinishing());
        toolbar.getMenu().performIdentifierAction(R.id.select, 0);
        assertEquals(0, ShareList.getShareCount());

        // Files: a folder is ticked whole; a tap opens it, back leaves it, then back closes
        pager.setCurrentItem(4);
        ListView files = list(activity, com.ixvatia.fragment.FileFragment.class);
        row(files, "Docs", false);
        FileInfo docs = ShareList.getShareInfos().iterator().next();
        assertTrue(docs.IsDir);
        assertEquals(new File(root, "Docs").getAbsolutePath(), docs.filePath);
        assertEquals(5, docs.fileSize);
        row(files, "Docs", true);
        assertEquals("sub", ((FileInfo) files.getAdapter().getItem(0)).fileName);
        assertEquals(2, files.getAdapter().getCount());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("Docs", ((FileInfo) files.getAdapter().getItem(0)).fileName);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void retryIntercepterTriesAgainUpToItsCount() throws IOException {
        final Deque<Integer> answers = new ArrayDeque<Integer>(Arrays.asList(500, 500, 500, 0, 200, 0, 0, 0));
        final int[] calls = {0};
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
        assertEquals(500, client.newCall(request).execute().code());
        assertEquals(3, calls[0]);
        assertEquals(200, client.newCall(request).execute().code()); // a failure, then success
        assertEquals(5, calls[0]);
        try {
            client.newCall(request).execute();
            throw new AssertionError("no IOException");
        } catch (IOException expected) {
            assertEquals(8, calls[0]);
        }
    }
}
