/*
 * Abstract facts about the host app (id, package name, version). getInstance hands out the object
 * kept by MRGSApplicationImpl.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSApplicationImpl;

/**
 * Facts about the host application.
 */
public abstract class MRGSApplication {
    @NonNull
    public static MRGSApplication getInstance() {
        return MRGSApplicationImpl.getInstanceImpl();
    }

    public abstract String getAppId();

    @NonNull
    public abstract String getApplicationBundleName();

    @NonNull
    public abstract String getApplicationVersion();
}
