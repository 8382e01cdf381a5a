// Stand-in for Huawei Push Kit's HmsMessaging (com.huawei.hms:push): only the called members.
package com.huawei.hms.push;

import android.content.Context;

public class HmsMessaging {

    private static HmsMessaging instance;

    public static synchronized HmsMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new HmsMessaging();
        }
        return instance;
    }

    /**
     * Ignores its argument in this stub, whereas in Push Kit true makes the SDK generate a push
     * token by itself.
     */
    public void setAutoInitEnabled(boolean enabled) {
        // Nothing to start: the stand-in issues tokens on request.
    }
}
