/*
 * Public GDPR API, always backed by one lazily created GDPR instance. Callers configure it
 * (project, colours, advertising variant, web-view links, localization, COPPA). They then ask
 * whether and why the agreement must be shown and show it. The outcome arrives through the
 * per-call BiConsumer, the OnShowListener, or the legacy delegate. Acceptance is read back through
 * the time, version and accepted-agreement getters. The CCPA methods share the same instance.
 */
package games.my.mrgs.gdpr;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.gdpr.internal.GDPR;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * Public entry of the GDPR agreement: decides whether the player must see the agreement, shows it
 * and keeps the acceptance.
 */
public abstract class MRGSGDPR {
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * half-built instance.
     */
    private static volatile MRGSGDPR instance;

    /**
     * The singleton is always the GDPR implementation (the module and CCPA cast to it).
     */
    @NonNull
    public static MRGSGDPR getInstance() {
        // The local copy means that, once the instance exists, the fast path costs a single
        // volatile read.
        MRGSGDPR localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSGDPR.class) {
                // Read again under the lock, because another thread may have created the instance
                // between the first check and acquiring the lock.
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new GDPR();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    public abstract void setup(@NonNull Context context, @NonNull String projectId, @NonNull String projectSecret);

    public abstract void setPublisherUpdateFile(@Nullable String publisherUpdateFile);

    public abstract void onlyEU(boolean isEUOnly);

    public abstract void setDelegate(@Nullable MRGSGDPRDelegate delegate);

    public abstract void setOnShowListener(@Nullable OnShowListener listener);

    public abstract void setBackgroundColor(int red, int green, int blue);

    public abstract void setBackgroundColor(float red, float green, float blue);

    public abstract void setBackgroundColor(float red, float green, float blue, float alpha);

    public abstract void setUseWebViewForExternalLinks(boolean useWebViewForExternalLinks);

    public abstract void withAdvertising(boolean advertising);

    public abstract void enableAutomaticCOPPAFlow(@NonNull String appId, @NonNull String appSecret);

    public abstract int getAgreementTime(@NonNull Context context);

    public abstract int getAgreedVersion(@NonNull Context context);

    @Nullable
    public abstract MRGSGDPRAcceptedAgreement getAcceptedAgreement(@NonNull Context context);

    public abstract void setLocalizationLanguage(@Nullable String language);

    @NonNull
    public abstract List<String> getSupportedLocalizations(@NonNull Context context);

    @NonNull
    public abstract List<MRGSGDPRLocalization> getLocalizations(@NonNull Context context);

    public abstract void openLinkInWebView(@NonNull Context context, @Nullable String title, @NonNull String url);

    public abstract void checkIfUserGetsUnderGDPR(@Nullable Activity activity, @Nullable String projectId, @Nullable MRGSGDPRAsyncStatus status);

    public abstract void shouldShowGDPR(@NonNull Activity activity, @NonNull String projectId, boolean euOnly, @Nullable MRGSGDPRAsyncStatus status);

    /**
     * The callback receives a MRGSGDPRShowReason together with the current agreement; NONE means
     * the window need not appear.
     */
    public abstract void shouldShowAgreement(@NonNull Activity activity, @NonNull BiConsumer<MRGSGDPRShowReason, MRGSGDPRAgreement> callback);

    public abstract void showDefaultAgreementAtActivity(@Nullable Activity activity, @NonNull String appId);

    public abstract void showAgreementAtActivity(@NonNull Activity activity, @NonNull String appId, @NonNull String filePath);

    public abstract void showAgreement(@NonNull Activity activity);

    public abstract void showAgreement(@NonNull Activity activity, @Nullable MRGSGDPRShowParams params);

    /**
     * The result type keeps its published spelling, MRGSGDRPShowResult.
     */
    public abstract void showAgreement(@NonNull Activity activity, @Nullable BiConsumer<MRGSGDRPShowResult, MRGSError> consumer);

    public abstract void showAgreement(@NonNull Activity activity, @Nullable MRGSGDPRShowParams params, @Nullable BiConsumer<MRGSGDRPShowResult, MRGSError> consumer);

    public abstract void setUserHasAcceptedAgreement(@NonNull Context context, boolean withAdvertising, boolean accept, @NonNull String projectId);

    public abstract void onAgreementAccepted(@NonNull Context context, boolean advertisingAccepted);

    public abstract boolean shouldShowCCPAButton(@NonNull Activity activity);

    public abstract int getCurrentCCPAUserPreference(@NonNull Activity activity);

    public abstract void setUserChangedCCPAPreferences(@NonNull Activity activity, int preference);

    public abstract void resetModule(@NonNull Context context);

    /**
     * Carries the single boolean answer of the asynchronous checks checkIfUserGetsUnderGDPR and
     * shouldShowGDPR.
     */
    public interface MRGSGDPRAsyncStatus {
        void onAsyncStatus(boolean status);
    }

    /**
     * OnShowListenerAdapter can wrap a MRGSGDPRDelegate in this interface, passing on only the
     * result's advertising flag and any error.
     */
    public interface OnShowListener {
        void onAgreementAccepted(@NonNull MRGSGDRPShowResult result);

        void onAgreementError(@NonNull MRGSError error);
    }

    /**
     * The legacy listener: told whether advertising was accepted, or that the agreement failed.
     */
    public interface MRGSGDPRDelegate {
        void userHasAcceptedGDPR(boolean withAdvertising);

        void errorShowingAgreement(@NonNull MRGSError error);
    }
}
