// Stand-in for Huawei's HmsInstanceId (com.huawei.hms:push): getToken gives a token made once per app install and
// kept in the app's preferences. The SDK calls the no-argument form, which declares no checked exception.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class HmsInstanceId {

    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    /**
     * Returns at once from preferences; the library's call asks the push service and must not run
     * on the main thread.
     */
    public String getToken() {
        final SharedPreferences prefs = context.getSharedPreferences("com.huawei.hms.aaid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = "hms:" + UUID.randomUUID();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
