/*
 * Two flags record whether loadContent and showContent were ever called, and getIntegrationResult
 * prints them as text.
 */
package games.my.mrgs.advertising.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.integration.DiagnosticInfo;

/** Records whether the app loads and shows cross-promo ads, for the integration report. */
public final class AdsDiagnostic extends DiagnosticInfo {
    private boolean isLoadContentCalled;
    private boolean isShowContentCalled;

    private AdsDiagnostic() {
    }

    public void loadContent() {
        isLoadContentCalled = true;
    }

    public void showContent() {
        isShowContentCalled = true;
    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        // The flags only go from false to true, so the report says whether each call happened at
        // least once.
        return "MRGSAdvertising{\n" +
                "\tisLoadContentCalled: " + isLoadContentCalled + "\n" +
                "\tisShowContentCalled: " + isShowContentCalled + "\n" +
                "}";
    }
}
