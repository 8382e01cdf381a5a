package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

public final class HttpResponse {
    private final int code;
    @NonNull
    private final String message;
    @NonNull
    private final String body;

    HttpResponse(int code, @NonNull String message, @NonNull String body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public int code() {
        return code;
    }

    @NonNull
    public String message() {
        return message;
    }

    @NonNull
    public String body() {
        return body;
    }
}
