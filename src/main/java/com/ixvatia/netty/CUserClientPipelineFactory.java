package com.ixvatia.netty;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixvatia.obj.FileInfo;
import com.ixvatia.obj.MsgFileHead;
import com.ixvatia.server.FileReceiveClient;

import java.net.InetSocketAddress;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.timeout.IdleStateAwareChannelUpstreamHandler;
import org.jboss.netty.handler.timeout.IdleStateEvent;
import org.jboss.netty.util.Timer;

/**
 * Pipeline of the receiver's connection to the sender: the same framing and heartbeat as the
 * server, then the handler that introduces this user and takes the file list.
 */
public class CUserClientPipelineFactory implements ChannelPipelineFactory {

    private final CUserClient mClient;

    private final Timer mTimer;

    public CUserClientPipelineFactory(CUserClient client, Timer timer) {
        mClient = client;
        mTimer = timer;
    }

    @Override
    public ChannelPipeline getPipeline() {
        ChannelPipeline pipeline = Channels.pipeline();
        ServerPipelineFactory.addCodec(pipeline, mTimer);
        pipeline.addLast("handler", new ClientHandler(mClient));
        return pipeline;
    }

    private static class ClientHandler extends IdleStateAwareChannelUpstreamHandler {

        private final CUserClient mClient;

        ClientHandler(CUserClient client) {
            mClient = client;
        }

        @Override
        public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
            // CUserClient stores its channel only once connect() has returned, and
            // sendUserMessage writes through it, so wait for that (at most a second).
            for (int i = 0; i < 100 && mClient.isClose(); i++) {
                Thread.sleep(10);
            }
            mClient.sendUserMessage();
            if (mClient.mConnectionListener != null) {
                mClient.mConnectionListener.onServerReady();
            }
            super.channelConnected(ctx, e);
        }

        /**
         * A "type":2 message is the sender's file list: it goes to the listener, then the files
         * are fetched from the same host, naming this connection by its local port.
         */
        @Override
        public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
            String jstr = (String) e.getMessage();
            if (ServerPipelineFactory.HEARTBEAT.equals(jstr)) {
                return;
            }
            JSONObject obj = JSON.parseObject(jstr);
            if (obj == null || !Integer.valueOf(2).equals(obj.getInteger("type"))) {
                return;
            }
            MsgFileHead head = JSON.parseObject(jstr, MsgFileHead.class);
            if (head.fileInfo == null) {
                return;
            }
            // The sender's own progress travels in the list; this side counts from zero.
            for (FileInfo info : head.fileInfo) {
                info.fileProgressLength = 0;
            }
            if (mClient.mConnectionListener != null) {
                mClient.mConnectionListener.onReceiveFiles(head.fileInfo);
            }
            int localPort = ((InetSocketAddress) e.getChannel().getLocalAddress()).getPort();
            new FileReceiveClient(mClient.getHost(), localPort, head.fileInfo).start();
        }

        @Override
        public void channelIdle(ChannelHandlerContext ctx, IdleStateEvent e) {
            e.getChannel().write(ServerPipelineFactory.HEARTBEAT);
        }

        @Override
        public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
            if (mClient.mConnectionListener != null) {
                mClient.mConnectionListener.onClose();
            }
            mClient.onClose();
            super.channelClosed(ctx, e);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
            e.getCause().printStackTrace();
            e.getChannel().close();
        }
    }
}
