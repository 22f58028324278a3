/*
 * Runs a thread-per-connection HTTP server. start binds the port, and an accept thread gives each
 * socket its own thread. That thread reads the request line and headers into a Session, passes it
 * to the subclass's serve, and writes the returned Response. The Session keeps the buffered socket
 * stream, so parseBody reads the body right after the headers. Temp files made by parseBody are
 * deleted once the response is sent or the request fails, so serve must copy uploads before
 * returning.
 */
package com.ixvatia.server;

import com.ixvatia.micro_server.IOStreamUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small HTTP server: every connection is read on its own thread, handed to serve() as one
 * session and closed after the response. Multipart bodies are parsed by parseBody.
 */
public abstract class NanoHTTPD {

    public enum Method {GET, POST, PUT}

    /** Called while a request body arrives; total is its Content-Length. */
    public interface IUploadProgress {
        void progress(long read, long total);
    }

    public static class ResponseException extends Exception {
        public ResponseException(String message) {
            super(message);
        }
    }

    public interface IHTTPSession {
        String getUri();

        Method getMethod();

        /**
         * Reads the body. For each multipart file field, files gets the temp file paths and params
         * the client's file names under the field name, paired by index; a plain field's value
         * goes to params.
         */
        void parseBody(Map<String, List<String>> files, Map<String, List<String>> params,
                IUploadProgress progress) throws IOException, ResponseException;
    }

    public static class Response {
        public enum Status {
            OK(200, "OK"), INTERNAL_ERROR(500, "Internal Server Error");

            public final int code;
            public final String description;

            Status(int code, String description) {
                this.code = code;
                this.description = description;
            }
        }

        private final Status mStatus;
        private final String mMime;
        private final InputStream mData;

        public Response(Status status, String mime, InputStream data) {
            mStatus = status;
            mMime = mime;
            mData = data;
        }

        public Response(Status status, String mime, String text) {
            this(status, mime, new ByteArrayInputStream(text.getBytes()));
        }

