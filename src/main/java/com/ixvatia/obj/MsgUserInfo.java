package com.ixvatia.obj;

/**
 * The receiver's introduction to the sender, message type 1.
 */
public class MsgUserInfo {
    public int type = 1;
    public String userName;
    public String headImage;
}
