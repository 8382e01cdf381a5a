/*
 * Subclasses must supply their result text, while recommendations and settings default to empty
 * with no settings. Each subclass needs a no-argument constructor, because getDiagnosticInfo
 * builds it that way.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;

/**
 * One module's part of the integration report.
 */
public abstract class DiagnosticInfo {
    @NonNull
    public abstract String getIntegrationResult();

    @NonNull
    public String getRecommendations() {
        return "";
    }

    public boolean hasSettings() {
        return false;
    }

    @NonNull
    public String getSettingsInfo() {
        return "";
    }
}
