/*
 * Receives a Call's outcome: onFailure for an IOException, onResponse for any reply, non-2xx codes
 * included.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

import java.io.IOException;

public interface Callback {
    void onFailure(@NonNull Call call, @NonNull IOException e);

    void onResponse(@NonNull Call call, @NonNull HttpResponse response);
}
