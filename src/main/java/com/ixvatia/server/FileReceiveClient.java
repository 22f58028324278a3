/*
 * Runs as one thread per file list, taking entries in list order and opening a new socket to the
 * sender's PORT for each. While running, the thread sits in sClients, so closeAllClient can set
 * mClosed and close the current socket. Closing the socket makes the blocking read fail, and the
 * loop ends through the IOException. Any IOException, including a short transfer, also stops the
 * remaining entries. Progress is written into the same FileInfo objects the listener received, so
 * a screen holding them sees the counts change.
 */
package com.ixvatia.server;

import android.text.TextUtils;
import android.util.Log;

import com.ixvatia.obj.FileInfo;
import com.ixvatia.tools.Constant;
import com.ixvatia.tools.DBUtils;
import com.ixvatia.tools.MediaScanner;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads the entries of one MsgFileHead, one after another, from the sender's
 * FileTransferServer into Constant.BASE_PATH (a folder's entries under their relativePath).
 */
public class FileReceiveClient extends Thread {

    private static final String TAG = "FileReceiveClient";

    public static final int PORT = 12302;

    private static final List<FileReceiveClient> sClients = new CopyOnWriteArrayList<FileReceiveClient>();

    private final String mHost;

    private final int mControlPort;

    private final List<FileInfo> mInfos;

    private volatile boolean mClosed;

    private volatile Socket mSocket;

    /**
     * @param controlPort the local port of this receiver's control connection, which tells the
     *                    sender whose file list to serve
     */
    public FileReceiveClient(String host, int controlPort, List<FileInfo> infos) {
        mHost = host;
        mControlPort = controlPort;
        mInfos = infos;
    }

    @Override
    public void run() {
        sClients.add(this);
        try {
            for (FileInfo info : mInfos) {
                if (mClosed) {
                    break;
                }
                receive(info);
            }
        } catch (IOException e) {
            Log.w(TAG, "receive", e);
        } finally {
            sClients.remove(this);
        }
    }

    /**
     * Fetches one entry, updating its fileProgressLength as bytes arrive. When done, the entry's
     * filePath becomes the local one; a file goes to the media scanner, and a top-level entry
     * (no relativePath, or its own name) to the received history.
     */
    private void receive(FileInfo info) throws IOException {
        // A single file "a.jpg" lands at BASE_PATH + "a.jpg"; a folder entry with relativePath
        // "Photos/a.jpg" lands at BASE_PATH + "Photos/a.jpg".
        String name = TextUtils.isEmpty(info.relativePath) ? info.fileName : info.relativePath;
        File target = new File(Constant.BASE_PATH + name);
        Socket socket = new Socket(mHost, PORT);
        mSocket = socket;
        try {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // This order must match FileTransferServer.send: the int port, then the UTF path. The
            // path is the sender's own filePath, the key the sender's FileResult uses.
            out.writeInt(mControlPort);
            out.writeUTF(info.filePath);
            out.flush();
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            long length = in.readLong();
            // -1 means the sender did not offer this path to this receiver; only this entry is
            // skipped.
            if (length < 0) {
                Log.w(TAG, "refused: " + info.filePath);
                return;
            }
            // The sender answers 0 for a directory and sends no bytes, so only the folder is
            // created.
            if (info.IsDir) {
                target.mkdirs();
            } else {
                target.getParentFile().mkdirs();
                info.fileSize = length;
                OutputStream fout = new FileOutputStream(target);
                long done = 0;
                try {
                    byte[] buffer = new byte[64 * 1024];
                    int n;
                    // Each read asks for at most the remaining bytes, so the loop stops exactly at
                    // length. For length 100000, the first read asks 65536 and the second asks
                    // 34464. A read returning -1 ends it early.
                    while (done < length
                            && (n = in.read(buffer, 0, (int) Math.min(buffer.length, length - done))) > 0) {
                        fout.write(buffer, 0, n);
                        done += n;
                        info.fileProgressLength = done;
                    }
                } finally {
                    fout.close();
                }
                // A partial file stays on disk, and the exception ends run(), so later entries are
                // not fetched.
                if (done < length) {
                    throw new IOException("closed after " + done + " of " + length + " bytes");
                }
                MediaScanner.INSTANCE.scannFile(target.getPath());
            }
            // filePath is rewritten only after success, so the history row and later readers get
            // the local path.
            info.filePath = target.getPath();
            if (TextUtils.isEmpty(info.relativePath) || info.relativePath.equals(info.fileName)) {
                DBUtils.saveFileHistoryInfo(DBUtils.buildShareFileHistroyObj(info, 0));
            }
        } finally {
            socket.close();
        }
    }

    /**
     * The flag is set before the socket close, so run() stops before the next entry even if no
     * socket is open yet.
     */
    private void close() {
        mClosed = true;
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Stops every running download.
     */
    public static void closeAllClient() {
        for (FileReceiveClient client : sClients) {
            client.close();
        }
    }
}
