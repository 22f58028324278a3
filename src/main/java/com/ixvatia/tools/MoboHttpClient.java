/*
 * Sends form fields as a URL-encoded POST over HttpURLConnection and returns the response body as
 * UTF-8 text; the one shared instance holds no state.
 */
package com.ixvatia.tools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts form fields (application/x-www-form-urlencoded) and returns the response body.
 */
public class MoboHttpClient {

    private static final MoboHttpClient sInstance = new MoboHttpClient();

    public static MoboHttpClient getInstance() {
        return sInstance;
    }

    /**
     * Throws on a network error or an HTTP error status.
     */
    public String executePostHttp(String url, HashMap<String, String> params) throws Exception {
        StringBuilder form = new StringBuilder();
        // Pairs are joined in the HashMap's iteration order, and URLEncoder turns spaces into +,
        // so {a=1, b=x y} may give "a=1&b=x+y"; a null key or value throws.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0)
                form.append('&');
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        byte[] body = form.toString().getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The exact byte count goes out as Content-Length, so the whole body must be written
            // before the response is read.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            // getInputStream throws IOException for an error status, so only a success body is
            // returned.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1)
                result.write(buf, 0, n);
            in.close();
            return result.toString("UTF-8");
        } finally {
            // Runs on success and on failure alike, releasing the connection.
            conn.disconnect();
        }
    }
}
