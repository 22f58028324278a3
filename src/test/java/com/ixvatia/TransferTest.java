/*
 * Runs a whole send from one screen to another over loopback, then tests the servers underneath
 * directly. The first test starts WIFISendProgressActivity with a file and a folder and makes
 * Robolectric's Wi-Fi shadow show and join that sender's hotspot. It then hands the receiver a
 * gateway, waits for ReceiCompleteActivity and compares bytes and history rows. The second test
 * drives CUserServer by hand: a client joins on port 12301, files are fetched from port 12302 by
 * the control connection's local port, and EventBus messages 11 and 12 follow the join and the
 * leave. Both tests depend on the static ShareList and on those fixed ports.
 */
package com.ixvatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.ixvatia.db.ShareFileHistroyObj;
import com.ixvatia.netty.CUserServer;
import com.ixvatia.netty.ServerChannelGroup;
import com.ixvatia.obj.FileInfo;
import com.ixvatia.obj.MsgFileHead;
import com.ixvatia.obj.MsgUserInfo;
import com.ixvatia.server.ShareList;
import com.ixvatia.tools.Constant;
import com.ixvatia.tools.Utils;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jboss.netty.channel.Channel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowWifiManager;

/** Sending and receiving end to end over loopback, and the rules of the control and file servers. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void chosenFilesArriveWholeOnTheReceiver() throws Exception {
        File file = new File(app.getCacheDir(), "a.bin");
        File dir = new File(app.getCacheDir(), "album");
        // Sizes of 300000 and 5000 bytes give distinct, seeded contents for the loose file and for
        // the file inside the folder.
        byte[] a = write(file, 300000);
        byte[] b = write(new File(dir, "b.txt"), 5000);
        // ShareList is static, so entries left by earlier tests are dropped before this one adds
        // its two.
        ShareList.clearFiles();
        ShareList.addFile(info(file));
        ShareList.addFile(info(dir));
        ActivityController<WIFISendProgressActivity> sender =
                Robolectric.buildActivity(WIFISendProgressActivity.class).setup();

        // The platform shows the receiver one sender's hotspot.
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager wifi = shadowOf(wm);
        ScanResult result = new ScanResult();
        // Naming the scanned hotspot after this app's own soft AP name makes it look like a sender
        // to the receive screen.
        result.SSID = Utils.getSoftAPName();
        result.BSSID = "02:00:00:00:00:01";
        wifi.setScanResults(Arrays.asList(result));
        ActivityController<WIFIReceiveActivity> receiver =
                Robolectric.buildActivity(WIFIReceiveActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver has joined the hotspot (Robolectric's reconnect): the gateway is the sender.
        assertEquals("\"" + result.SSID + "\"", wm.getConnectionInfo().getSSID());
        // A DhcpInfo whose gateway is still zero is installed before the connected broadcast; the
        // gateway is filled in only afterwards.
        DhcpInfo dhcp = new DhcpInfo();
        wifi.setDhcpInfo(dhcp);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
                WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED)));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        dhcp.gateway = 0x0100007f; // 127.0.0.1, given a moment after the join

        Intent next = null;
        // Polls up to 400 times 50 ms, about twenty seconds, advancing the main looper by the same
        // step, until the receiver starts its complete screen.
        for (int i = 0; i < 400 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            next = shadowOf(receiver.get()).getNextStartedActivity();
        }
        assertEquals(ReceiCompleteActivity.class.getName(), next.getComponent().getClassName());
        assertArrayEquals(a, Files.readAllBytes(new File(Constant.BASE_PATH + "a.bin").toPath()));
        // The folder arrives under its own name, so b.txt lands in album below BASE_PATH.
        assertArrayEquals(b, Files.readAllBytes(new File(Constant.BASE_PATH + "album/b.txt").toPath()));
        // Both ends record the file and the folder.
        assertEquals("[a.bin, album]", historyNames(0));
        assertEquals("[a.bin, album]", historyNames(1));
        // Sound is on: a beep when the receiver joined and when its files were all sent.
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        receiver.pause().stop().destroy();
        sender.pause().stop().destroy();
        ShareList.clearFiles();
    }

    @Test
    public void filesGoOnlyToTheirReceiverALeaverIsReportedAndTheServerBindsAgain() throws Exception {
        // Events collects every Message posted on the default EventBus while it is registered.
        Events events = new Events();
        EventBus.getDefault().register(events);
        File offered = new File(app.getCacheDir(), "x.txt");
        byte[] x = write(offered, 10);
        write(new File(app.getCacheDir(), "y.txt"), 10);
        // CUserServer takes the control port, and its file server answers on 12302, as fetch
        // shows.
        CUserServer server = new CUserServer(12301);
        server.run();
        try {
            Socket control = join();
            // Message 11 carries the joined client's Channel in obj, and the channel group then
            // holds exactly that one.
            Channel channel = (Channel) await(events, 11).obj;
            assertEquals(Arrays.asList(channel), new ArrayList<Channel>(ServerChannelGroup.getUserInfos()));
            MsgFileHead head = new MsgFileHead();
            head.fileInfo = Arrays.asList(info(offered));
            CUserServer.sendMessage(channel, head);
            BufferedReader lines = new BufferedReader(new InputStreamReader(control.getInputStream(), "UTF-8"));
            // Skipping heartbeats until the head line arrives orders every fetch after the head.
            while ("==".equals(lines.readLine())) { // the head is recorded before it is written
            }
            // The client's local port identifies this receiver to the file server.
            int port = control.getLocalPort();
            // Only the offered file is served, and only to the port of the connection it was
            // offered on: an unoffered path and a port one higher both get a negative length.
            assertArrayEquals(x, fetch(port, offered.getPath()));
            assertEquals(null, fetch(port, new File(app.getCacheDir(), "y.txt").getPath()));
            assertEquals(null, fetch(port + 1, offered.getPath()));

            control.close();
            // Closing the socket posts message 12 with the same channel and removes it from the
            // group.
            assertEquals(channel, await(events, 12).obj);
            assertTrue(ServerChannelGroup.getUserInfos().isEmpty());

            // Closed, the server frees both ports, and the next one (a later send) binds them.
            server.close();
            // Each port must refuse connections; a successful connect throws the AssertionError,
            // which the ConnectException catch does not swallow.
            for (int p : new int[] {12301, 12302}) {
                try {
                    new Socket("127.0.0.1", p).close();
                    throw new AssertionError("port " + p + " still open");
                } catch (ConnectException expected) {
                }
            }
            server = new CUserServer(12301);
            server.run();
            // await never removes what it finds, so old messages are dropped before waiting for
            // the new join.
            events.got.clear();
            join().close();
            await(events, 11);
        } finally {
            server.close();
            EventBus.getDefault().unregister(events);
        }
    }

    /**
     * Connects and sends the join line, but does not wait for the server to handle it.
     */
    private static Socket join() throws IOException {
        Socket control = new Socket("127.0.0.1", 12301);
        MsgUserInfo user = new MsgUserInfo();
        user.userName = "Bob";
        control.getOutputStream().write((JSON.toJSONString(user) + "\n").getBytes("UTF-8"));
        return control;
    }

    /**
     * EventBus delivers to a public method named onEvent by parameter type, so this class receives
     * every posted Message.
     */
    public static class Events {
        /**
         * Posts can come from server threads while await iterates; a copy-on-write list lets both
         * proceed without a ConcurrentModificationException.
         */
        final List<Message> got = new CopyOnWriteArrayList<Message>();

        public void onEvent(Message msg) {
            got.add(msg);
        }
    }

    /**
     * Checks every 30 ms, for up to 100 rounds or about three seconds, and returns the earliest
     * collected message with that what.
     */
    private static Message await(Events events, int what) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Message msg : events.got) {
                if (msg.what == what) {
                    return msg;
                }
            }
            Thread.sleep(30);
        }
        throw new AssertionError("no message " + what);
    }

    /** One request to the file server: the bytes, or null when refused. */
    private static byte[] fetch(int controlPort, String path) throws IOException {
        // The request is the control port as an int and the path in writeUTF form; the reply
        // starts with a long length, and a negative length means refused.
        try (Socket socket = new Socket("127.0.0.1", 12302)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(controlPort);
            out.writeUTF(path);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            long length = in.readLong();
            if (length < 0) {
                return null;
            }
            byte[] data = new byte[(int) length];
            in.readFully(data);
            return data;
        }
    }

    /**
     * Collects the file names of the history rows of one type into a TreeSet, so duplicates
     * collapse and the output is sorted, such as [a.bin, album].
     */
    private String historyNames(int type) {
        TreeSet<String> names = new TreeSet<String>();
        for (ShareFileHistroyObj row : IxvaTiaApplication.db.findAllByWhere(
                ShareFileHistroyObj.class, "type = ?", new String[] {String.valueOf(type)}, null)) {
            names.add(row.fileName);
        }
        return names.toString();
    }

    private static byte[] write(File file, int size) throws IOException {
        byte[] data = new byte[size];
        // Seeding Random with the size makes the content repeatable from run to run.
        new Random(size).nextBytes(data);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return data;
    }

    private static FileInfo info(File file) {
        FileInfo info = new FileInfo();
        info.fileName = file.getName();
        info.filePath = file.getPath();
        info.IsDir = file.isDirectory();
        info.fileSize = file.length();
        return info;
    }
}
