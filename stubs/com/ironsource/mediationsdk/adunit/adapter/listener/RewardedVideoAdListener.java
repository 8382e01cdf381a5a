// Stand-in for ironSource mediation's RewardedVideoAdListener: what a rewarded video unit tells the mediation.
package com.ironsource.mediationsdk.adunit.adapter.listener;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;

public interface RewardedVideoAdListener {
    void onAdLoadSuccess();

    void onAdLoadFailed(AdapterErrorType errorType, int errorCode, String errorMessage);

    void onAdOpened();

    void onAdClosed();

    void onAdShowFailed(int errorCode, String errorMessage);

    void onAdRewarded();
}
