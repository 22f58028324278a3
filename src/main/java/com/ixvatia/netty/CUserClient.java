/*
 * Opens a Netty TCP client connection to a fixed host and writes text messages over it, such as
 * the user info serialized to JSON. connect and sendMessage each queue a task on one cached thread
 * pool, so neither call blocks the caller. The connect task builds a ClientBootstrap with
 * CUserClientPipelineFactory and the shared timer, then stores the resulting channel. Send tasks
 * write to whatever channel is stored when they run.
 */
package com.ixvatia.netty;

import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.ixvatia.obj.MsgUserInfo;
import com.ixvatia.server.ClientConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

public class CUserClient {

    static {
        try {
            if (Build.VERSION.SDK_INT <= 8) {
                System.setProperty("java.net.preferIPv4Stack", "true");
                System.setProperty("java.net.preferIPv6Addresses", "false");
            }
        } catch (Throwable ignored) {

        }
    }

    private String mHost;

    private Channel channel;

    private MsgUserInfo mInfo;

    ClientConnection.IClientConnectionListener mConnectionListener;

    /**
     * A cached pool, so connect and send tasks may run at the same time on separate threads and in
     * no fixed order.
     */
    private ExecutorService exector = Executors.newCachedThreadPool();

    public CUserClient(MsgUserInfo info, String host) {
        mInfo = info;
        mHost = host;
    }

    public String getHost() {
        return mHost;
    }

    public void setConnectionListener(ClientConnection.IClientConnectionListener listener) {
        mConnectionListener = listener;
    }

    public void connect(int port) {
        exector.execute(new ConnectRunnable(this, port));
    }

    private class ConnectRunnable implements Runnable {
        int mPort;

        CUserClient mClient;

        public ConnectRunnable(CUserClient client, int port) {
            mPort = port;
            mClient = client;
        }

        @Override
        public void run() {
            try {
                mClient.run(mHost, mPort);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    public boolean isClose() {
        // True before the connect task has stored a channel, and also after that channel
        // disconnects.
        return channel == null || !channel.isConnected();
    }

    public void sendMessage(String message) {
        exector.execute(new SendMessageRunnable(this, message));
    }


    private static class SendMessageRunnable implements Runnable {

        private String mMessage;

        private CUserClient mClient;

        public SendMessageRunnable(CUserClient client, String message) {
            mMessage = message;
            mClient = client;
        }

        @Override
        public void run() {
            try {
                mClient.channel.write(mMessage);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    };

    public void sendUserMessage() {
        if (mInfo != null) {
            String jsonString = JSON.toJSONString(mInfo);
            sendMessage(jsonString);
        }
    }

    /**
     * Shared with the pipeline factory. Only onClose stops it; close leaves it running.
     */
    Timer timer = new HashedWheelTimer();

    void onClose() {
        timer.stop();
        if (channel != null) {
            channel.close();
        }
    }

    public void close() {
        if (channel != null) {
            channel.close();
        }
    }

    /**
     * Blocks the pool thread until the connection attempt ends. channel is set whether the attempt
     * succeeds or fails, so isClose then reports whether it is actually connected.
     */
    private void run(String host, int port) throws IOException {

        // Configure the client.
        ClientBootstrap bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(
                Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));

        // Set up the pipeline factory.
        bootstrap.setPipelineFactory(new CUserClientPipelineFactory(this, timer));

        // Start the connection attempt.
        ChannelFuture future = bootstrap.connect(new InetSocketAddress(host, port));

        // Wait until the connection attempt succeeds or fails.
        channel = future.awaitUninterruptibly().getChannel();
    }

}
