package com.ixvatia.micro_server;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A small HTTP server: the first registered ResUriHandler that matches a request's URI answers it,
 * anything else gets 404. Every connection is closed after its response.
 */
public class MicroServer {
    private final int mPort;
    private final List<ResUriHandler> mHandlers = new ArrayList<ResUriHandler>();
    private ServerSocket mServerSocket;

    public MicroServer(int port) {
        mPort = port;
    }

    public void register(ResUriHandler handler) {
        mHandlers.add(handler);
    }

    /** Binds the port, then accepts on its own thread; each connection is answered on another. */
    public void start() throws IOException {
        mServerSocket = new ServerSocket();
        mServerSocket.setReuseAddress(true);
        mServerSocket.bind(new InetSocketAddress(mPort));
        new Thread("MicroServer:" + mPort) {
            @Override
            public void run() {
                while (true) {
                    final Socket socket;
                    try {
                        socket = mServerSocket.accept();
                    } catch (IOException e) {
                        return; // closed by stop()
                    }
                    new Thread() {
                        @Override
                        public void run() {
                            handle(socket);
                        }
                    }.start();
                }
            }
        }.start();
    }

    /** Frees the port and destroys the handlers. */
    public void stop() {
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (ResUriHandler handler : mHandlers) {
            handler.destroy();
        }
    }

    private void handle(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String requestLine = IOStreamUtils.readLine(in);
            // The headers are skipped up to the blank line (null) or the end of the stream.
            for (String line = requestLine; line != null && line.endsWith("\n"); ) {
                line = IOStreamUtils.readLine(in);
            }
            String[] parts = String.valueOf(requestLine).trim().split(" ");
            String uri = parts.length > 1 ? URLDecoder.decode(parts[1].split("\\?")[0], "UTF-8") : "";
            OutputStream out = socket.getOutputStream();
            for (ResUriHandler handler : mHandlers) {
                if (handler.matches(uri)) {
                    handler.handler(new Request(uri, out));
                    return;
                }
            }
            writeHead(out, "404 Not Found", "text/plain", 9, null);
            out.write("Not Found".getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Writes the status line and headers; extra holds more header lines, each ending in CRLF, or is null. */
    public static void writeHead(OutputStream out, String status, String contentType, long length, String extra)
            throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + contentType + "\r\nContent-Length: " + length
                + "\r\n" + (extra == null ? "" : extra) + "Connection: close\r\n\r\n").getBytes("UTF-8"));
    }
}
