/*
 * Supplies the list of network credentials requested through the Provider interface. The list gets
 * an entry only when the MyGames singleton reports a logged-in state and has a token; that entry
 * maps "network" to "mygames" and "token" to the access-token string. Otherwise the list is empty.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.internal.functions.Provider;

import java.util.ArrayList;
import java.util.List;

final class CredentialsProvider implements Provider<List<MRGSMap>> {

    /**
     * Map keys and network values used for each credential entry.
     */
    private static final String J_NETWORK = "network";
    private static final String J_TOKEN = "token";
    private static final String NETWORK_FB = "fb";
    private static final String NETWORK_MY_GAMES = "mygames";

    private CredentialsProvider() {
        super();
    }

    @NonNull
    @Override
    public List<MRGSMap> get() {
        // Capacity 1 because this method adds at most one entry.
        final List<MRGSMap> credentials = new ArrayList<>(1);

        final MRGSAuthentication myGames = MRGSMyGames.getInstance();

        if (myGames.isLoggedIn()) {
            // Casts the singleton to MyGamesWrapper to reach its token, which relies on
            // MRGSMyGames.getInstance() returning that type, as MRGSAuthenticationModule also
            // does.
            applyCredentials(credentials, ((MyGamesWrapper) myGames).getAccessToken());
        }

        return credentials;
    }

    /**
     * A null token adds nothing, so a logged-in state without a token still produces an empty
     * list.
     */
    private void applyCredentials(@NonNull List<MRGSMap> credentials, MRGSAccessToken token) {
        if (token != null) {
            final MRGSMap item = new MRGSMap();
            item.put(J_NETWORK, NETWORK_MY_GAMES);
            item.put(J_TOKEN, token.getAccessToken());
            credentials.add(item);
        }
    }
}
