/*
 * Keeps two facts for the integration report: the params handed over by the module's init and a
 * flag that the FacebookCloud constructor raises. hasSettings and both text getters are built from
 * these fields alone. The report therefore reads enabled whenever params are non-null, even on a
 * platform where init returned false and no backend was created.
 */
package games.my.mrgs.authentication.facebook.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.facebook.MRGSFacebookAuthParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

/**
 * Reports whether Facebook login was configured and initialized.
 */
public final class FBDiagnostic extends DiagnosticInfo {

    private boolean isFacebookInitialized;
    private MRGSFacebookAuthParams facebookParams;

    /**
     * Private, so the shown code gets its instance only through
     * MRGSIntegrationCheck.getDiagnosticInfo with this class.
     */
    private FBDiagnostic() {
    }

    public void setParams(MRGSFacebookAuthParams facebookParams) {
        this.facebookParams = facebookParams;
    }

    public void initialized() {
        isFacebookInitialized = true;
    }

    @Override
    public boolean hasSettings() {
        return facebookParams != null;
    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        // Yields a brace block with one tab-indented line for each of the two flags.
        return "MRGSAuthenticationFacebook{" +
                "\n\tisEnabled: " + hasSettings() +
                "\n\tisInitialized: " + isFacebookInitialized +
                "\n}";
    }

    @NonNull
    @Override
    public String getSettingsInfo() {
        // Without params, a fixed empty marker is returned instead of calling toString on null.
        return facebookParams != null ? facebookParams.toString() : "MRGSAuthenticationFacebook{ empty }";
    }
}