        /** Sends the status line and headers, then the body up to its end; the connection closes. */
        void send(OutputStream out) throws IOException {
            out.write(("HTTP/1.1 " + mStatus.code + " " + mStatus.description + "\r\nContent-Type: " + mMime
                    + "\r\nConnection: close\r\n\r\n").getBytes());
            byte[] buffer = new byte[8192];
            // With no Content-Length header, the end of the stream is the client's only sign that
            // the body is over.
            for (int n; (n = mData.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            mData.close();
            out.flush();
        }
    }

    /**
     * name= must open the text or follow a semicolon, so the name inside filename="..." never
     * matches; in form-data; name="f"; filename="a.txt" it captures f.
     */
    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final int mPort;
    private ServerSocket mServerSocket;

    public NanoHTTPD(int port) {
        mPort = port;
    }

    public abstract Response serve(IHTTPSession session);

    public void start() throws IOException {
        mServerSocket = new ServerSocket();
        mServerSocket.setReuseAddress(true);
        mServerSocket.bind(new InetSocketAddress(mPort));
        new Thread("NanoHTTPD:" + mPort) {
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

    public void stop() {
        try {
            // mServerSocket is set only by start, so start must run first; closing it makes the
            // blocked accept throw, which ends the accept thread.
            mServerSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void handle(Socket socket) {
        Session session = new Session();
        try {
            session.mIn = new BufferedInputStream(socket.getInputStream());
            // String.valueOf turns a null line into "null", which splits to one token and is
            // dropped by the length check below; "GET /a%20b?x=1 HTTP/1.1" splits into three.
            String[] requestLine = String.valueOf(IOStreamUtils.readLine(session.mIn)).trim().split(" ");
            String line;
            while ((line = IOStreamUtils.readLine(session.mIn)) != null && line.endsWith("\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    // Names are trimmed and lowercased, so parseBody looks up "content-length" and
                    // "content-type"; a repeated header keeps its last value, and a line whose
                    // colon is missing or first is skipped.
                    session.mHeaders.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            // The headers are already read, so a malformed request line still consumes them; the
            // socket then closes with no response.
            if (requestLine.length < 2) {
                return;
            }
            // A method other than GET, POST or PUT makes valueOf throw IllegalArgumentException;
            // the catch logs it and the socket closes unanswered.
            session.mMethod = Method.valueOf(requestLine[0]);
            String uri = requestLine[1];
            // The query is cut off before decoding and not kept: "/a%20b?x=1" gives getUri "/a b".
            session.mUri = URLDecoder.decode(uri.contains("?") ? uri.substring(0, uri.indexOf('?')) : uri, "UTF-8");
            serve(session).send(socket.getOutputStream());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This runs after send has written the whole body, so uploaded files stay readable for
            // serve and for the response stream.
            for (File file : session.mTempFiles) {
                file.delete();
            }
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static class Session implements IHTTPSession {
        /**
         * The buffered stream that read the headers; parseBody must keep reading from it, since it
         * may already hold body bytes.
         */
        InputStream mIn;
        String mUri;
        Method mMethod;
        final Map<String, String> mHeaders = new HashMap<String, String>();
        final List<File> mTempFiles = new ArrayList<File>();

        @Override
        public String getUri() {
            return mUri;
        }

        @Override
        public Method getMethod() {
            return mMethod;
        }

        @Override
        public void parseBody(Map<String, List<String>> files, Map<String, List<String>> params,
                IUploadProgress progress) throws IOException, ResponseException {
            // The whole body goes to a temp file first, reporting progress as it arrives.
            String length = mHeaders.get("content-length");
            // With no Content-Length the total is 0, so nothing is read and no part is found; a
            // non-numeric value throws NumberFormatException.
            long total = length == null ? 0 : Long.parseLong(length);
            File body = tempFile();
            OutputStream out = new FileOutputStream(body);
            byte[] buffer = new byte[8192];
            long read = 0;
            while (read < total) {
                int n = mIn.read(buffer, 0, (int) Math.min(buffer.length, total - read));
                // An early end of stream stops reading; read then holds fewer than total bytes,
                // and only those are mapped below.
                if (n == -1) {
                    break;
                }
                out.write(buffer, 0, n);
                read += n;
                if (progress != null) {
                    progress.progress(read, total);
                }
            }
            out.close();
            String type = mHeaders.get("content-type");
            int at = type == null ? -1 : type.indexOf("boundary=");
            // This check comes after the body is stored, so a rejected body is still consumed and
            // its temp file is still removed by handle.
            if (type == null || !type.startsWith("multipart/form-data") || at == -1) {
                throw new ResponseException("Not a multipart/form-data body");
            }
            // 9 is the length of "boundary="; for "multipart/form-data; boundary=abc" the
            // delimiter searched for is "--abc", with quotes removed.
            byte[] boundary = ("--" + type.substring(at + 9).replace("\"", "").trim()).getBytes();
            RandomAccessFile raf = new RandomAccessFile(body, "r");
            MappedByteBuffer data = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, read);
            // A mapping stays usable after its channel is closed, so the file can be closed before
            // data is read.
            raf.close();
            // Each part lies between two boundaries: headers, a blank line, the content, then CRLF.
            int start = indexOf(data, boundary, 0);
            while (start != -1) {
                // The closing "--abc--" also matches as a delimiter, so the last part ends there
                // and the loop stops when no delimiter follows it.
                int next = indexOf(data, boundary, start + boundary.length);
                int headersEnd = indexOf(data, "\r\n\r\n".getBytes(), start);
                // A part with no blank line before the next delimiter ends parsing of it and of
                // every later part.
                if (next == -1 || headersEnd == -1 || headersEnd > next) {
                    break;
                }
                String headers = new String(bytes(data, start + boundary.length, headersEnd), "UTF-8");
                Matcher name = NAME.matcher(headers);
                if (name.find()) {
                    // Skips the 4-byte blank line and drops the CRLF before the next delimiter; an
                    // empty part gives an empty array, because bytes clamps the length at zero.
                    byte[] content = bytes(data, headersEnd + 4, next - 2);
                    Matcher fileName = FILE_NAME.matcher(headers);
                    if (fileName.find()) {
                        File file = tempFile();
                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(content);
                        fos.close();
                        // A field with several files adds one entry per file to both maps, so the
                        // same index pairs a temp path with its client file name.
                        add(files, name.group(1), file.getAbsolutePath());
                        add(params, name.group(1), fileName.group(1));
                    } else {
                        add(params, name.group(1), new String(content, "UTF-8"));
                    }
                }
                start = next;
            }
        }

        private File tempFile() throws IOException {
            File file = File.createTempFile("NanoHTTPD-", "");
            mTempFiles.add(file);
            return file;
        }

        private static void add(Map<String, List<String>> map, String key, String value) {
            if (!map.containsKey(key)) {
                map.put(key, new ArrayList<String>());
            }
            map.get(key).add(value);
        }

        private static byte[] bytes(MappedByteBuffer data, int from, int to) {
            byte[] bytes = new byte[Math.max(0, to - from)];
            // Moves the buffer's position, while indexOf reads at absolute indexes and leaves the
            // position alone.
            data.position(from);
            data.get(bytes);
            return bytes;
        }

        private static int indexOf(MappedByteBuffer data, byte[] pattern, int from) {
            // Tries each start from the given offset and returns the first full match, or -1 when
            // none fits before the limit.
            for (int i = from; i <= data.limit() - pattern.length; i++) {
                int j = 0;
                while (j < pattern.length && data.get(i + j) == pattern[j]) {
                    j++;
                }
                if (j == pattern.length) {
                    return i;
                }
            }
            return -1;
        }
    }
}
