/*
 * Holds one shared instance whose findAnyPrice() returns null on every call, so callers must treat
 * a missing price as the normal case.
 */
package games.my.mrgs.advertising.internal;

import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSPair;

/**
 * The price the ad mediation paid for the shown ad (value, tag), attached to show and click
 * reports. No mediation in the SDK hands one in yet, so there is none.
 */
public final class MRGSPriceKeeper {
    private static final MRGSPriceKeeper instance = new MRGSPriceKeeper();

    private MRGSPriceKeeper() {
    }

    public static MRGSPriceKeeper getInstance() {
        return instance;
    }

    @Nullable
    public MRGSPair<Object, Object> findAnyPrice() {
        return null;
    }
}
