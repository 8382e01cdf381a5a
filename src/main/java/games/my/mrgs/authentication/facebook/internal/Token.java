/*
 * Holds the access token string that the Graph request classes send as access_token; isGameLogin
 * sorts it by its prefix.
 */
package games.my.mrgs.authentication.facebook.internal;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * The Facebook access token the Graph requests carry. Its expiry and scopes stay with the Facebook
 * library's AccessToken, which decides whether the player is logged in.
 */
public final class Token {
    @NonNull
    private final String accessToken;

    /**
     * Only the token string is stored; the expiry and scopes passed in are not read here.
     */
    public Token(@NonNull String accessToken, long expirationDateSec, ArrayList<String> grantedScopes) {
        this.accessToken = accessToken;
    }

    @NonNull
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * A Facebook Gaming login (graph.fb.gg), whose tokens start with "GG", unlike a plain Facebook
     * login's.
     */
    public boolean isGameLogin() {
        return accessToken.startsWith("GG");
    }
}
