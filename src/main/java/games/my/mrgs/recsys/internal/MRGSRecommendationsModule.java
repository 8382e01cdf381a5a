/*
 * Plugs the recommendation module into the MRGS module framework. It reports its name from
 * MRGSModules.REC_SYS and its version and build constants. Its init step only registers the
 * module's diagnostic info.
 */
package games.my.mrgs.recsys.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

import org.json.JSONObject;

final class MRGSRecommendationsModule implements MRGSModule {

    private static final String VERSION = "6.13.3";
    private static final String BUILD = String.valueOf(11396);

    @NonNull
    @Override
    public String getName() {
        return MRGSModules.REC_SYS.moduleName;
    }

    @NonNull
    public String getBuild() {
        return BUILD;
    }

    @NonNull
    @Override
    public String getVersionString() {
        // Joins version and build with a colon, for example "6.13.3:11396".
        return getVersion() + ':' + getBuild();
    }

    @Override
    public boolean init(@NonNull MRGService mrgService, @NonNull MRGServiceParams serviceParams, @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams, @NonNull Map<String, JSONObject> integrationParams) {
        // None of the service, module or integration params are read, and init reports success
        // unconditionally.
        MRGSIntegrationCheck.getDiagnosticInfo(RecSysDiagnostic.class);
        return true;
    }

    public String getVersion() {
        return VERSION;
    }
}
