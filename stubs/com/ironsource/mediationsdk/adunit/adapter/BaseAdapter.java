// Stand-in for ironSource mediation's BaseAdapter: a custom network's adapter, one per network, that the mediation
// builds by reflection and inits before its ad units load.
package com.ironsource.mediationsdk.adunit.adapter;

import android.content.Context;

import com.ironsource.mediationsdk.LoadWhileShowSupportState;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.model.NetworkSettings;

public abstract class BaseAdapter {
    public abstract void init(AdData adData, Context context, NetworkInitializationListener listener);

    public abstract String getNetworkSDKVersion();

    public abstract String getAdapterVersion();

    public void setAdapterDebug(boolean isDebug) {
    }

    public LoadWhileShowSupportState getLoadWhileShowSupportedState(NetworkSettings settings) {
        return LoadWhileShowSupportState.NONE;
    }
}
