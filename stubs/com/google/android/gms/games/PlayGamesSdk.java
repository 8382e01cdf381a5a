// Stand-in for Play Games Services v2 (play-services-games, not on Maven Central): PlayGamesSdk.
package com.google.android.gms.games;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Only sets a flag here; the library's initialize sets up Play Games Services for the app.
 */
public final class PlayGamesSdk {
    static volatile boolean initialized;

    private PlayGamesSdk() {
    }

    public static void initialize(@NonNull Context context) {
        initialized = true;
    }
}
