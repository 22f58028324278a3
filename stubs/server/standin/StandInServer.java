// Stand-in for the two outside servers the app names by host: the ad recommendation server
// (ad.recommend.example) and the feedback server (server.feedback.example). stubs/hosts maps both
// names to 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Answers on loopback port 80: GET /recommend with the ads of stubs/recommend.json, GET
 * /recommend_log with an empty 200, GET /icon/... and /pic/... with the ad art stubs/ad_art.png,
 * and POST /android/userFeedback.htm with code 100 when the form fields mail and Feedback_content
 * are non-empty, else code 0. Other requests get 404.
 */
public class StandInServer {
    private static final String AD_HOST = "ad.recommend.example";
    private static final String FEEDBACK_HOST = "server.feedback.example";
    private static final File RECOMMEND_FILE = new File("stubs/recommend.json");
    private static final File AD_ART_FILE = new File("stubs/ad_art.png");

    private static HttpServer sServer;

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() {
        if (sServer != null) {
            return;
        }
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    try {
                        answer(exchange);
                    } finally {
                        exchange.close();
                    }
                }
            });
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            sServer = server;
        } catch (BindException e) {
            // Another process (e.g. a parallel test run) already serves the same answers on port 80.
            System.err.println("stand-in server: port 80 in use, using the one already running");
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server could not bind port 80", e);
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        if (AD_HOST.equals(host) && "/recommend".equals(path)) {
            send(exchange, 200, Files.readAllBytes(RECOMMEND_FILE.toPath()));
        } else if (AD_HOST.equals(host) && "/recommend_log".equals(path)) {
            send(exchange, 200, new byte[0]);
        } else if (AD_HOST.equals(host) && (path.startsWith("/icon/") || path.startsWith("/pic/"))) {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            send(exchange, 200, Files.readAllBytes(AD_ART_FILE.toPath()));
        } else if (FEEDBACK_HOST.equals(host) && "/android/userFeedback.htm".equals(path)
                && "POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
            boolean complete = notEmpty(form.get("mail")) && notEmpty(form.get("Feedback_content"));
            String json = "{\"data\":{\"code\":" + (complete ? 100 : 0) + "}}";
            send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /** Decodes an application/x-www-form-urlencoded body. */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().putIfAbsent("Content-Type", List.of("application/json; charset=utf-8"));
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = exchange.getResponseBody();
            os.write(body);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in server on 127.0.0.1:80");
        Thread.currentThread().join();
    }
}
