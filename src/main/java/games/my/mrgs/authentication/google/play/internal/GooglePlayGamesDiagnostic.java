/*
 * Records the Google Play Games module's diagnostic state: whether settings were supplied and
 * whether initialization finished. setParams and initialized set these facts. The DiagnosticInfo
 * overrides render them as text, with hasSettings true once non-null params are stored.
 */
package games.my.mrgs.authentication.google.play.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

final class GooglePlayGamesDiagnostic extends DiagnosticInfo {

    private boolean isGooglePlayInitialized;
    private MRGSGooglePlayGamesParams googleGamesParams;

    /**
     * The only constructor is private, so instances can be created only from within this class.
     */
    private GooglePlayGamesDiagnostic() {
    }

    public void setParams(MRGSGooglePlayGamesParams googleGamesParams) {
        this.googleGamesParams = googleGamesParams;
    }

    public void initialized() {
        this.isGooglePlayInitialized = true;
    }

    @Override
    public boolean hasSettings() {
        return googleGamesParams != null;
    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        return "MRGSAuthenticationGooglePlay{" +
                "\n\tisEnabled: " + hasSettings() +
                "\n\tisInitialized: " + isGooglePlayInitialized +
                "\n}";
    }

    @NonNull
    @Override
    public String getSettingsInfo() {
        // Falls back to a fixed placeholder text when no params were set.
        return googleGamesParams != null ?
                googleGamesParams.toString() :
                "MRGSAuthenticationGooglePlay{ empty }";
    }
}
