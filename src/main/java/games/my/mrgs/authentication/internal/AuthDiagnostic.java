/*
 * Tracks the MyGames login state for the integration check: whether settings were given, whether
 * login was initialized, and whether the server accepted the client id. The report, the
 * recommendations and the settings text are all derived from these three fields.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

public final class AuthDiagnostic extends DiagnosticInfo {

    private MRGSMyGamesAuthParams myGamesParams;
    private boolean isMyGamesInitialized;
    /**
     * Boxed so that null can mean the server result has not arrived yet. false means the id was
     * rejected.
     */
    private Boolean isMyGamesClientIdValid;

    private AuthDiagnostic() {
    }

    void onIntegrationResult(@NonNull MRGSMap clientInfo) {
        Object response = clientInfo.get("invalid_mygames_client_id", null);

        // The flag may arrive as a Boolean or an Integer, and a nonzero Integer means invalid (1
        // gives false). Any other type leaves the value unknown.
        if (response instanceof Boolean) {
            // true means the id is invalid.
            isMyGamesClientIdValid = !(Boolean) response;
        } else if (response instanceof Integer) {
            isMyGamesClientIdValid = ((Integer) clientInfo.get("invalid_mygames_client_id", 0)) == 0;
        }
    }

    //region public methods
    public void setParams(MRGSMyGamesAuthParams params) {
        myGamesParams = params;
    }

    public void myGamesInitialized() {
        isMyGamesInitialized = true;
    }

    @Override
    @NonNull
    public String getIntegrationResult() {
        return "MRGSAuthentication{" +
                "\n\tisEnabled: true" +
                "\n\tMRGSMyGames: {" +
                "\n\t\tisEnabled: " + (myGamesParams != null) +
                "\n\t\tisInitialized: " + isMyGamesInitialized +
                "\n\t\tisMyGamesClientIdValid: " + (isMyGamesClientIdValid == null ? "unknown" : isMyGamesClientIdValid) +
                "\n\t}" +
                "\n}";
    }

    @Override
    @NonNull
    public String getRecommendations() {
        String result = "";

        // The else-if is reached only when the flag is non-null, so unboxing it there cannot fail.
        if (myGamesParams != null && isMyGamesClientIdValid == null) {
            result += "MRGSMyGames: Couldn't validate client id. Make sure you have a stable internet connection and try aging.\n";
        } else if (myGamesParams != null && !isMyGamesClientIdValid) {
            result += "MyGames client id is incorrect. Please get valid one at mrgs.my.games in app setting view in integrations section.\n";
        }

        return result;
    }

    @Override
    public boolean hasSettings() {
        return myGamesParams != null;
    }

    @Override
    @NonNull
    public String getSettingsInfo() {
        String result = "";

        if (myGamesParams != null) {
            result += myGamesParams.toString();
        }

        return result;
    }
    //endregion

}
