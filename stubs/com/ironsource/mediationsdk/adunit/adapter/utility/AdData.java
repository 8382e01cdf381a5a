// Stand-in for ironSource mediation's AdData: the data the mediation hands an ad unit with each call.
package com.ironsource.mediationsdk.adunit.adapter.utility;

import java.util.Map;

public class AdData {
    private final Map<String, Object> adUnitData;

    public AdData(Map<String, Object> adUnitData) {
        this.adUnitData = adUnitData;
    }

    public Map<String, Object> getAdUnitData() {
        return adUnitData;
    }
}
