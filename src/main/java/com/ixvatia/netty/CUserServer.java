/*
 * Runs a Netty TCP message server on the given port together with a FileTransferServer on
 * FileReceiveClient.PORT, and tracks file transfer results per connection. The constructor
 * configures a ServerBootstrap with ServerPipelineFactory, passing it this server and the timer.
 * run binds the port and starts the file server, and close tears both down. sendMessage sends a
 * MsgFileHead to a channel as JSON and records a FileResult for that channel in the static
 * userFiles map. setResult updates that entry, and getResult reads it, saving history and logging
 * an analytics event for each finished file.
 */
package com.ixvatia.netty;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.ixvatia.IxvaTiaApplication;
import com.ixvatia.obj.FileInfo;
import com.ixvatia.obj.FileResult;
import com.ixvatia.obj.MsgFileHead;
import com.ixvatia.server.FileReceiveClient;
import com.ixvatia.server.FileTransferServer;
import com.ixvatia.tools.DBUtils;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

public class CUserServer {

    static {
        // On API level 8 and below, the JVM is told to prefer IPv4 before any socket is created.
        // Any failure while doing so is ignored.
        try {
            if (Build.VERSION.SDK_INT <= 8) {
                System.setProperty("java.net.preferIPv4Stack", "true");
                System.setProperty("java.net.preferIPv6Addresses", "false");
            }
        } catch (Throwable ignored) {

        }
    }

    private static final String TAG = "IxvaTia";

    private final int port;

    private FileTransferServer fileServer;

    private ChannelGroup allChannels = new DefaultChannelGroup();

    private ServerBootstrap bootstrap;

    /**
     * Static, so a single pool serves the static sendMessage for every CUserServer instance.
     */
    public static final ExecutorService serverExector = Executors.newCachedThreadPool();

    EventBus mEventBus = EventBus.getDefault();

    public CUserServer(int port) {
        this.port = port;

        bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
                Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        // Set up the default event pipeline.

        bootstrap.setPipelineFactory(new ServerPipelineFactory(this, timer));

        // The child. prefix applies these options to each accepted connection rather than to the
        // listening socket.
        bootstrap.setOption("child.tcpNoDelay", true);
        bootstrap.setOption("child.keepAlive", true);

        fileServer = new FileTransferServer(this, FileReceiveClient.PORT);
    }

    /**
     * Shutdown order: file server, then all channels (waited on), then ServerChannelGroup, then
     * the bootstrap's thread pools, then the timer. An exception skips the remaining steps
     * silently.
     */
    public void close() {
        try {
            fileServer.close();
            if (allChannels != null) {
                allChannels.close().awaitUninterruptibly();
            }
            ServerChannelGroup.close();
            if (bootstrap != null) {
                bootstrap.releaseExternalResources();
            }
            timer.stop();
        } catch (Exception ex) {
        }
    }

    /**
     * Instance initializers run before the constructor body, so timer is already set when the
     * constructor hands it to ServerPipelineFactory, even though it is declared further down.
     */
    private Timer timer = new HashedWheelTimer();

    public static void sendMessage(Channel connection, Object obj) {
        // Does nothing unless the channel is connected and obj is non-null. The actual write
        // happens later on serverExector.
        if (connection != null && connection.isConnected() && obj != null) {
            serverExector.execute(new SendMessageRunnable(connection, obj));
        }
    }

    private static class SendMessageRunnable implements Runnable {

        private Object mObj;

        private Channel mConnnection;

        public SendMessageRunnable(Channel connection, Object obj) {
            mObj = obj;
            mConnnection = connection;
        }

        @Override
        public void run() {
            if (mConnnection != null) {
                // The cast requires obj to be a MsgFileHead. Any other type throws on the pool
                // thread, and nothing is sent.
                MsgFileHead msg = (MsgFileHead) mObj;
                FileResult result = new FileResult();
                result.addInfos(msg.fileInfo);
                // The result is registered before the write, so setResult and getResult see the
                // new file list once the header goes out. A later send on the same channel
                // replaces the earlier entry.
                userFiles.put(mConnnection, result);
                String jsonString = JSON.toJSONString(mObj);
                Log.v(TAG, "SendMessageRunnable：" + jsonString);
                mConnnection.write(jsonString);
            }
        }

    };

    public void run() {
        try {
            /** 绑定一个本地端口. */
            bootstrap.bind(new InetSocketAddress(port));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.v(TAG, "Netty服务器端接收消息服务开启成功,端口号为：" + port);
        fileServer.start();
    }

    /**
     * Static, so entries are shared by every instance. The map is keyed by channel and starts with
     * capacity 4.
     */
    static ConcurrentHashMap<Channel, FileResult> userFiles = new ConcurrentHashMap<Channel, FileResult>(
            4);

    public void setResult(Channel channel, FileInfo info, boolean done, long currentLength) {
        // Ignored when no header has been sent on the channel, because no FileResult exists for it
        // yet.
        FileResult result = userFiles.get(channel);
        if (result != null) {
            result.setResult(info, done, currentLength);
        }
    }

    public FileResult getResult(Channel channel) {
        // Each call walks every file state, saving history and logging an event for each finished
        // file. Calling it again repeats those side effects.
        FileResult result = userFiles.get(channel);
        if (result != null) {

            Collection<FileResult.FileState> results = result.results.values();
            for (FileResult.FileState state : results) {
                FileInfo info = state.info;
                String relativePath = info.relativePath;
                if (state.done) {
                    Log.e(TAG, "getResult：" + state.info.fileName);
                    // History is saved only when the relative path is empty or equals the file
                    // name. For example, relativePath "a.jpg" with fileName "a.jpg" is saved, but
                    // "dir/a.jpg" is not.
                    if (TextUtils.isEmpty(relativePath)) {
                        DBUtils.saveFileHistoryInfo(DBUtils.buildShareFileHistroyObj(info, 1));
                    } else {
                        if (relativePath.equals(info.fileName)) {
                            DBUtils.saveFileHistoryInfo(DBUtils.buildShareFileHistroyObj(info, 1));
                        }
                    }
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("filename", state.info.fileName);
                    MobclickAgent.onEvent(IxvaTiaApplication.getInstance(),
                            "SEND_SUCCESS", params);
                }
            }
        }
        return result;
    }
}
