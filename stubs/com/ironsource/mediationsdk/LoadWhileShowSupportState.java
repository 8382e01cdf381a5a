// Stand-in for ironSource mediation's LoadWhileShowSupportState: whether a network loads a new ad while one shows.
package com.ironsource.mediationsdk;

public enum LoadWhileShowSupportState {
    NONE,
    LOAD_WHILE_SHOW_BY_NETWORK
}
