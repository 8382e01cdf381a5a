// Stand-in for ironSource mediation's InterstitialAdListener: what an interstitial unit tells the mediation.
package com.ironsource.mediationsdk.adunit.adapter.listener;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;

public interface InterstitialAdListener {
    void onAdLoadSuccess();

    void onAdLoadFailed(AdapterErrorType errorType, int errorCode, String errorMessage);

    void onAdOpened();

    void onAdClosed();

    void onAdShowFailed(int errorCode, String errorMessage);
}
