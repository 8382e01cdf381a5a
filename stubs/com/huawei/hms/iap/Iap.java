// Stand-in for Huawei IAP (com.huawei.hms:iap): the entry point to the store's client.
package com.huawei.hms.iap;

import android.content.Context;

public final class Iap {
    private Iap() {
    }

    /**
     * The context is ignored here; the library binds the client to it.
     */
    public static IapClient getIapClient(Context context) {
        return new IapClient();
    }
}
