package com.ixvatia.fragment;

import android.database.Cursor;

import com.ixvatia.fragment.adapter.FileCategory;
import com.ixvatia.obj.FileInfo;
import com.ixvatia.tools.Utils;
import com.ixvatia.transfer.R;

import java.util.ArrayList;

public class MusicFragment extends BaseListFragment {

    public static MusicFragment newInstance() {
        return new MusicFragment();
    }

    @Override
    protected void initData() {
        infos = new ArrayList<FileInfo>();
        Cursor cur = fileCategoryHelper.query(getCategory(), true);
        if (cur != null) {
            while (cur.moveToNext()) {
                FileInfo fileInfo = Utils.getFileInfo(cur);
                if (fileInfo != null) {
                    fileInfo.fileType = getCategory();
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
        return FileCategory.Music;
    }

    @Override
    protected int getResourceItemId() {
        return R.layout.ixvatia_choose_item;
    }
}
