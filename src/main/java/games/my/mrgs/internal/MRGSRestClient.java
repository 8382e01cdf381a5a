/*
 * Collects params and headers first; Execute then sends them once and stores the status, body text
 * and timeout flag for the getters. Params become a form body through MRGS.formatForHTTP, and
 * headers are set as request properties before the fixed Content-Type.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A blocking form POST: params go in a urlencoded body.
 */
public final class MRGSRestClient {
    public enum RequestMethod {
        POST
    }

    @NonNull
    private final String url;
    /**
     * LinkedHashMap keeps insertion order, so params appear in the body in the order they were
     * added; adding a name again replaces its value in place.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Both timeouts are in milliseconds and default to 30000; HttpURLConnection treats 0 as no
     * limit.
     */
    private int connectionTimeout = 30000;
    private int socketTimeout = 30000;
    /**
     * These keep their defaults (0, null, false) until Execute sets them; an Execute that throws
     * can leave responseCode set but response unset.
     */
    private int responseCode;
    private String response;
    private boolean timeout;

    public MRGSRestClient(@NonNull String url) {
        this.url = url;
    }

    public void AddParam(String name, String value) {
        params.put(name, value);
    }

    public void AddHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setConnectionTimeout(int millis) {
        connectionTimeout = millis;
    }

    public void setSocketTimeout(int millis) {
        socketTimeout = millis;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }

    public boolean isTimeout() {
        return timeout;
    }

    /**
     * Throws on a network failure; a timeout is also remembered for isTimeout.
     */
    public void Execute(@NonNull RequestMethod method) throws Exception {
        String query = MRGS.formatForHTTP(params, null);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(socketTimeout);
            connection.setRequestMethod(method.name());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            connection.setDoOutput(true);
            // Set after the custom headers, so a Content-Type given to AddHeader is replaced.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(query.getBytes(StandardCharsets.UTF_8));
            }
            responseCode = connection.getResponseCode();
            // For codes of 400 and above the body is in the error stream, and getInputStream would
            // throw. A missing stream gives "".
            InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            response = in == null ? "" : MRGSStreamUtils.streamToString(in);
        } catch (SocketTimeoutException e) {
            // Nothing clears this flag, so once a timeout has happened isTimeout stays true for
            // this instance.
            timeout = true;
            throw e;
        } finally {
            // Runs on success and on every exception path.
            connection.disconnect();
        }
    }
}
