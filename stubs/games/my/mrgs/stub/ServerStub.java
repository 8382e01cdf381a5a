/*
 * Stand-in for the SDK's own server (the maker's backend, which can't be had here): a small HTTP
 * server on 127.0.0.1 that records every request and answers it with a reply computed from the
 * request. Point the SDK at it with MRGServiceParams.setHost(stub.url()).
 */
package games.my.mrgs.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServerStub {
    /** One request as the server saw it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;
        public final Map<String, String> headers;

        Request(String method, String path, String query, String body, Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.query = query == null ? "" : query;
            this.body = body;
            this.headers = headers;
        }

        /** The decoded query parameters. */
        public Map<String, String> params() {
            return parse(query);
        }

        @Override
        public String toString() {
            return method + " " + path + "?" + query + " " + body;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private volatile JSONObject config = new JSONObject();

    private ServerStub(HttpServer server) {
        this.server = server;
    }

    public static ServerStub start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ServerStub stub = new ServerStub(server);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The application settings the server keeps, given out at ".../config/". */
    public void setConfig(JSONObject config) {
        this.config = config;
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The first request whose method, path, query or body contain part, waiting for it up to timeoutMs; null if none came. */
    public Request await(String part, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (requests) {
            while (true) {
                for (Request r : requests) {
                    if (r.toString().contains(part)) {
                        return r;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                requests.wait(left);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new HashMap<>();
        exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery(), read(exchange.getRequestBody()), headers);
        String answer;
        int code = 200;
        try {
            answer = answer(request);
        } catch (JSONException e) {
            code = 400;
            answer = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        synchronized (requests) {
            requests.add(request);
            requests.notifyAll();
        }
    }

    /** The reply to one request, computed from it. */
    private String answer(Request request) throws JSONException {
        String path = request.path;
        if (path.endsWith("/config/")) {
            return config.toString();
        }
        if (path.equals("/api/")) {
            // The legacy queue: the reply names the action it answers.
            String action = request.params().get("action");
            return new JSONObject().put("action", action).put("status", "ok").toString();
        }
        if (!request.body.isEmpty() && request.body.startsWith("{")) {
            new JSONObject(request.body);
        }
        return new JSONObject().put("status", "ok").toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
