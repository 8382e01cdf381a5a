/*
 * An immutable request that only its Builder can create. RestClient reads url, method and body to
 * send it, and toString gives the method and url for logs.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One HTTP request: a url, GET or POST, and for POST a typed body.
 */
public final class HttpRequest {
    @NonNull
    private final String url;
    @NonNull
    private final String method;
    /**
     * Null for GET; only Builder.post sets it.
     */
    @Nullable
    private final Body body;

    private HttpRequest(@NonNull Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.body = builder.body;
    }

    @NonNull
    public String url() {
        return url;
    }

    @NonNull
    public String method() {
        return method;
    }

    @Nullable
    public Body body() {
        return body;
    }

    @NonNull
    @Override
    public String toString() {
        return method + " " + url;
    }

    /**
     * Pairs the content text with the media type that is sent as Content-Type; RestClient writes
     * the text as UTF-8 bytes.
     */
    public static final class Body {
        @NonNull
        private final MediaType mediaType;
        @NonNull
        private final String content;

        private Body(@NonNull MediaType mediaType, @NonNull String content) {
            this.mediaType = mediaType;
            this.content = content;
        }

        @NonNull
        public static Body create(@NonNull MediaType mediaType, @NonNull String content) {
            return new Body(mediaType, content);
        }

        @NonNull
        public MediaType mediaType() {
            return mediaType;
        }

        @NonNull
        public String content() {
            return content;
        }
    }

    public static final class Builder {
        private String url;
        /**
         * GET unless post is called; whichever of get or post is called last wins.
         */
        private String method = "GET";
        private Body body;

        @NonNull
        public Builder url(@NonNull String url) {
            this.url = url;
            return this;
        }

        @NonNull
        public Builder get() {
            this.method = "GET";
            // Clears any body an earlier post set, so a GET never carries one.
            this.body = null;
            return this;
        }

        @NonNull
        public Builder post(@NonNull Body body) {
            this.method = "POST";
            this.body = body;
            return this;
        }

        @NonNull
        public HttpRequest build() {
            // url is the only required part, while the method falls back to GET.
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            return new HttpRequest(this);
        }
    }
}
