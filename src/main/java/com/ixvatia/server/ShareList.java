package com.ixvatia.server;

import android.os.Message;

import com.ixvatia.obj.FileInfo;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The files chosen to share, keyed by path. Each change posts a Message with what 0 on the default
 * EventBus, so the chooser can refresh its count.
 */
public class ShareList {
    private static final Map<String, FileInfo> sInfos = new LinkedHashMap<String, FileInfo>();

    public static synchronized void addFile(FileInfo info) {
        sInfos.put(info.filePath, info);
        postChange();
    }

    public static synchronized void removeFile(FileInfo info) {
        sInfos.remove(info.filePath);
        postChange();
    }

    public static synchronized boolean contains(FileInfo info) {
        return sInfos.containsKey(info.filePath);
    }

    public static synchronized void clearFiles() {
        sInfos.clear();
        postChange();
    }

    public static synchronized Collection<FileInfo> getShareInfos() {
        return new ArrayList<FileInfo>(sInfos.values());
    }

    public static synchronized int getShareCount() {
        return sInfos.size();
    }

    private static void postChange() {
        Message msg = new Message();
        msg.what = 0;
        EventBus.getDefault().post(msg);
    }
}
