/*
 * Accepts each receiver request on its own thread and hands the connection to
 * CUserServer.serverExector, where send() answers one entry. The receiver's control Channel is
 * found in ServerChannelGroup by peer address and the port the receiver sent. The path is then
 * looked up in that channel's FileResult, so only paths offered to that receiver are served.
 * Progress goes to mServer.setResult; once every entry of the FileResult is done, the history is
 * recorded and MSG_FILES_SENT is posted. mSockets holds the open transfers so close() can end
 * them.
 */
package com.ixvatia.server;

import android.os.Message;
import android.util.Log;

import com.ixvatia.netty.CUserServer;
import com.ixvatia.netty.ServerChannelGroup;
import com.ixvatia.obj.FileInfo;
import com.ixvatia.obj.FileResult;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jboss.netty.channel.Channel;

/**
 * Serves the files of each receiver's MsgFileHead. One entry per connection: the receiver writes
 * the local port of its control connection (int) and the entry's filePath (UTF); the answer is
 * the length (long, -1 when the entry was not offered to that receiver), then the bytes.
 */
public class FileTransferServer {

    private static final String TAG = "FileTransferServer";

    /** Posted (obj = the Channel) once all files of a receiver are sent. */
    public static final int MSG_FILES_SENT = 13;

    private final CUserServer mServer;

    private final int mPort;

    private ServerSocket mServerSocket;

    private final Set<Socket> mSockets = new CopyOnWriteArraySet<Socket>();

    public FileTransferServer(CUserServer server, int port) {
        mServer = server;
        mPort = port;
    }

    /**
     * Binds the port at once, then accepts on its own thread.
     */
    public void start() {
        final ServerSocket serverSocket;
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            // Reuse lets a restarted server bind while old connections linger. On a bind failure
            // mServerSocket stays unset and nothing is served.
            serverSocket.bind(new InetSocketAddress(mPort));
        } catch (IOException e) {
            Log.e(TAG, "bind " + mPort, e);
            return;
        }
        mServerSocket = serverSocket;
        new Thread(TAG) {
            @Override
            public void run() {
                // accept() throws once close() shuts the server socket, which breaks the loop.
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        CUserServer.serverExector.execute(new Runnable() {
                            @Override
                            public void run() {
                                send(socket);
                            }
                        });
                    } catch (IOException e) {
                        break;
                    }
                }
            }
        }.start();
    }

    public void close() {
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
            }
            for (Socket socket : mSockets) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }

    private void send(Socket socket) {
        mSockets.add(socket);
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            int peerPort = in.readInt();
            String path = in.readUTF();
            // The receiver sends the local port of its control connection, which is that channel's
            // remote port here. A wrong port or unknown host gives a null channel, then a null
            // result, then -1.
            Channel channel = ServerChannelGroup.getChannel(socket.getInetAddress(), peerPort);
            FileResult result = ServerChannelGroup.getFiles(channel);
            FileResult.FileState state = result == null ? null : result.results.get(path);
            if (state == null) {
                out.writeLong(-1);
                out.flush();
                return;
            }
            FileInfo info = state.info;
            long done = 0;
            if (info.IsDir) {
                out.writeLong(0);
            } else {
                File file = new File(path);
                // A directory answered 0 above, and the receiver only makes the folder.
                out.writeLong(file.length());
                InputStream fin = new BufferedInputStream(new FileInputStream(file));
                try {
                    byte[] buffer = new byte[64 * 1024];
                    int n;
                    while ((n = fin.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Progress is reported after every chunk with done still false; only the
                        // step after the loop marks the entry done.
                        mServer.setResult(channel, info, false, done);
                    }
                } finally {
                    fin.close();
                }
            }
            // The BufferedOutputStream may still hold the tail of the file; the socket is closed
            // in finally without flushing, so this flush is needed.
            out.flush();
            mServer.setResult(channel, info, true, done);
            // With three entries where two are done and this one just finished, the loop passes
            // and the receiver's list is complete. Otherwise this thread returns, and the check is
            // left to whichever send finishes last.
            for (FileResult.FileState s : result.results.values()) {
                if (!s.done) {
                    return;
                }
            }
            // All entries of this receiver are done: record the sent history.
            mServer.getResult(channel);
            // Posted on the default EventBus with the Channel as obj, which AudioModule answers
            // with a beep.
            Message msg = new Message();
            msg.what = MSG_FILES_SENT;
            msg.obj = channel;
            EventBus.getDefault().post(msg);
        } catch (IOException e) {
            Log.w(TAG, "send", e);
        } finally {
            // Removed in finally so close() only touches transfers still running.
            mSockets.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}
