package com.ixvatia.obj;

import com.ixvatia.fragment.adapter.FileCategory;

import java.io.Serializable;

/**
 * One file offered, sent or received. It travels as JSON inside MsgFileHead.
 */
public class FileInfo implements Serializable {
    public String fileName;
    public String filePath;
    /** Path below the chosen folder, for a folder's entries; empty for a single file. */
    public String relativePath;
    public long fileSize;
    public long fileProgressLength;
    public long batchTime;
    public long duration;
    public int type;
    public FileCategory fileType;
    public boolean IsDir;
}
