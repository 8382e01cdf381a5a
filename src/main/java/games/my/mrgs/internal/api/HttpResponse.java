/*
 * One finished reply as RestClient read it: status code, reason text, the whole body as a string,
 * and the Date header.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

public final class HttpResponse {
    private final int code;
    @NonNull
    private final String message;
    @NonNull
    private final String body;
    private final long date;

    HttpResponse(int code, @NonNull String message, @NonNull String body, long date) {
        this.code = code;
        this.message = message;
        this.body = body;
        this.date = date;
    }

    public boolean isSuccessful() {
        // Only 2xx counts as success, for example 204 does and 404 does not; unsuccessful replies
        // are still returned rather than thrown.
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

    /**
     * The server's time from the reply's Date header, in ms since the epoch; 0 when it has none.
     */
    public long date() {
        return date;
    }
}
