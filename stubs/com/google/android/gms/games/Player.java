// Stand-in for Play Games Services v2 (play-services-games, not on Maven Central): Player.
package com.google.android.gms.games;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A class with a public constructor here; in the library Player is an interface.
 */
public final class Player {
    private final String playerId;
    private final String displayName;
    private final Uri iconImageUri;
    private final Uri hiResImageUri;

    public Player(@NonNull String playerId, @NonNull String displayName, @Nullable Uri iconImageUri, @Nullable Uri hiResImageUri) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.iconImageUri = iconImageUri;
        this.hiResImageUri = hiResImageUri;
    }

    @NonNull
    public String getPlayerId() {
        return playerId;
    }

    @NonNull
    public String getDisplayName() {
        return displayName;
    }

    @Nullable
    public Uri getIconImageUri() {
        return iconImageUri;
    }

    @Nullable
    public Uri getHiResImageUri() {
        return hiResImageUri;
    }
}
