/*
 * Holds the MyGames authentication settings: a required client id fixed at creation, plus an
 * optional host and a dev-environment flag that can still be changed. Public callers get instances
 * through init, which rejects a null or empty id, and copy() returns a separate instance carrying
 * the same three values.
 */
package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;

public final class MRGSMyGamesAuthParams implements MRGSModuleParams {

    @NonNull
    private final String clientId;
    /**
     * This field is package-private, unlike clientId, so code in the same package can assign it
     * directly; it stays null until it is set.
     */
    String host;
    private boolean isDevEnvironment;

    MRGSMyGamesAuthParams(@NonNull String clientId) {
        this.clientId = clientId;
    }

    /**
     * Copies all three fields, so later setter calls on either object leave the other unchanged.
     */
    MRGSMyGamesAuthParams(@NonNull MRGSMyGamesAuthParams src) {
        this.clientId = src.clientId;
        this.host = src.host;
        this.isDevEnvironment = src.isDevEnvironment;
    }

    @NonNull
    public static MRGSMyGamesAuthParams init(@NonNull String clientId) {
        Preconditions.checkStringNotEmpty(clientId, "MyGames clientId cannot be null or empty.");

        return new MRGSMyGamesAuthParams(clientId);
    }

    @NonNull
    public String getClientId() {
        return clientId;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public boolean isDevEnvironment() {
        return isDevEnvironment;
    }

    public void setDevEnvironment(boolean devEnvironment) {
        isDevEnvironment = devEnvironment;
    }

    @Override
    @NonNull
    public MRGSMyGamesAuthParams copy() {
        return new MRGSMyGamesAuthParams(this);
    }

    @Override
    @NonNull
    public String toString() {
        return "MRGSMyGamesAuthParams{" +
                "clientId='" + clientId + '\'' +
                ", host=" + host +
                ", isDevEnvironment=" + isDevEnvironment +
                '}';
    }
}
