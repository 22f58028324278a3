package com.ixvatia.netty;

import com.ixvatia.obj.MsgUserInfo;

/**
 * Attached to a server channel once its receiver has introduced itself.
 */
public class ClientAttacheObject {
    public MsgUserInfo userInfo;
}
