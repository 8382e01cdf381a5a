/*
 * The contract every optional module implements, so MRGServiceImpl can create, start and log each
 * one the same way.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.util.Map;

import org.json.JSONObject;

/**
 * An optional part of the SDK, created by MRGServiceImpl from MRGSModules when its class is in
 * the build. init returns false when the module is not configured and stays off.
 */
public interface MRGSModule {
    @NonNull
    String getName();

    @NonNull
    String getVersionString();

    /**
     * moduleParams is keyed by the concrete params class. The same config map instance is passed
     * to every module in turn.
     */
    boolean init(@NonNull MRGService service,
                 @NonNull MRGServiceParams params,
                 @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                 @NonNull Map<String, JSONObject> config);
}
