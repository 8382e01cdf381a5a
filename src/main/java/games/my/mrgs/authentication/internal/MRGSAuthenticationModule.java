/*
 * Plugs authentication into the MRGS service. During init it resolves MyGames auth params, records
 * them in auth diagnostics and, when params exist, installs a new MyGamesImpl as the base of the
 * shared MyGames wrapper singleton. Later it toggles localisation on that wrapper when remote
 * config updates. It adds the client id to integration-check requests and passes their results to
 * diagnostics, but only when params were found. The myGamesAuthParams field is the shared state
 * that decides whether those integration hooks act.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesImpl;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;

import java.util.Map;

import org.json.JSONObject;

final class MRGSAuthenticationModule implements MRGSModule,
        MRGSRemoteConfig.OnUpdateConfigListener,
        OnIntegrationInterceptor {

    /**
     * Stays null when no MyGames config was found, which turns off both integration hooks below.
     */
    private MRGSMyGamesAuthParams myGamesAuthParams;
    /**
     * Computed once per module instance and passed to every MyGamesImpl this module creates.
     */
    private final String encryptString = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);

    @Override
    public boolean init(@NonNull MRGService service,
                        @NonNull MRGServiceParams serviceParams,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        @NonNull Map<String, JSONObject> jsonParams) {

        MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class);
        initMyGames(serviceParams, AuthUtils.findMyGamesParams(moduleParams, jsonParams));

        // Returns true whether or not MyGames params were found.
        return true;
    }

    /**
     * Diagnostics first get the current field value, then authParams when it is non-null. With
     * null authParams the wrapper keeps whatever base it already had.
     */
    private void initMyGames(@NonNull MRGServiceParams params, MRGSMyGamesAuthParams authParams) {
        MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class).setParams(myGamesAuthParams);

        if (authParams != null) {
            myGamesAuthParams = authParams;

            MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class).setParams(authParams);

            final MyGamesWrapper wrapper = (MyGamesWrapper) MRGSMyGames.getInstance();
            final MyGamesImpl impl = new MyGamesImpl(params.getAppId(), encryptString, authParams);
            // Copies the wrapper's hide-brand setting onto the new impl so a value set on the
            // wrapper earlier carries over to the new base.
            impl.setHideBrandOccurrences(wrapper.shouldHideBrandOccurrences());

            wrapper.setBase(impl);
        }
    }

    @Override
    public String getName() {
        return MRGSModules.AUTHENTICATION.moduleName;
    }

    public String getVersion() {
        return "6.13.3";
    }

    public String getBuild() {
        return String.valueOf(11396);
    }

    /**
     * Joins version and build with a colon, for example "6.13.3:11396".
     */
    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    /**
     * Runs even when no MyGames params were configured, setting the flag on the wrapper
     * regardless.
     */
    @Override
    public void onConfigUpdated(@NonNull MRGSConfig config) {
        ((MyGamesWrapper) MRGSMyGames.getInstance()).setLocalisationEnabled(config.shouldUseLocaleForMyGames());
    }

    /**
     * Adds the client id only when MyGames params were resolved during init; otherwise the request
     * is left untouched.
     */
    @Override
    public void onInterceptRequest(@NonNull CheckIntegrationRequest request) {
        if (myGamesAuthParams != null) {
            request.addPostParam("mygames_client_id", myGamesAuthParams.getClientId());
        }
    }

    @Override
    public void onIntegrationResult(@NonNull CheckIntegrationResult result) {
        if (myGamesAuthParams != null) {
            MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class)
                    .onIntegrationResult(result.getOriginalResponse());
        }
    }
}
