/*
 * Handles text messages arriving on server channels. Heartbeats are skipped, and a JSON message
 * with type 1 is read as MsgUserInfo and attached to the channel. The channel is then announced on
 * the server's EventBus as a Message whose what is 11 and whose obj is the channel. Any exception
 * in the pipeline closes the channel.
 */
package com.ixvatia.netty;

import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixvatia.obj.MsgUserInfo;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class MSGServerHandler extends SimpleChannelUpstreamHandler {

    private static final String TAG = MSGServerHandler.class.getName();

    private CUserServer mServer;

    public MSGServerHandler(CUserServer server) {
        mServer = server;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        // Any failure is caught and printed without closing the channel. This covers text that is
        // not JSON and a missing type field, where unboxing the null Integer throws.
        try {
            String jstr = (String) e.getMessage();
            // Heartbeat messages are skipped without parsing.
            if (!jstr.equals(ServerPipelineFactory.HEARTBEAT)) {
                JSONObject obj = JSON.parseObject(jstr);
                Log.d("gggl", "messageReceived jstr = " + jstr);
                if (obj != null) {
                    Integer type = obj.getInteger("type");
                    if (type == 1) {
                        MsgUserInfo userObject = JSON.parseObject(jstr, MsgUserInfo.class);
                        if (userObject != null) {
                            ClientAttacheObject attachment = new ClientAttacheObject();
                            attachment.userInfo = userObject;
                            // Replaces any earlier attachment, so a second type 1 message on the
                            // same channel overwrites the stored user info.
                            ctx.getChannel().setAttachment(attachment);

                            Message msg = new Message();
                            msg.obj = ctx.getChannel();
                            msg.what = 11;
                            mServer.mEventBus.post(msg);
                        }
                    }
                    if (type == 3) {

                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        Log.v(TAG, "服务器端异常，关闭[" + e.getChannel().getId() + "]通道");
        e.getChannel().close();
    }
}
