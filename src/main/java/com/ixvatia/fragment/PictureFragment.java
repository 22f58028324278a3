/*
 * initData groups the media-store pictures by parent folder into mAlbums. It then shows either
 * album rows or the pictures of mAlbum. Album rows are IsDir FileInfos whose path is the folder,
 * and isChecked and setChecked map them onto their pictures, so ShareList only ever holds
 * pictures. A tap opens an album, and onBackPressed returns to the list.
 */
package com.ixvatia.fragment;

import android.database.Cursor;

import com.ixvatia.fragment.adapter.FileCategory;
import com.ixvatia.obj.FileInfo;
import com.ixvatia.tools.Utils;
import com.ixvatia.transfer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Albums first (a picture's folder, as the media store buckets them), then the pictures of the
 * album tapped. Ticking an album ticks all its pictures.
 */
public class PictureFragment extends BaseListFragment {

    /**
     * Keeps albums in the order first met; the query is sorted newest first, so the album with the
     * newest picture leads.
     */
    private Map<String, List<FileInfo>> mAlbums = new LinkedHashMap<String, List<FileInfo>>();
    /** Folder of the open album, null while the albums are shown. */
    private String mAlbum;

    public static PictureFragment newInstance() {
        return new PictureFragment();
    }

    @Override
    protected void initData() {
        mAlbums.clear();
        Cursor cur = fileCategoryHelper.query(getCategory(), true);
        if (cur != null) {
            while (cur.moveToNext()) {
                FileInfo fileInfo = Utils.getFileInfo(cur);
                if (fileInfo != null) {
                    fileInfo.fileType = getCategory();
                    String folder = new File(fileInfo.filePath).getParent();
                    if (!mAlbums.containsKey(folder)) {
                        mAlbums.put(folder, new ArrayList<FileInfo>());
                    }
                    mAlbums.get(folder).add(fileInfo);
                }
            }
            cur.close();
        }
        // If the open album vanished on reload, the view falls back to the album list.
        if (mAlbum != null && mAlbums.containsKey(mAlbum)) {
            infos = new ArrayList<FileInfo>(mAlbums.get(mAlbum));
            return;
        }
        mAlbum = null;
        infos = new ArrayList<FileInfo>();
        for (Map.Entry<String, List<FileInfo>> entry : mAlbums.entrySet()) {
            FileInfo album = new FileInfo();
            // E.g. a Camera folder holding 12 pictures shows as "Camera (12)".
            album.fileName = new File(entry.getKey()).getName() + " (" + entry.getValue().size() + ")";
            album.filePath = entry.getKey();
            album.IsDir = true;
            album.fileType = getCategory();
            for (FileInfo picture : entry.getValue()) {
                // An album's size is the sum of its pictures.
                album.fileSize += picture.fileSize;
            }
            infos.add(album);
        }
    }

    @Override
    protected void onItemClick(FileInfo info) {
        if (info.IsDir) {
            mAlbum = info.filePath;
            refresh();
        } else {
            super.onItemClick(info);
        }
    }

    @Override
    protected boolean isChecked(FileInfo info) {
        if (!info.IsDir) {
            return super.isChecked(info);
        }
        // An album counts as ticked only when every picture in it is; each album holds at least
        // one picture, since it is created on its first one.
        for (FileInfo picture : mAlbums.get(info.filePath)) {
            if (!super.isChecked(picture)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void setChecked(FileInfo info, boolean checked) {
        if (!info.IsDir) {
            super.setChecked(info, checked);
            return;
        }
        // Ticks or unticks each picture; the album row itself never enters ShareList.
        for (FileInfo picture : mAlbums.get(info.filePath)) {
            super.setChecked(picture, checked);
        }
    }

    /** Leaves the open album; false when the albums are already shown. */
    public boolean onBackPressed() {
        if (mAlbum == null) {
            return false;
        }
        mAlbum = null;
        refresh();
        return true;
    }

    @Override
    protected FileCategory getCategory() {
        return FileCategory.Picture;
    }

    @Override
    protected int getResourceItemId() {
        return R.layout.ixvatia_video_browser_item;
    }
}
