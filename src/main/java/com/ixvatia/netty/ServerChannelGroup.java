package com.ixvatia.netty;

import com.ixvatia.obj.FileResult;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jboss.netty.channel.Channel;

/**
 * The receivers connected to the control server, in the order they connected.
 */
public class ServerChannelGroup {

    private static final CopyOnWriteArraySet<Channel> sChannels = new CopyOnWriteArraySet<Channel>();

    static void add(Channel channel) {
        sChannels.add(channel);
    }

    static void remove(Channel channel) {
        sChannels.remove(channel);
    }

    /**
     * The channels whose user info (ClientAttacheObject) has arrived.
     */
    public static Collection<Channel> getUserInfos() {
        List<Channel> users = new ArrayList<Channel>();
        for (Channel channel : sChannels) {
            if (channel.getAttachment() instanceof ClientAttacheObject) {
                users.add(channel);
            }
        }
        return users;
    }

    /**
     * The channel whose peer is address:port, or null.
     */
    public static Channel getChannel(InetAddress address, int port) {
        for (Channel channel : sChannels) {
            InetSocketAddress remote = (InetSocketAddress) channel.getRemoteAddress();
            if (remote != null && remote.getPort() == port && remote.getAddress().equals(address)) {
                return channel;
            }
        }
        return null;
    }

    /**
     * The files last offered to that channel (CUserServer.sendMessage), or null.
     */
    public static FileResult getFiles(Channel channel) {
        return channel == null ? null : CUserServer.userFiles.get(channel);
    }

    /**
     * Closes every receiver's channel.
     */
    public static void close() {
        for (Channel channel : sChannels) {
            channel.close();
        }
        sChannels.clear();
    }
}
