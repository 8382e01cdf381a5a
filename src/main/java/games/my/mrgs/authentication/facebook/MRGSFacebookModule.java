/*
 * Installs the Facebook login backend while the service starts. init looks up the Facebook params
 * in the map keyed by params class and hands them to the integration diagnostic. It then sets
 * MRGSFacebook.instance to a FacebookCloud, but only when params are present and the platform is
 * FACEBOOK_CLOUD. The boolean result tells the caller whether the module became active; on every
 * other path the instance is left null.
 */
package games.my.mrgs.authentication.facebook;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.facebook.internal.FBDiagnostic;
import games.my.mrgs.authentication.facebook.internal.cloud.FacebookCloud;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

import org.json.JSONObject;

/**
 * Sets up MRGSFacebook from MRGSFacebookAuthParams: the cloud login on FACEBOOK_CLOUD, nothing
 * elsewhere.
 */
final class MRGSFacebookModule implements MRGSModule {

    @Override
    public boolean init(@NonNull MRGService service,
                        @NonNull MRGServiceParams params,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        @NonNull Map<String, JSONObject> jsonParams) {
        // The cast returns null when no Facebook params were registered, and that null is checked
        // below.
        final MRGSFacebookAuthParams facebookParams = (MRGSFacebookAuthParams) moduleParams.get(MRGSFacebookAuthParams.class);
        // The diagnostic gets the params before the platform check, so the report shows them as
        // configured even when this init then returns false.
        MRGSIntegrationCheck.getDiagnosticInfo(FBDiagnostic.class).setParams(facebookParams);
        // Cleared first so that an init ending in false never leaves a backend from an earlier
        // init in place.
        MRGSFacebook.instance = null;
        if (facebookParams == null || params.getPlatform() != MRGSPlatform.FACEBOOK_CLOUD) {
            return false;
        }
        MRGSFacebook.instance = new FacebookCloud();
        return true;
    }

    @Override
    public String getName() {
        // The name comes from the shared MRGSModules registry entry rather than from a string of
        // its own.
        return MRGSModules.AUTHENTICATION_FACEBOOK.moduleName;
    }

    @Override
    public String getVersionString() {
        return "6.13.3:11396";
    }
}
