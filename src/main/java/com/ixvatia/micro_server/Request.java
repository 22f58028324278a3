package com.ixvatia.micro_server;

import java.io.OutputStream;

/**
 * One request as a handler sees it: its decoded URI, and the socket's output stream that the whole
 * response is written to.
 */
public class Request {
    private final String mUri;
    private final OutputStream mOutputStream;

    public Request(String uri, OutputStream outputStream) {
        mUri = uri;
        mOutputStream = outputStream;
    }

    public String getUri() {
        return mUri;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }
}
