// Stand-in for ironSource mediation's adapter repository: one network adapter per custom network, found by the
// custom adapter naming rule (com.ironsource.adapters.custom.<network>.<Network>CustomAdapter) and kept for its ad units.
package com.ironsource.mediationsdk;

import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter;
import com.ironsource.mediationsdk.model.NetworkSettings;

import java.util.HashMap;
import java.util.Map;

public final class AdapterRepository {
    private static final Map<String, BaseAdapter> adapters = new HashMap<>();

    private AdapterRepository() {
    }

    public static synchronized BaseAdapter getAdapter(NetworkSettings settings) {
        BaseAdapter adapter = adapters.get(settings.getCustomNetwork());
        if (adapter == null) {
            try {
                adapter = (BaseAdapter) Class.forName(settings.getCustomNetworkAdapterName("Adapter"))
                        .getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no adapter for " + settings.getCustomNetwork(), e);
            }
            adapters.put(settings.getCustomNetwork(), adapter);
        }
        return adapter;
    }
}
