/*
 * Ties advertising into the service lifecycle. init registers this object as the transfer delegate
 * for check requests, so each check answer or failure comes back here. The answer's context
 * carries the asking ad's id, which findAdvert turns back into the live ad; that ad then gets
 * either the campaign map or onLoadingError. onStart and onStop pass activity changes on to
 * AdTrackingLinkManager.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.advertising.internal.requests.AdvertisingCheckRequest;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSJson;

import java.util.Map;

import org.json.JSONObject;

/**
 * Hands each campaign check answer to the ad that asked, and lets tracking links go out only
 * while the app is started.
 *
 * @see MRGSModules#ADVERTISING
 */
final class MRGSAdvertisingModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate {

    @NonNull
    @Override
    public String getName() {
        return MRGSModules.ADVERTISING.moduleName;
    }

    @NonNull
    @Override
    public String getVersionString() {
        return "6.13.3:" + 11396;
    }

    /**
     * Registers under the same DELEGATE name that AdvertisingCheckRequest.build() puts into
     * SENDING_PARAMS; this is what routes answers here. It always returns true.
     */
    @Override
    public boolean init(@NonNull MRGService service, @NonNull MRGServiceParams params,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        @NonNull Map<String, JSONObject> config) {
        ((MRGServiceImpl) service).registerTransferManagerDelegate(AdvertisingCheckRequest.DELEGATE, this);
        return true;
    }

    @Override
    public void onStart(@NonNull Activity activity) {
        AdTrackingLinkManager.INSTANCE.onStart(activity);
    }

    /**
     * The stop is passed on only when MRGService.isAppActive() returns false; while it returns
     * true, the stop is ignored.
     */
    @Override
    public void onStop(@NonNull Activity activity) {
        if (!MRGService.getInstance().isAppActive()) {
            AdTrackingLinkManager.INSTANCE.onStop(activity);
        }
    }

    /** The answer is {"action", "response": {"campaign": {...}}}; no campaign means no ad to show. */
    @Override
    public void uploadFinished(String result, MRGSMap context) {
        final MRGSAdvertImpl advert = findAdvert(context);
        if (advert == null) {
            return;
        }
        final MRGSMap answer = MRGSJson.mapWithString(result);
        // answer is null when result is not parsable JSON, and then the ad gets onLoadingError.
        final Object campaign = answer != null ? answer.getFromPath("response", "campaign") : null;
        // The parsed campaign is used only as a check and then discarded; the ad receives the raw
        // map. A map that fails to parse counts the same as a missing campaign.
        if (campaign instanceof MRGSMap && MRGSAdvertisingCampaign.fromMRGSMap((MRGSMap) campaign) != null) {
            advert.processContentCheck((MRGSMap) campaign);
        } else {
            MRGSLog.d("MRGSAdvertising no campaign in the answer");
            advert.onLoadingError();
        }
    }

    @Override
    public void uploadFailed(MRGSMap options, String error, MRGSMap context) {
        MRGSLog.error("MRGSAdvertising check failed: " + error);
        final MRGSAdvertImpl advert = findAdvert(context);
        if (advert != null) {
            advert.onLoadingError();
        }
    }

    /**
     * Reads the id that build() stored under SENDING_PARAMS/ADVERT_ID. Any Number is accepted and
     * narrowed with intValue(). A null context or a missing id gives null.
     */
    private static MRGSAdvertImpl findAdvert(MRGSMap context) {
        final Object id = context != null ? context.getFromPath("SENDING_PARAMS", AdvertisingCheckRequest.ADVERT_ID) : null;
        return id instanceof Number ? MRGSAdvertisingFactory.findAdvert(((Number) id).intValue()) : null;
    }
}
