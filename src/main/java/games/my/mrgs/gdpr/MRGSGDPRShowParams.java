/*
 * Mutable settings for one agreement window: one optional file per show reason, a localization, a
 * background colour, link handling, and the advertising and COPPA flags. findSuitableXmlFile reads
 * the three file fields according to the show reason and falls back to the built-in asset when a
 * field is null or empty. withAdvertising also switches that fallback to the advertising variant.
 * copy() lets a caller take a snapshot before changing the settings.
 */
package games.my.mrgs.gdpr;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Settings of one agreement window. A null file name means the built-in agreement.
 */
public class MRGSGDPRShowParams {
    @Nullable private String initialAgreementFile;
    @Nullable private String updateAgreementFile;
    @Nullable private String publisherUpdateFile;
    @Nullable private MRGSGDPRLocalization localization;
    /**
     * Defaults to opaque white, 0xFFFFFFFF.
     */
    private int backgroundColor = Color.WHITE;
    private boolean externalLinksInWebViewAllowed = false;
    private boolean advertising = false;
    private boolean automaticCOPPAFlowEnabled = false;

    @Nullable
    public String getInitialAgreementFile() {
        return initialAgreementFile;
    }

    public void setInitialAgreementFile(@Nullable String initialAgreementFile) {
        this.initialAgreementFile = initialAgreementFile;
    }

    @Nullable
    public String getUpdateAgreementFile() {
        return updateAgreementFile;
    }

    public void setUpdateAgreementFile(@Nullable String updateAgreementFile) {
        this.updateAgreementFile = updateAgreementFile;
    }

    @Nullable
    public String getPublisherUpdateFile() {
        return publisherUpdateFile;
    }

    public void setPublisherUpdateFile(@Nullable String publisherUpdateFile) {
        this.publisherUpdateFile = publisherUpdateFile;
    }

    @Nullable
    public MRGSGDPRLocalization getLocalization() {
        return localization;
    }

    public void setLocalization(@Nullable MRGSGDPRLocalization localization) {
        this.localization = localization;
    }

    /**
     * The window's colour as ARGB.
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int red, int green, int blue) {
        // Color.rgb fixes alpha at 255, so this overload always produces an opaque colour; with
        // components from 0 to 255, (255, 128, 0) gives 0xFFFF8000.
        backgroundColor = Color.rgb(red, green, blue);
    }

    /**
     * Components from 0 to 1.
     */
    public void setBackgroundColor(float red, float green, float blue, float alpha) {
        // Each component is multiplied by 255 and rounded; for example 0.5 becomes
        // Math.round(127.5) = 128, so (1, 0.5, 0, 1) gives 0xFFFF8000, the same as the int
        // overload's (255, 128, 0).
        backgroundColor = Color.argb(Math.round(alpha * 255), Math.round(red * 255), Math.round(green * 255), Math.round(blue * 255));
    }

    public boolean isExternalLinksInWebViewAllowed() {
        return externalLinksInWebViewAllowed;
    }

    /**
     * True opens the agreement's links in an in-app web view, false in the browser.
     */
    public void setUseWebViewForExternalLinks(boolean useWebView) {
        externalLinksInWebViewAllowed = useWebView;
    }

    public boolean isWithAdvertising() {
        return advertising;
    }

    /**
     * True shows the agreement variant that also asks for advertising consent.
     */
    public void withAdvertising(boolean advertising) {
        this.advertising = advertising;
    }

    public boolean isAutomaticCOPPAFlowEnabled() {
        return automaticCOPPAFlowEnabled;
    }

    public void setAutomaticCOPPAFlowEnabled(boolean enabled) {
        automaticCOPPAFlowEnabled = enabled;
    }

    @NonNull
    public MRGSGDPRShowParams copy() {
        // Shallow copy: the localization object is shared with the original, while every other
        // field is a string or a primitive.
        MRGSGDPRShowParams copy = new MRGSGDPRShowParams();
        copy.initialAgreementFile = initialAgreementFile;
        copy.updateAgreementFile = updateAgreementFile;
        copy.publisherUpdateFile = publisherUpdateFile;
        copy.localization = localization;
        copy.backgroundColor = backgroundColor;
        copy.externalLinksInWebViewAllowed = externalLinksInWebViewAllowed;
        copy.advertising = advertising;
        copy.automaticCOPPAFlowEnabled = automaticCOPPAFlowEnabled;
        return copy;
    }
}
