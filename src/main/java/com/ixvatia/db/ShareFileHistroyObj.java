package com.ixvatia.db;

/**
 * One row of the share history, stored through FinalDb. type: 0 received, 1 sent.
 */
public class ShareFileHistroyObj {
    public int id;
    public String fileName;
    public String filePath;
    public long fileSize;
    public String fileType;
    public long batchTime;
    public int type;
}
