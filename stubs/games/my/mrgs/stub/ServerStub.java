/*
 * Stand-in for the SDK's own server (the maker's backend, which can't be had here): a small HTTP
 * server on 127.0.0.1 that records every request and answers it with a reply computed from the
 * request. Point the SDK at it with MRGServiceParams.setHost(stub.url()).
 */
package games.my.mrgs.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerStub {
    /** One request as the server saw it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query == null ? "" : query;
            this.body = body;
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

    /** Countries where the GDPR applies (the EEA, the UK and Switzerland). */
    private static final List<String> EEA = List.of("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE",
            "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI",
            "NO", "GB", "CH");

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private volatile JSONObject config = new JSONObject();
    private volatile String advertising;
    /** MyGames sign-in (the maker's service): live login codes, access and refresh tokens, each to the client id it was issued for. */
    private final Map<String, String> myGamesCodes = new HashMap<>();
    private final Map<String, String> myGamesTokens = new HashMap<>();
    private final Map<String, String> myGamesRefresh = new HashMap<>();
    /** Store transactions whose receipt was accepted, each to the user it was credited to. */
    private final Map<String, String> credited = new HashMap<>();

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

    /** The application settings the server keeps, given out at ".../config/". */
    public void setConfig(JSONObject config) {
        this.config = config;
    }

    /** The cross-promo campaign type the server has for the app (static, playable, video); null for none. */
    public void setAdvertising(String type) {
        this.advertising = type;
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The first request whose method, path, query or body contain part, waiting for it up to timeoutMs; null if none came. */
    public Request await(String part, long timeoutMs) throws InterruptedException {
        return await(r -> r.toString().contains(part), timeoutMs);
    }

    /** The first request that matches, waiting for it up to timeoutMs; null if none came. */
    public Request await(Predicate<Request> match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (requests) {
            while (true) {
                for (Request r : requests) {
                    if (match.test(r)) {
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
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery(), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String answer;
        int code = 200;
        try {
            answer = answer(request);
        } catch (JSONException e) {
            code = 400;
            answer = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        }
        // A tracking link with fails=N fails for its first N requests.
        if (request.path.startsWith("/track/") && count(request) < Integer.parseInt(request.params().getOrDefault("fails", "0"))) {
            code = 500;
        }
        byte[] file = adFile(request.path);
        byte[] bytes = file != null ? file : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.startsWith("<") ? "text/html" : "application/json");
        if (request.path.endsWith("/pub/mygameslogin.php")) {
            // The sign-in page: the player signs in at once and the browser is sent back to the app.
            exchange.getResponseHeaders().set("Location", answer);
            code = 302;
        } else if (request.path.endsWith("/pub/mygamesavatar.php")) {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            bytes = avatar(request.params().get("user_id"));
        } else if (request.path.startsWith("/showcase/")) {
            // A showcase banner or title: a PNG of its own path, with its md5 as ETag.
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            bytes = showcaseImage(request.path);
            exchange.getResponseHeaders().set("ETag", "\"" + md5(bytes) + "\"");
        }
        boolean head = request.method.equals("HEAD");
        exchange.sendResponseHeaders(code, head ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(bytes);
            }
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
        if (path.endsWith("/pub/mygameslogin.php") || path.endsWith("/pub/mygamesauth.php")) {
            return myGames(path, request.params());
        }
        if (path.endsWith("/integration/check/") && request.body.contains("mygames_client_id")) {
            String clientId = new JSONObject(request.body).getString("mygames_client_id");
            return new JSONObject().put("invalid_mygames_client_id", !isMyGamesClient(clientId)).toString();
        }
        if (path.equals("/api/")) {
            // The legacy queue: the reply names the action it answers.
            String action = request.params().get("action");
            JSONObject reply = new JSONObject().put("action", action).put("status", "ok");
            if ("advertisingCheck".equals(action)) {
                reply.put("response", new JSONObject().putOpt("campaign", campaign(new JSONObject(request.body))));
            }
            if ("bankCheckReceipt".equals(action)) {
                bankCheckReceipt(new JSONObject(request.body), reply);
            }
            return reply.toString();
        }
        if (path.endsWith("/payments/google/") || path.endsWith("/payments/onestore/")) {
            return storePayment(path.endsWith("/payments/google/") ? "google" : "onestore", new JSONObject(request.body));
        }
        if (path.endsWith("/support/auth/")) {
            // The support service's login: a one-time code for the user and the social credentials sent.
            JSONObject body = new JSONObject(request.body);
            JSONArray credentials = body.getJSONArray("credentials");
            for (int i = 0; i < credentials.length(); i++) {
                if (credentials.getJSONObject(i).optString("token").isEmpty()) {
                    throw new JSONException("credential " + credentials.getJSONObject(i).optString("network") + " has no token");
                }
            }
            String key = body.getString("userId") + "/" + body.optString("deviceId") + "/" + credentials;
            return new JSONObject().put("code", "sc" + Integer.toHexString(key.hashCode())).toString();
        }
        if (path.equals("/support/widget/")) {
            // The support page for an auth code, with one downloadable attachment.
            String code = request.params().get("code");
            if (code == null || code.isEmpty()) {
                throw new JSONException("no auth code");
            }
            return "<html><body><h1>Support</h1><a href=\"/support/attachments/" + Math.abs(code.hashCode() % 100000)
                    + "\" download>attachment</a></body></html>";
        }
        if (path.startsWith("/support/attachments/")) {
            return "<p>attachment " + path.substring(path.lastIndexOf('/') + 1) + "</p>";
        }
        if (path.endsWith("/compliance/") || path.endsWith("/coppa/")) {
            // Privacy laws by the player's country, taken from the locale the SDK sends (the real
            // server locates the caller); the agreement version and publisher are app settings.
            String[] locale = parse(request.body).getOrDefault("locale", "").split("_");
            String country = locale.length > 1 ? locale[1].toUpperCase() : "";
            if (path.endsWith("/coppa/")) {
                return new JSONObject().put("coppa", country.equals("US")).toString();
            }
            return new JSONObject().put("gdpr", EEA.contains(country)).put("ccpa", country.equals("US"))
                    .put("pipa", country.equals("KR")).put("country", country)
                    .put("version", config.optInt("agreementVersion", 1))
                    .put("publisher", config.optString("publisher", "Publisher")).toString();
        }
        if (path.endsWith("/showcase/")) {
            // The showcase's banner list: two campaigns of the app, each with the md5 of its banner.
            String app = path.substring(1, path.indexOf('/', 1));
            JSONArray campaigns = new JSONArray();
            for (int i = 1; i <= 2; i++) {
                String banner = "showcase/banner/" + app + "-" + i;
                campaigns.put(new JSONObject().put("id", app + "-" + i).put("link", "https://store.invalid/" + app + "-" + i)
                        .put("banner", banner).put("hash", md5(showcaseImage("/" + banner))));
            }
            return new JSONObject().put("id", app).put("click_time", "3").put("skip_time", "5")
                    .put("campaigns", campaigns).toString();
        }
        if (!request.body.isEmpty() && request.body.startsWith("{")) {
            new JSONObject(request.body);
        }
        return new JSONObject().put("status", "ok").toString();
    }

    /**
     * A campaign of the type set up, for the ad that asks, with its files and tracking links on this
     * server; none when no type is set up or a video-only ad asks for another type.
     */
    private JSONObject campaign(JSONObject check) throws JSONException {
        String type = advertising;
        if (type == null || (check.optBoolean("onlyVideo") && !type.equals("video"))) {
            return null;
        }
        String id = type + "-" + check.optInt("advertId");
        String files = url() + "ads/" + type + "/";
        JSONObject tracking = new JSONObject();
        for (String kind : new String[]{"impression", "start", "first_quartile", "midpoint", "third_quartile", "complete", "click", "companion_click", "mute"}) {
            tracking.put(kind, new JSONArray().put(url() + "track/" + kind + "?campaign=" + id + (kind.equals("impression") ? "&fails=1" : "")));
        }
        return new JSONObject().put("id", id).put("sub_id", "1").put("type", type).put("link", url() + "store/" + id)
                .put("click_in_seconds", 0).put("skip_seconds", 3).put("send_time", 0.5)
                .put("images", new JSONArray().put(new JSONObject().put("url", files + "image.png").put("width", 8).put("height", 4)))
                .put("content", files + (type.equals("video") ? "video.mp4" : "index.html"))
                .put("price", "0.99").put("server_payload", "payload-" + id)
                .put("error_link", url() + "track/error?campaign=" + id + "&code=[ERRORCODE]").put("tracking", tracking);
    }

    /** A campaign file: an 8x4 PNG banner, a playable page or a (not decodable) video clip. */
    private static byte[] adFile(String path) {
        if (!path.startsWith("/ads/")) {
            return null;
        }
        if (path.endsWith(".png")) {
            return Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAgAAAAECAIAAAA8r+mnAAAAEUlEQVR42mOQ63iKFTFQTwIAjMsxYU8gCVMAAAAASUVORK5CYII=");
        }
        return (path.endsWith(".html") ? "<html><body onclick=\"mraid.openStoreUrl()\">Play</body></html>" : "video " + path)
                .getBytes(StandardCharsets.UTF_8);
    }

    /** How many requests with this request's path and query came before it. */
    private int count(Request request) {
        synchronized (requests) {
            return (int) requests.stream().filter(r -> r.path.equals(request.path) && r.query.equals(request.query)).count();
        }
    }

    /** Client ids are URL-safe words; any other is unknown to the sign-in service. */
    private static boolean isMyGamesClient(String clientId) {
        return clientId != null && clientId.matches("[A-Za-z0-9_-]+");
    }

    /** The sign-in page (its answer is the redirect) and mygamesauth.php (code, refresh or access token in; tokens or the user out). */
    private String myGames(String path, Map<String, String> params) throws JSONException {
        synchronized (myGamesCodes) {
            if (path.endsWith("/pub/mygameslogin.php")) {
                String clientId = params.get("client_id");
                String state = "&state=" + URLEncoder.encode(params.getOrDefault("state", ""), StandardCharsets.UTF_8);
                if (!isMyGamesClient(clientId)) {
                    return params.get("redirect_uri") + "?error=invalid_client" + state;
                }
                String code = UUID.randomUUID().toString().replace("-", "");
                myGamesCodes.put(code, clientId);
                return params.get("redirect_uri") + "?code=" + code + state;
            }
            if (params.containsKey("access_token")) {
                String clientId = myGamesTokens.get(params.get("access_token"));
                if (clientId == null) {
                    return new JSONObject().put("error", "invalid_token").toString();
                }
                // The player signed in on this client.
                int userId = Math.abs(clientId.hashCode() % 1000000);
                JSONObject profile = new JSONObject().put("nickname", "player" + userId).put("first_name", "Player")
                        .put("last_name", clientId).put("gender", "u").put("birthday", "1990-07-15")
                        .put("avatar", url() + "pub/mygamesavatar.php?user_id=" + userId);
                return new JSONObject().put("user", new JSONObject().put("user_id", userId).put("profile_fields", profile)).toString();
            }
            // A code is good once; a refresh token is good once and is replaced by a new one.
            String clientId = params.containsKey("code") ? myGamesCodes.remove(params.get("code")) : myGamesRefresh.remove(params.get("refresh_token"));
            if (clientId == null) {
                return new JSONObject().put("error", "invalid_grant").toString();
            }
            String access = UUID.randomUUID().toString().replace("-", "");
            String refresh = UUID.randomUUID().toString().replace("-", "");
            myGamesTokens.put(access, clientId);
            myGamesRefresh.put(refresh, clientId);
            return new JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", 3600).toString();
        }
    }

    /** A 64x64 PNG in a colour of the user's own. */
    private static byte[] avatar(String userId) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(String.valueOf(userId).hashCode() & 0xffffff));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] showcaseImage(String path) {
        try {
            return avatar(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Google or ONE store payment validation: valid only for a purchase that store's stand-in signed,
     * of a product the request names; anything else is refused (400).
     */
    private static String storePayment(String store, JSONObject body) throws JSONException {
        JSONObject receipt = new JSONObject(body.getString("transactionReceipt"));
        String data = receipt.getString("data");
        String productId = new JSONObject(data).getString("productId");
        JSONArray products = body.getJSONArray("productParams");
        boolean named = false;
        for (int i = 0; i < products.length(); i++) {
            named |= productId.equals(products.getJSONObject(i).optString("productId"));
        }
        if (!named || !StoreReceipts.verify(store, data, receipt.optString("signature"))) {
            throw new JSONException("receipt is not valid");
        }
        return new JSONObject().put("status", "ok").put("transactionId", body.optString("transactionId")).toString();
    }

    /**
     * A store receipt check (legacy queue): the receipt {"signature","data"} (Facebook cloud: its
     * signed request "signature.base64url(data)") must be signed by the billing's store and name the
     * sku and transaction, and a transaction is credited to one user only. The answer echoes the sku
     * in "sq"; a refusal carries errorText.
     */
    private void bankCheckReceipt(JSONObject body, JSONObject reply) throws JSONException {
        String sku = body.optString("productSku");
        String transaction = body.optString("transactionId");
        reply.put("sq", sku);
        String text = body.optString("transactionReceipt", "{}");
        String[] signed = text.split("\\.", 2);
        JSONObject receipt = !body.optString("billing").equals("facebook-cloud") ? new JSONObject(text)
                : new JSONObject().put("signature", signed[0]).put("data", signed.length < 2 ? ""
                        : new String(Base64.getUrlDecoder().decode(signed[1]), StandardCharsets.UTF_8));
        String data = receipt.optString("data", null);
        if (sku.isEmpty() || data == null || !data.contains("\"" + sku + "\"") || !data.contains("\"" + transaction + "\"")
                || !StoreReceipts.verify(body.optString("billing"), data, receipt.optString("signature"))) {
            reply.put("errorText", "receipt is not valid");
            return;
        }
        String owner;
        synchronized (credited) {
            owner = credited.putIfAbsent(transaction, body.optString("userId"));
        }
        if (owner != null && !owner.equals(body.optString("userId"))) {
            reply.put("errorText", "transaction " + transaction + " is credited to another user");
        } else {
            reply.put("response", new JSONObject().put("transactionId", transaction).put("valid", true));
        }
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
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
