// Stand-in for ironSource mediation's BaseRewardedVideo: a custom network's rewarded video unit.
package com.ironsource.mediationsdk.adunit.adapter;

import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener;
import com.ironsource.mediationsdk.model.NetworkSettings;

public abstract class BaseRewardedVideo<A extends BaseAdapter> extends BaseAdAdapter<A, RewardedVideoAdListener> {
    public BaseRewardedVideo(NetworkSettings networkSettings) {
        super(networkSettings);
    }
}
