/*
 * Replaces BaseListFragment's media-store loading with one FileInfo per installed non-system app,
 * pointing at the app's package file so it can be chosen like any other file.
 */
package com.ixvatia.fragment;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ixvatia.fragment.adapter.FileCategory;
import com.ixvatia.obj.FileInfo;
import com.ixvatia.transfer.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The APKs of the apps the user installed (system apps left out), named after their labels.
 */
public class AppFragment extends BaseListFragment {

    public static AppFragment newInstance() {
        return new AppFragment();
    }

    @Override
    protected void initData() {
        infos = new ArrayList<FileInfo>();
        PackageManager pm = getActivity().getPackageManager();
        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            // System apps and apps without a source path are skipped.
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || app.sourceDir == null) {
                continue;
            }
            FileInfo fileInfo = new FileInfo();
            // The shown name comes from the label, e.g. label "Notes" gives "Notes.apk", while
            // filePath keeps the real package path.
            fileInfo.fileName = pm.getApplicationLabel(app) + ".apk";
            fileInfo.filePath = app.sourceDir;
            fileInfo.fileSize = new File(app.sourceDir).length();
            fileInfo.fileType = getCategory();
            infos.add(fileInfo);
        }
    }

    @Override
    protected FileCategory getCategory() {
        return FileCategory.App;
    }

    @Override
    protected int getResourceItemId() {
        return R.layout.ixvatia_choose_item;
    }
}
