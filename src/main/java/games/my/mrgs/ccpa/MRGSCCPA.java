/*
 * Provides a process-wide CCPA access point. The Activity overload lazily creates the single
 * MRGSCCPAImpl using double-checked locking on the volatile field. The no-argument overload only
 * returns that field, so the Activity overload must have run first for it to return an instance.
 */
package games.my.mrgs.ccpa;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.ccpa.internal.MRGSCCPAImpl;

public abstract class MRGSCCPA {
    private static volatile MRGSCCPA instance;

    public abstract boolean isUnderCCPA();
    public abstract int getCCPAUserPreference();
    public abstract void setCCPAUserPreference(int preference);

    @NonNull
    public static MRGSCCPA getInstance(@NonNull Activity activity) {
        MRGSCCPA localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSCCPA.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new MRGSCCPAImpl(activity);
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    @NonNull
    public static MRGSCCPA getInstance() {
        return instance;
    }
}
