/*
 * Module entry point that enables Google Play Games login when settings are found. It resolves the
 * settings, records them for integration diagnostics, then builds the implementation and installs
 * it behind the public singleton. When init returns false, the module is not set up.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

import org.json.JSONObject;

final class MRGSGooglePlayGameModule implements MRGSModule {

    @Override
    public boolean init(@NonNull MRGService mrgsService,
                        @NonNull MRGServiceParams params,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> paramsMap,
                        @NonNull Map<String, JSONObject> jsonParams) {
        final MRGSGooglePlayGamesParams googleParams = GooglePlayUtils.findGoogleParams(paramsMap, jsonParams);
        // Diagnostics receive the params before the null check, so a disabled module is reported
        // with null settings.
        MRGSIntegrationCheck.getDiagnosticInfo(GooglePlayGamesDiagnostic.class).setParams(googleParams);

        if (googleParams == null) {
            return false;
        }

        // Both casts assume the concrete service and wrapper types. Any other type throws
        // ClassCastException.
        final Context context = ((MRGServiceImpl) mrgsService).getContext();

        final GooglePlayGamesImpl gpgAuth = new GooglePlayGamesImpl(context, googleParams);
        ((GooglePlayGamesWrapper) MRGSGooglePlayGames.getInstance()).setBase(gpgAuth);

        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.AUTHENTICATION_GOOGLE_PLAY_GAMES.moduleName;
    }

    public String getBuild() {
        return String.valueOf(11396);
    }

    @Override
    public String getVersionString() {
        // Joins the version and the build, giving "6.13.3:11396".
        return getVersion() + ":" + getBuild();
    }

    public String getVersion() {
        return "6.13.3";
    }
}
