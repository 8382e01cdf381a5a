/*
 * Writes one verbose line per finished call, such as "HTTP POST url -> 404 Not Found"; RestClient
 * calls it after each reply.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;

/**
 * Logs each request a RestClient makes and the code it got.
 */
public final class HttpLoggingInterceptor {
    void log(@NonNull HttpRequest request, @NonNull HttpResponse response) {
        MRGSLog.vp("HTTP " + request + " -> " + response.code() + " " + response.message());
    }
}
