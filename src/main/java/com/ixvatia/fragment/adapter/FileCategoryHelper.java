package com.ixvatia.fragment.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Queries the media store for one category's files.
 */
public class FileCategoryHelper {

    private Context mContext;

    public FileCategoryHelper(Context context) {
        mContext = context;
    }

    /**
     * Rows with _id, _data, _size and date_modified (and duration for videos), newest first when
     * sort is true. Null for a category the media store does not hold, or when no provider answers.
     */
    public Cursor query(FileCategory fc, boolean sort) {
        Uri uri;
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED};
        switch (fc) {
        case Music:
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            break;
        case Picture:
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            break;
        case Video:
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            projection = new String[]{projection[0], projection[1], projection[2], projection[3],
                    MediaStore.Video.Media.DURATION};
            break;
        default:
            return null;
        }
        return mContext.getContentResolver().query(uri, projection, null, null,
                sort ? MediaStore.MediaColumns.DATE_MODIFIED + " DESC" : null);
    }
}
