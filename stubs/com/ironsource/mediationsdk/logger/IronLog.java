// Stand-in for ironSource mediation's IronLog: log channels that write to logcat.
package com.ironsource.mediationsdk.logger;

import android.util.Log;

public enum IronLog {
    INTERNAL;

    public void verbose(String message) {
        Log.v("IronSource " + name(), message);
    }
}
