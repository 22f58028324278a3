/*
 * Builds a share history row by copying a FileInfo's fields, and saves rows through the
 * application's database.
 */
package com.ixvatia.tools;

import com.ixvatia.IxvaTiaApplication;
import com.ixvatia.db.ShareFileHistroyObj;
import com.ixvatia.obj.FileInfo;

/**
 * Turns transferred files into share history rows.
 */
public class DBUtils {

    /** type: 0 received, 1 sent. */
    public static ShareFileHistroyObj buildShareFileHistroyObj(FileInfo info, int type) {
        ShareFileHistroyObj obj = new ShareFileHistroyObj();
        obj.fileName = info.fileName;
        obj.filePath = info.filePath;
        obj.fileSize = info.fileSize;
        // Stores the enum constant's name, or null when the file has no type.
        obj.fileType = info.fileType == null ? null : info.fileType.name();
        obj.batchTime = info.batchTime;
        obj.type = type;
        return obj;
    }

    public static void saveFileHistoryInfo(ShareFileHistroyObj obj) {
        IxvaTiaApplication.db.save(obj);
    }
}
