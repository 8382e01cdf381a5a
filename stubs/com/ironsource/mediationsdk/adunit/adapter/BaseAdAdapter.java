// Stand-in for ironSource mediation's BaseAdAdapter: an ad unit of a custom network, bound to the network's adapter.
package com.ironsource.mediationsdk.adunit.adapter;

import android.app.Activity;

import com.ironsource.mediationsdk.AdapterRepository;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.model.NetworkSettings;

public abstract class BaseAdAdapter<A extends BaseAdapter, L> {
    private final NetworkSettings networkSettings;

    public BaseAdAdapter(NetworkSettings networkSettings) {
        this.networkSettings = networkSettings;
    }

    public NetworkSettings getNetworkSettings() {
        return networkSettings;
    }

    @SuppressWarnings("unchecked")
    public A getNetworkAdapter() {
        return (A) AdapterRepository.getAdapter(networkSettings);
    }

    public abstract void loadAd(AdData adData, Activity activity, L listener);

    public abstract void showAd(AdData adData, L listener);

    public abstract boolean isAdAvailable(AdData adData);

    public void releaseMemory() {
    }
}
