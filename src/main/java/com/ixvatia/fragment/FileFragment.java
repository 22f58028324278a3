/*
 * The first initData picks the root, and every load lists mCurrent. mRoot and mCurrent survive
 * refresh, so navigation is kept. A tap on a folder moves mCurrent into it, and onBackPressed
 * walks up until mRoot. Folder sizes start at 0 and are walked only when the folder is ticked.
 */
package com.ixvatia.fragment;

import android.os.Environment;

import com.ixvatia.fragment.adapter.FileCategory;
import com.ixvatia.obj.FileInfo;
import com.ixvatia.tools.Constant;
import com.ixvatia.transfer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Browses the storage (the app folder when none is mounted), folders first. A tap opens a folder;
 * its tick chooses the folder whole.
 */
public class FileFragment extends BaseListFragment {

    private File mRoot;
    private File mCurrent;

    public static FileFragment newInstance() {
        return new FileFragment();
    }

    @Override
    protected void initData() {
        // Runs only on the first load, so later refreshes keep the current folder.
        if (mRoot == null) {
            mRoot = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                    ? Environment.getExternalStorageDirectory() : new File(Constant.APPFOLDER);
            mCurrent = mRoot;
        }
        infos = new ArrayList<FileInfo>();
        File[] files = mCurrent.listFiles();
        // listFiles gives null for an unreadable folder, which leaves the list empty.
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    // Folders come before files, then names are compared ignoring case, e.g. b,
                    // a.txt and folder A sort as A, a.txt, b.
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        for (File file : files) {
            // Hidden entries are left out.
            if (file.isHidden()) {
                continue;
            }
            FileInfo fileInfo = new FileInfo();
            fileInfo.fileName = file.getName();
            fileInfo.filePath = file.getAbsolutePath();
            fileInfo.IsDir = file.isDirectory();
            fileInfo.fileSize = file.isDirectory() ? 0 : file.length();
            fileInfo.fileType = getCategory();
            infos.add(fileInfo);
        }
    }

    /**
     * Recursive size: listFiles is null for a plain file, which returns its length; a folder sums
     * its children. E.g. 10 and 20 byte files plus a subfolder holding 5 bytes give 35.
     */
    private static long size(File file) {
        File[] files = file.listFiles();
        if (files == null) {
            return file.length();
        }
        long total = 0;
        for (File child : files) {
            total += size(child);
        }
        return total;
    }

    @Override
    protected void setChecked(FileInfo info, boolean checked) {
        if (checked && info.IsDir) {
            // A folder's size is walked only once it is chosen
            info.fileSize = size(new File(info.filePath));
        }
        super.setChecked(info, checked);
    }

    @Override
    protected void onItemClick(FileInfo info) {
        if (info.IsDir) {
            mCurrent = new File(info.filePath);
            refresh();
        } else {
            super.onItemClick(info);
        }
    }

    /** Goes up one folder; false at the top. */
    public boolean onBackPressed() {
        // Stops at the root, compared by path through File.equals.
        if (mCurrent == null || mCurrent.equals(mRoot)) {
            return false;
        }
        mCurrent = mCurrent.getParentFile();
        refresh();
        return true;
    }

    @Override
    protected FileCategory getCategory() {
        return FileCategory.File;
    }

    @Override
    protected int getResourceItemId() {
        return R.layout.ixvatia_choose_item;
    }
}
