// Stand-in for ironSource mediation's BaseInterstitial: a custom network's interstitial unit.
package com.ironsource.mediationsdk.adunit.adapter;

import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.model.NetworkSettings;

public abstract class BaseInterstitial<A extends BaseAdapter> extends BaseAdAdapter<A, InterstitialAdListener> {
    public BaseInterstitial(NetworkSettings networkSettings) {
        super(networkSettings);
    }
}
