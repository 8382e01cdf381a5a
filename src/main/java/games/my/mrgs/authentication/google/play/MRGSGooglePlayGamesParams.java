/*
 * Holds the Google Play Games client ID that configures the module. Callers build it through init,
 * which rejects a null or empty ID before calling the package-private constructor. The field is
 * final, and copy returns a new instance with the same ID, so a stored copy is separate from the
 * caller's object.
 */
package games.my.mrgs.authentication.google.play;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;

/**
 * Google Play Games initialization parameters class.
 * {@link MRGSGooglePlayGames}
 */
@SuppressWarnings("WeakerAccess")
public class MRGSGooglePlayGamesParams implements MRGSModuleParams {
    @NonNull
    private final String clientId;

    MRGSGooglePlayGamesParams(@NonNull String clientId) {
        this.clientId = clientId;
    }

    /**
     * Copy constructor used by copy. It shares the same String reference, and String is immutable.
     */
    MRGSGooglePlayGamesParams(@NonNull MRGSGooglePlayGamesParams params) {
        this.clientId = params.clientId;
    }

    /**
     * @param clientId GooglePlayGame Client ID
     * @return a {@code MRGSGooglePlayGamesParams} object
     */
    @NonNull
    public static MRGSGooglePlayGamesParams init(@NonNull String clientId) {
        // Only init validates the ID. The package-private constructors store whatever they are
        // given.
        Preconditions.checkStringNotEmpty(clientId, "GooglePlayGames clientId cannot be null or empty");

        return new MRGSGooglePlayGamesParams(clientId);
    }

    @NonNull
    public String getClientId() {
        return clientId;
    }

    @NonNull
    @Override
    public MRGSGooglePlayGamesParams copy() {
        return new MRGSGooglePlayGamesParams(this);
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSGooglePlayGamesParams{" +
                "clientId='" + clientId + '\'' +
                '}';
    }
}
