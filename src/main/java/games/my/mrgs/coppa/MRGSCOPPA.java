/*
 * Abstract entry point of the COPPA check; getInstance lazily creates the one CoppaImpl that all
 * callers share, and setUp must come before showCoppaFlowIfNeed.
 */
package games.my.mrgs.coppa;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.internal.CoppaImpl;
import games.my.mrgs.utils.optional.BiConsumer;

/**
 * The COPPA age check: asks the SDK server whether the app falls under COPPA for this player and,
 * where it does, asks the player's age once.
 */
public abstract class MRGSCOPPA {
    /**
     * volatile so that a thread skipping the lock still sees a fully built instance.
     */
    private static volatile MRGSCOPPA instance;

    @NonNull
    public static MRGSCOPPA getInstance() {
        // Double-checked locking: the lock is taken only while no instance exists, and the second
        // read inside it keeps two threads from both creating one.
        MRGSCOPPA localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSCOPPA.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new CoppaImpl();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    /**
     * The app's credentials; a later call replaces them.
     */
    public abstract void setUp(@NonNull String appId, @NonNull String secret);

    /**
     * Calls back once: with the result, or with an error when the check could not run.
     */
    public abstract void showCoppaFlowIfNeed(@NonNull Activity activity, @NonNull BiConsumer<Result, MRGSError> callback);

    public enum Result {
        /** COPPA does not apply to this player. */
        NOT_REQUIRED,
        /** The player is 13 or older. */
        ADULT,
        /** The player is under 13. */
        CHILD
    }
}
