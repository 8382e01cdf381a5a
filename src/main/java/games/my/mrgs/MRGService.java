/*
 * The abstract entry point. The single instance is always an MRGServiceImpl, and service() casts
 * to it to call start. Static helpers such as MRGSDevice reach the context through getAppContext.
 */
package games.my.mrgs;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGServiceImpl;

/**
 * The SDK's entry point: the host application starts it once with service().
 */
public abstract class MRGService {
    private static volatile MRGService instance;

    /**
     * Starts the SDK: ids, the modules in the build, and the lifecycle dispatch. Module params are
     * copied. Throws IllegalArgumentException on a null context or params.
     */
    public static void service(@NonNull Context context, @NonNull MRGServiceParams params, MRGSModuleParams... moduleParams) {
        ((MRGServiceImpl) getInstance()).start(context, params, moduleParams);
    }

    @NonNull
    public static MRGService getInstance() {
        // Double-checked locking on a volatile field, so concurrent first calls share one
        // MRGServiceImpl. service() relies on that for its cast.
        if (instance == null) {
            synchronized (MRGService.class) {
                if (instance == null) {
                    instance = new MRGServiceImpl();
                }
            }
        }
        return instance;
    }

    /**
     * The application context; null until service() or the first consent screen sets it.
     */
    @Nullable
    public static Context getAppContext() {
        // Static, so helpers can get the context without holding an instance.
        return MRGServiceImpl.getAppContextInternal();
    }

    public abstract boolean isInitialized();

    /**
     * The started activity, null when none is attached to MRGService right now.
     */
    @Nullable
    public abstract Activity getCurrentActivity();

    public abstract boolean isAppActive();
}
