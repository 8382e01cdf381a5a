/*
 * Abstract entry point of the consent layer over the Didomi SDK; getInstance creates one
 * MRGSDidomiImpl on first use and returns it to every caller. The methods cover setup, listeners,
 * showing the notice and preferences screens for either a FragmentActivity or a plain Activity,
 * queries of what the user consented to, and reset.
 */
package games.my.mrgs.didomi;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import games.my.mrgs.didomi.internal.MRGSDidomiImpl;

import io.didomi.sdk.DidomiInitializeParameters;
import io.didomi.sdk.functionalinterfaces.DidomiEventListener;
import io.didomi.sdk.models.UserStatus;

/**
 * Didomi consent management: sets the CMP up, shows its notice and preferences, and answers what
 * the user consented to.
 */
public abstract class MRGSDidomi {
    /**
     * Guarded by the synchronized getInstance, the only place it is read or written.
     */
    private static MRGSDidomi instance;

    /** The preferences screen to open. */
    public enum Views {
        /**
         * Each constant carries the screen name as a string in originalView.
         */
        PURPOSES("purposes"),
        VENDORS("vendors");

        @NonNull
        public final String originalView;

        Views(@NonNull String originalView) {
            this.originalView = originalView;
        }
    }

    @NonNull
    public static synchronized MRGSDidomi getInstance() {
        // The class lock makes creation happen once even when several threads call this together.
        if (instance == null) {
            instance = new MRGSDidomiImpl();
        }
        return instance;
    }

    public abstract void setAutoReInitialize(boolean enabled);

    public abstract void addEventListener(@NonNull DidomiEventListener listener);

    public abstract void removeEventListener(@NonNull DidomiEventListener listener);

    public abstract void setOnDidomiListener(@Nullable MRGSDidomiListener listener);

    /**
     * Nullable, so callers must handle the case where no status is available.
     */
    @Nullable
    public abstract UserStatus getUserStatus();

    public abstract boolean isConsentRequired();

    public abstract boolean shouldUserStatusBeCollected();

    public abstract boolean hasAcceptedAdvertising();

    public abstract boolean hasAcceptedPersonalizedAdvertising();

    public abstract boolean hasAcceptedAgreement();

    /**
     * Two ways to set up: an API key alone, or a full DidomiInitializeParameters.
     */
    public abstract void setup(@NonNull Context context, @NonNull String apiKey);

    public abstract void setup(@NonNull Context context, @NonNull DidomiInitializeParameters params);

    public abstract void showNotice(@NonNull FragmentActivity activity);

    public abstract void showNotice(@NonNull Activity activity);

    public abstract void showPreferences(@NonNull FragmentActivity activity);

    public abstract void showPreferences(@NonNull Activity activity);

    public abstract void showPreferences(@NonNull FragmentActivity activity, @Nullable Views views);

    public abstract void showPreferences(@NonNull Activity activity, @Nullable Views views);

    public abstract void reset();

    public abstract void enableFirebaseConsentSetting(boolean enabled);
}
