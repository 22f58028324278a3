/*
 * Progress table for one receiver: addInfos registers each FileInfo under its filePath, and
 * setResult updates that same object, so anyone holding it sees the new length.
 */
package com.ixvatia.obj;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * How far each file of one receiver's MsgFileHead has gone, keyed by the file's path.
 */
public class FileResult {
    public Map<String, FileState> results = new ConcurrentHashMap<String, FileState>();

    /**
     * A duplicate filePath overwrites the earlier entry.
     */
    public void addInfos(List<FileInfo> infos) {
        for (FileInfo info : infos) {
            FileState state = new FileState();
            state.info = info;
            results.put(info.filePath, state);
        }
    }

    /**
     * Paths never added are ignored.
     */
    public void setResult(FileInfo info, boolean done, long length) {
        FileState state = results.get(info.filePath);
        if (state != null) {
            state.done = done;
            state.info.fileProgressLength = length;
        }
    }

    public static class FileState {
        public FileInfo info;
        public boolean done;
    }
}
