/*
 * Supplies the video tab of a list fragment built on BaseListFragment. initData asks the base
 * class's fileCategoryHelper for rows of the Video category, turns each row into a FileInfo tagged
 * with that category and its duration, and collects them in infos. The other overrides give the
 * base class its category, item layout and empty-list text.
 */
package com.ixvatia.fragment;

import android.database.Cursor;
import android.provider.MediaStore;

import com.ixvatia.fragment.adapter.FileCategory;
import com.ixvatia.obj.FileInfo;
import com.ixvatia.tools.Utils;
import com.ixvatia.transfer.R;

import java.util.ArrayList;

public class VideoFragment extends BaseListFragment {

    public static VideoFragment newInstance() {
        return new VideoFragment();
    }

    @Override
    protected void initData() {
        infos = new ArrayList<FileInfo>();

        // A null cursor leaves infos empty instead of failing; rows that Utils.getFileInfo turns
        // into null are skipped.
        Cursor cur = fileCategoryHelper.query(getCategory(), true);
        if (cur != null) {
            while (cur.moveToNext()) {
                FileInfo fileInfo = Utils.getFileInfo(cur);
                if (fileInfo != null) {
                    fileInfo.fileType = getCategory();
                    // Duration is read from the MediaStore video column on top of the fields
                    // Utils.getFileInfo fills in.
                    fileInfo.duration = cur.getLong(cur.getColumnIndex(MediaStore.Video.Media.DURATION));
                    infos.add(fileInfo);
                }
            }
            cur.close();
        }
    }

    @Override
    public void updateUIScreen() {
        setNoResourceTextView(R.string.ixvatia_choose_no_resource_tip);
    }

    @Override
    protected FileCategory getCategory() {
        return FileCategory.Video;
    }

    @Override
    protected int getResourceItemId() {
        return R.layout.ixvatia_video_browser_item;
    }

}
