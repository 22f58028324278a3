package com.ixvatia.netty;

import android.os.Message;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.frame.DelimiterBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.Delimiters;
import org.jboss.netty.handler.codec.string.StringDecoder;
import org.jboss.netty.handler.codec.string.StringEncoder;
import org.jboss.netty.handler.timeout.IdleStateAwareChannelUpstreamHandler;
import org.jboss.netty.handler.timeout.IdleStateEvent;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.CharsetUtil;
import org.jboss.netty.util.Timer;

/**
 * Pipeline of each receiver's connection: one UTF-8 JSON message per line, a heartbeat when
 * nothing was written for a while, MSGServerHandler last.
 */
public class ServerPipelineFactory implements ChannelPipelineFactory {

    /** Sent after HEARTBEAT_SECONDS without a write; both ends drop it. */
    static final String HEARTBEAT = "==";

    static final int HEARTBEAT_SECONDS = 10;

    private static final int MAX_FRAME_LENGTH = 4 * 1024 * 1024;

    private final CUserServer mServer;

    private final Timer mTimer;

    public ServerPipelineFactory(CUserServer server, Timer timer) {
        mServer = server;
        mTimer = timer;
    }

    @Override
    public ChannelPipeline getPipeline() {
        ChannelPipeline pipeline = Channels.pipeline();
        addCodec(pipeline, mTimer);
        pipeline.addLast("state", new ChannelStateHandler(mServer));
        pipeline.addLast("handler", new MSGServerHandler(mServer));
        return pipeline;
    }

    /**
     * Framing, String codec and idle detection, shared with the client. Writes are bare
     * Strings, so the encoder ends each with the newline the decoder splits on.
     */
    static void addCodec(ChannelPipeline pipeline, Timer timer) {
        pipeline.addLast("framer", new DelimiterBasedFrameDecoder(MAX_FRAME_LENGTH,
                Delimiters.lineDelimiter()));
        pipeline.addLast("decoder", new StringDecoder(CharsetUtil.UTF_8));
        pipeline.addLast("encoder", new StringEncoder(CharsetUtil.UTF_8) {
            @Override
            protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg)
                    throws Exception {
                return super.encode(ctx, channel, msg instanceof String ? msg + "\n" : msg);
            }
        });
        pipeline.addLast("idle", new IdleStateHandler(timer, 0, HEARTBEAT_SECONDS, 0));
    }

    /**
     * Keeps ServerChannelGroup in step with the open channels, sends the heartbeat, and posts
     * what 12 with the Channel when a receiver leaves.
     */
    private static class ChannelStateHandler extends IdleStateAwareChannelUpstreamHandler {

        private final CUserServer mServer;

        ChannelStateHandler(CUserServer server) {
            mServer = server;
        }

        @Override
        public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
            ServerChannelGroup.add(e.getChannel());
            super.channelConnected(ctx, e);
        }

        @Override
        public void channelIdle(ChannelHandlerContext ctx, IdleStateEvent e) {
            e.getChannel().write(HEARTBEAT);
        }

        @Override
        public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
            ServerChannelGroup.remove(e.getChannel());
            Message msg = new Message();
            msg.what = 12;
            msg.obj = e.getChannel();
            mServer.mEventBus.post(msg);
            super.channelClosed(ctx, e);
        }
    }
}
