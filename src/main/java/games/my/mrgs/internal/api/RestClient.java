/*
 * Turns each HttpRequest into one blocking HttpURLConnection exchange. newCall wraps a request in
 * a Call whose execute opens the connection, writes any body, and reads the status and the full
 * body. It then gives the reply to each logging interceptor before returning it. Timeouts and
 * interceptors are fixed when the Builder builds the client.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs HttpRequests over HttpURLConnection.
 */
public final class RestClient {
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final List<HttpLoggingInterceptor> interceptors;

    private RestClient(@NonNull Builder builder) {
        this.connectTimeoutMillis = builder.connectTimeoutMillis;
        this.readTimeoutMillis = builder.readTimeoutMillis;
        // Copied so that later addInterceptor calls on the same builder don't change a client that
        // is already built.
        this.interceptors = new ArrayList<>(builder.interceptors);
    }

    @NonNull
    public Call newCall(@NonNull HttpRequest request) {
        // Nothing is sent until execute is called; each execute opens a fresh connection.
        return new Call() {
            @NonNull
            @Override
            public HttpResponse execute() throws IOException {
                HttpResponse response = RestClient.this.execute(request);
                for (HttpLoggingInterceptor interceptor : interceptors) {
                    // Interceptors only see replies; an IOException skips them.
                    interceptor.log(request, response);
                }
                return response;
            }
        };
    }

    @NonNull
    private HttpResponse execute(@NonNull HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url()).openConnection();
        try {
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            connection.setRequestMethod(request.method());
            HttpRequest.Body body = request.body();
            if (body != null) {
                // Only a request with a body opens the output stream, so a GET writes nothing.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", body.mediaType().toString());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.content().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // For 4xx and 5xx getInputStream throws, so the error stream is read instead. That
            // stream may be null, and read then gives an empty body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String message = connection.getResponseMessage();
            // getDate is 0 when the reply has no Date header, and HttpResponse.date passes that
            // on; a null reason phrase becomes empty text.
            return new HttpResponse(code, message != null ? message : "", read(in), connection.getDate());
        } finally {
            // In finally, so the connection is released on success and on any exception.
            connection.disconnect();
        }
    }

    @NonNull
    static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            return MRGSStreamUtils.streamToString(input);
        }
    }

    public static final class Builder {
        private int connectTimeoutMillis = 30000;
        private int readTimeoutMillis = 30000;
        private final List<HttpLoggingInterceptor> interceptors = new ArrayList<>();

        @NonNull
        public Builder connectTimeout(long timeout, @NonNull TimeUnit unit) {
            // Converted to ms and cast to int, for example 2 minutes becomes 120000.
            connectTimeoutMillis = (int) unit.toMillis(timeout);
            return this;
        }

        @NonNull
        public Builder readTimeout(long timeout, @NonNull TimeUnit unit) {
            readTimeoutMillis = (int) unit.toMillis(timeout);
            return this;
        }

        @NonNull
        public Builder addInterceptor(@NonNull HttpLoggingInterceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        @NonNull
        public RestClient build() {
            return new RestClient(this);
        }
    }
}
