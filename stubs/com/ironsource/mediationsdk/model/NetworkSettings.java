// Stand-in for ironSource mediation's NetworkSettings: a custom network's name and its dashboard settings
// (application, interstitial and rewarded video JSON).
package com.ironsource.mediationsdk.model;

import org.json.JSONObject;

import java.util.Locale;

public class NetworkSettings {
    private final String customNetwork;
    private final JSONObject applicationSettings;
    private final JSONObject interstitialSettings;
    private final JSONObject rewardedVideoSettings;

    public NetworkSettings(String customNetwork, JSONObject applicationSettings, JSONObject interstitialSettings,
                           JSONObject rewardedVideoSettings) {
        this.customNetwork = customNetwork;
        this.applicationSettings = applicationSettings;
        this.interstitialSettings = interstitialSettings;
        this.rewardedVideoSettings = rewardedVideoSettings;
    }

    public String getCustomNetwork() {
        return customNetwork;
    }

    /** The class the mediation loads for a custom network's part, e.g. "Adapter" or "Interstitial". */
    public String getCustomNetworkAdapterName(String part) {
        return "com.ironsource.adapters.custom." + customNetwork.toLowerCase(Locale.ROOT) + "." + customNetwork + "Custom" + part;
    }

    public JSONObject getApplicationSettings() {
        return applicationSettings;
    }

    public JSONObject getInterstitialSettings() {
        return interstitialSettings;
    }

    public JSONObject getRewardedVideoSettings() {
        return rewardedVideoSettings;
    }
}
