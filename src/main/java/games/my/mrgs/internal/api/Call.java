/*
 * One prepared request; execute sends it on the calling thread and blocks until the reply arrives.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

import java.io.IOException;

public interface Call {
    @NonNull
    HttpResponse execute() throws IOException;
}
