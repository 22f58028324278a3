/*
 * Saves history rows with DBUtils, opens HistoryActivity under Robolectric, finds each tab's
 * ListView through the fragment tag its pager gives position 0 and 1, and compares the file names
 * that the rows render. Type 0 rows belong in the received tab and type 1 rows in the sent tab.
 * The first test also taps a row, recreates the activity and runs "delete all" from the toolbar
 * menu.
 */
package com.ixvatia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatia.db.ShareFileHistroyObj;
import com.ixvatia.fragment.adapter.FileCategory;
import com.ixvatia.obj.FileInfo;
import com.ixvatia.tools.DBUtils;
import com.ixvatia.tools.Utils;
import com.ixvatia.transfer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The share history, received and sent tabs. */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    /**
     * The fixed path and 2048-byte size let the tests check the opened path and the size text;
     * type picks the tab.
     */
    private static void save(String name, long time, int type) {
        FileInfo info = new FileInfo();
        info.fileName = name;
        info.filePath = "/sdcard/ixvatia/" + name;
        info.fileSize = 2048;
        info.fileType = FileCategory.File;
        info.batchTime = time;
        DBUtils.saveFileHistoryInfo(DBUtils.buildShareFileHistroyObj(info, type));
    }

    private static HistoryActivity open() {
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // Runs the work queued on the main looper so the tabs' lists are filled before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ListView list(HistoryActivity activity, int tab) {
        // The "android:switcher:<pager id>:<position>" tag is the one FragmentPagerAdapter gives
        // its fragments, so tab 0 is received and tab 1 is sent.
        Fragment f = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
        return (ListView) f.getView().findViewById(R.id.history_lv);
    }

    /** File names in the order the tab's rows show them. */
    private static String names(ListView lv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Rows are built from the adapter with no recycled view, so they can be read without
            // any layout pass.
            View row = lv.getAdapter().getView(i, null, lv);
            // A comma goes between names but not before the first, e.g. "a,b".
            sb.append(sb.length() == 0 ? "" : ",").append(((TextView) row.findViewById(R.id.history_name_tv)).getText());
        }
        return sb.toString();
    }

    @Test
    public void tabsListTheirRowsAndDeleteAllClearsOnlyTheShownTab() {
        save("got.mp3", 1000, 0);
        save("sent.jpg", 2000, 1);
        HistoryActivity activity = open();

        assertEquals("got.mp3", names(list(activity, 0)));
        assertEquals("sent.jpg", names(list(activity, 1)));
        View row = list(activity, 0).getAdapter().getView(0, null, list(activity, 0));
        // Compared with Utils.convertStorage's own output so the test does not depend on how sizes
        // are formatted.
        assertEquals(Utils.convertStorage(2048), ((TextView) row.findViewById(R.id.history_size_tv)).getText().toString());

        // A tap on a row opens its file.
        ListView sent = list(activity, 1);
        sent.performItemClick(sent.getAdapter().getView(0, null, sent), 0, 0);
        // The tap must start an ACTION_VIEW intent whose data path is the saved file's path.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("/sdcard/ixvatia/sent.jpg", opened.getData().getPath());

        // Rotated, the tabs come back restored. The received tab (first) is shown; the menu's
        // "delete all" goes through the toolbar.
        activity = Robolectric.buildActivity(HistoryActivity.class).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.pagerSlidingTabStrip)).getChildAt(0);
        assertEquals(activity.getString(R.string.ixvatia_share_tab_receive), ((TextView) strip.getChildAt(0)).getText());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Menu item id 1 is the "delete all" entry; idling afterwards lets the deletion and list
        // refresh run.
        toolbar.getMenu().performIdentifierAction(1, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // Only the shown received tab is cleared: its list is empty with the empty view showing,
        // while the sent row stays in both the list and the database.
        assertEquals(0, list(activity, 0).getAdapter().getCount());
        assertEquals(View.VISIBLE, list(activity, 0).getEmptyView().getVisibility());
        assertEquals("sent.jpg", names(list(activity, 1)));
        assertEquals(1, IxvaTiaApplication.db.findAllByWhere(ShareFileHistroyObj.class, null, null, null).size());
    }

    @Test
    public void eachTabHoldsOnlyItsDirectionNewestFirst() {
        // Saved out of time order so the test shows the tab sorts by batch time and is not just
        // following insertion order.
        save("old.txt", 1000, 0);
        save("new.txt", 3000, 0);
        save("out.apk", 5000, 1);
        save("mid-a.txt", 2000, 0);
        save("mid-b.txt", 2000, 0); // same batch: the later saved row comes first
        HistoryActivity activity = open();

        // Newest batch first (3000, 2000, 1000), and the sent row at 5000 does not appear in the
        // received tab.
        assertEquals("new.txt,mid-b.txt,mid-a.txt,old.txt", names(list(activity, 0)));
        assertEquals("out.apk", names(list(activity, 1)));
    }
}
