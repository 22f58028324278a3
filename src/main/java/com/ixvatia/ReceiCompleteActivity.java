/*
 * Builds the receive summary from the launching intent: three string extras fill the count, size
 * and time lines, and a serialized FileInfo list fills the list view. A tap on a row opens that
 * file under Constant.BASE_PATH, using its relative path when one was recorded and its bare name
 * otherwise.
 */
package com.ixvatia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatia.fragment.adapter.FileReceiveAdapter;
import com.ixvatia.obj.FileInfo;
import com.ixvatia.tools.Constant;
import com.ixvatia.tools.Utils;
import com.ixvatia.tools.UIUtil;
import com.ixvatia.transfer.R;

import java.util.List;

/**
 * Shown when a receive ends: how many files, their size, the time taken and the files; a tap
 * opens one from where the receiver wrote it (Constant.BASE_PATH).
 */
public class ReceiCompleteActivity extends AppCompatActivity {

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ixvatia_activity_receive_complete);
        // The count, size with its unit, and elapsed time arrive already formatted as strings
        // under send_file, send_size, send_unit and send_time.
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.complete_count_tv)).setText(getString(
                R.string.transfer_complete_count, intent.getStringExtra("send_file")));
        ((TextView) findViewById(R.id.complete_size_tv)).setText(getString(
                R.string.transfer_complete_size, intent.getStringExtra("send_size"),
                intent.getStringExtra("send_unit")));
        ((TextView) findViewById(R.id.complete_time_tv)).setText(getString(
                R.string.transfer_complete_time, intent.getStringExtra("send_time")));

        // The list arrives serialized, so the cast is unchecked; the same list backs both the
        // adapter and the click handler, so a row's position indexes the right FileInfo.
        final List<FileInfo> files = (List<FileInfo>) intent.getSerializableExtra("files");
        ListView listView = (ListView) findViewById(R.id.complete_files_lv);
        listView.setAdapter(new FileReceiveAdapter(this, R.layout.ixvatia_file_transfer_item, null, files));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileInfo info = files.get(position);
                try {
                    // A file kept in a subfolder opens as BASE_PATH plus that relative path, for
                    // example "a/b.jpg"; with no relative path only the file name is appended.
                    Utils.openFile(ReceiCompleteActivity.this, Constant.BASE_PATH
                            + (TextUtils.isEmpty(info.relativePath) ? info.fileName : info.relativePath));
                } catch (Exception e) {
                    // A file that cannot be opened is only logged and the screen stays as it is.
                    e.printStackTrace();
                }
            }
        });

        UIUtil.initToolbar(this, getString(R.string.complete_text));
    }
}
