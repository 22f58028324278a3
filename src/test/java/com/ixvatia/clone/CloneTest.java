/*
 * Runs the clone flow in Robolectric, with two fake content providers standing in for contacts and
 * SMS. The old-phone button shares what it reads from the providers. The new-phone screen, given
 * those files as received, writes them back through the same providers. The assertions read the
 * recorded inserts: one raw contact per contact id, names, phones grouped by contact, emails, and
 * SMS whose newlines and '~' become spaces and whose null address and body become "". A second
 * test checks that lines with a wrong field count, a non-numeric date or an empty value are
 * skipped. The providers are fields, so each test registers fresh ones, and ShareList is cleared
 * after each test.
 */
package com.ixvatia.clone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.ixvatia.ReceiCompleteActivity;
import com.ixvatia.WIFISendProgressActivity;
import com.ixvatia.fragment.adapter.FileCategory;
import com.ixvatia.obj.FileInfo;
import com.ixvatia.server.ShareList;
import com.ixvatia.tools.Constant;
import com.ixvatia.transfer.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class CloneTest {

    /** Answers every query with its rows and records what is inserted. */
    public static class FakeProvider extends ContentProvider {
        /**
         * Column names given to every cursor that query builds.
         */
        final String[] columns;
        final Object[][] rows;
        /**
         * Each insert's values, in call order; inserted() reads them.
         */
        final List<ContentValues> inserts = new ArrayList<ContentValues>();

        FakeProvider(String authority, String[] columns, Object[]... rows) {
            this.columns = columns;
            this.rows = rows;
            // Registers with Robolectric's shadow resolver, so ContentResolver calls for this
            // authority reach this object.
            ShadowContentResolver.registerProviderInternal(authority, this);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // URI, projection, selection, arguments and order are all ignored, so every query
            // returns every row; a query for phone data also gets the email row.
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            inserts.add(values);
            // The id is the count after adding, so the first insert returns uri/1 and the second
            // uri/2; the method is synchronized with inserted() so a read never overlaps an add.
            return ContentUris.withAppendedId(uri, inserts.size());
        }

        /** The value of column in each inserted row of the given MIME type (all rows when null). */
        synchronized List<Object> inserted(String mimeType, String column) {
            List<Object> out = new ArrayList<Object>();
            for (ContentValues v : inserts) {
                // A null mimeType matches every row, including rows without MIMETYPE, and v.get
                // gives null for a column the row lacks.
                if (mimeType == null || mimeType.equals(v.getAsString(Data.MIMETYPE))) {
                    out.add(v.get(column));
                }
            }
            return out;
        }
    }

    /**
     * Ann's rows are split by Bob's row: phone 111, email, then Bob's 222, then Ann's 333.
     */
    private final FakeProvider contacts = new FakeProvider(ContactsContract.AUTHORITY,
            new String[]{Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1},
            new Object[]{1L, "Ann", Phone.CONTENT_ITEM_TYPE, "111"},
            new Object[]{1L, "Ann", Email.CONTENT_ITEM_TYPE, "ann@example.org"},
            new Object[]{2L, "Bob", Phone.CONTENT_ITEM_TYPE, "222"},
            new Object[]{1L, "Ann", Phone.CONTENT_ITEM_TYPE, "333"});
    /**
     * The third row has a null address and body, to show how missing values are stored.
     */
    private final FakeProvider sms = new FakeProvider("sms", new String[]{"address", "body", "date", "type"},
            new Object[]{"111", "Hi\nAnn", 1000L, 1},
            new Object[]{"222", "See you~soon", 2000L, 2},
            new Object[]{null, null, 3000L, 3});

    @After
    public void tearDown() {
        ShareList.clearFiles();
    }

    @Test
    public void oldPhoneContactsAndSmsAreImportedByTheNewPhone() throws Exception {
        CloneActivity clone = Robolectric.buildActivity(CloneActivity.class).setup().get();
        clone.findViewById(R.id.old_phone_btn).performClick();
        // The old-phone button must open the send progress screen with two shared files, which are
        // later copied as the received exports.
        assertEquals(WIFISendProgressActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(2, ShareList.getShareCount());

        // The new phone sees the old one alone, and the platform refuses to add its network.
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        ScanResult old = new ScanResult();
        old.SSID = "IxvaTia_head1_Old";
        shadowOf(wm).setScanResults(Arrays.asList(old));
        shadowOf(wm).setAddNetworkFailure();

        // what a finished transfer leaves on the new phone
        List<FileInfo> files = new ArrayList<FileInfo>(ShareList.getShareInfos());
        for (FileInfo info : files) {
            new File(Constant.BASE_PATH).mkdirs();
            // Places each shared file under Constant.BASE_PATH with its own name, as a finished
            // transfer would, replacing any copy an earlier test left.
            Files.copy(Paths.get(info.filePath), Paths.get(Constant.BASE_PATH, info.fileName), StandardCopyOption.REPLACE_EXISTING);
        }
        Intent complete = receive(files);
        // The completion screen gets the file count as a string: "2" for two files.
        assertEquals("2", complete.getStringExtra("send_file"));

        // Inserts without MIMETYPE are counted as the contacts themselves: two, for contact ids 1
        // and 2, although Ann appears in three source rows.
        assertEquals(2, contacts.inserted(null, Data.MIMETYPE).stream().filter(m -> m == null).count());
        assertEquals(Arrays.asList("Ann", "Bob"), contacts.inserted(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, Data.DATA1));
        // Numbers come out grouped by contact in first-seen order: Ann's 111 and 333 before Bob's
        // 222, not the source order 111, 222, 333.
        assertEquals(Arrays.asList("111", "333", "222"), contacts.inserted(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
        assertEquals(Arrays.asList("ann@example.org"), contacts.inserted(Email.CONTENT_ITEM_TYPE, Email.ADDRESS));
        // The null address of the third message is stored as "".
        assertEquals(Arrays.asList("111", "222", ""), sms.inserted(null, "address"));
        assertEquals(Arrays.asList("Hi Ann", "See you soon", ""), sms.inserted(null, "body"));
        // Date and type pass through unchanged, type 3 included.
        assertEquals(Arrays.asList(1000L, 2000L, 3000L), sms.inserted(null, "date"));
        assertEquals(Arrays.asList(1, 2, 3), sms.inserted(null, "type"));
    }

    @Test
    public void badLinesAndEmptyValuesAreSkipped() throws Exception {
        List<FileInfo> files = new ArrayList<FileInfo>();
        // "email=" has an empty value, so no email row is expected, while number 444 in the same
        // line is still imported.
        files.add(place("contact.txt", "name=Cy,email=,number=444\n"));
        // Line one has three fields and line two has the non-numeric date "bad date", so only the
        // third line, "kept", may be inserted.
        files.add(place("sms.txt", "444~three fields~1000\n444~bad date~soon~1\n444~kept~3000~2\n"));
        receive(files);

        assertEquals(Arrays.asList("444"), contacts.inserted(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
        assertEquals(0, contacts.inserted(Email.CONTENT_ITEM_TYPE, Email.ADDRESS).size());
        assertEquals(Arrays.asList("kept"), sms.inserted(null, "body"));
    }

    /**
     * Writes text to Constant.BASE_PATH/name and describes it as a received plain file.
     */
    private static FileInfo place(String name, String text) throws Exception {
        File file = new File(Constant.BASE_PATH, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        FileInfo info = new FileInfo();
        info.fileName = name;
        info.filePath = file.getPath();
        info.fileSize = file.length();
        info.fileType = FileCategory.File;
        return info;
    }

    /** The new phone gets the file list, the files arrive whole, and its finish flow runs. */
    private static Intent receive(List<FileInfo> files) throws Exception {
        NewPhoneActivity newPhone = Robolectric.buildActivity(NewPhoneActivity.class).setup().get();
        for (FileInfo info : files) {
            // Progress equal to size marks each file as completely received.
            info.fileProgressLength = info.fileSize;
        }
        newPhone.newPhoneFragment.onReceiveFiles(files);
        Intent next = null;
        // Polls up to 300 times, each time advancing the main looper by 100 ms of simulated time
        // and sleeping 20 ms so background work can run: at most 30 s simulated and about 6 s real
        // before assertNotNull fails.
        for (int i = 0; i < 300 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            next = nextStarted();
        }
        assertNotNull("ReceiCompleteActivity not started", next);
        assertEquals(ReceiCompleteActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Robolectric removes the intent it returns, so the intent checked in the first test is used
     * up and receive() sees only later ones.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
