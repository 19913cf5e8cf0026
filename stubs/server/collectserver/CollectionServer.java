package collectserver;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the collection server (outside code, not in this repo), for tests and the example:
 * an HTTP server on 127.0.0.1 at a free port. POST /config answers the config JSON given with
 * setConfig for the "mid" of the request's JSON body (the form ConfigUtils.jsonToModuleConfig
 * reads; param names plain as "name::", or encrypted by calling SecUtils.encryptData in the same
 * process), or 404 when it has none. Every other POST is an upload: it is recorded and answered
 * 200 {"code":0}, or 500 while setFailUploads(true).
 */
public final class CollectionServer {
    private final Map<String, String> configs = new ConcurrentHashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final AtomicInteger configRequestCount = new AtomicInteger();
    private volatile boolean failUploads;
    private HttpServer server;

    /**
     * An upload as received.
     */
    public static final class Request {
        private final String path;
        private final String query;
        private final byte[] body;

        Request(String path, String query, byte[] body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String getPath() {
            return path;
        }

        /**
         * The raw query, or null when the URL has none.
         */
        public String getQuery() {
            return query;
        }

        public byte[] getBody() {
            return body;
        }
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    handleExchange(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The base URL, such as "http://127.0.0.1:40123".
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setConfig(String moduleId, String json) {
        configs.put(moduleId, json);
    }

    public void setFailUploads(boolean fail) {
        failUploads = fail;
    }

    /**
     * The uploads received so far, failed ones too, in order.
     */
    public List<Request> getRequests() {
        return new ArrayList<>(requests);
    }

    public int getConfigRequestCount() {
        return configRequestCount.get();
    }

    private void handleExchange(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        if ("/config".equals(path)) {
            configRequestCount.incrementAndGet();
            String moduleId = JsonParser.parseString(new String(body, StandardCharsets.UTF_8))
                    .getAsJsonObject().get("mid").getAsString();
            String config = configs.get(moduleId);
            if (config == null) {
                send(exchange, 404, "");
            } else {
                send(exchange, 200, config);
            }
            return;
        }
        requests.add(new Request(path, exchange.getRequestURI().getRawQuery(), body));
        if (failUploads) {
            send(exchange, 500, "");
        } else {
            send(exchange, 200, "{\"code\":0}");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
        }
    }
}
