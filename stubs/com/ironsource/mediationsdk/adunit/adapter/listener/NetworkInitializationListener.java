// Stand-in for ironSource mediation's NetworkInitializationListener: a network adapter's init result.
package com.ironsource.mediationsdk.adunit.adapter.listener;

public interface NetworkInitializationListener {
    void onInitSuccess();

    void onInitFailed(int errorCode, String errorMessage);
}
