package com.ixvatia.obj;

import java.util.List;

/**
 * The list of files the sender offers to one receiver, message type 2.
 */
public class MsgFileHead {
    public int type = 2;
    public List<FileInfo> fileInfo;
}
