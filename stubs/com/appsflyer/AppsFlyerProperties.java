// Stand-in for the AppsFlyer SDK's property store (com.appsflyer.AppsFlyerProperties); the customer user id lives under "AppUserId".
package com.appsflyer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppsFlyerProperties {
    public static final String APP_USER_ID = "AppUserId";

    private static final AppsFlyerProperties instance = new AppsFlyerProperties();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static AppsFlyerProperties getInstance() {
        return instance;
    }

    public String getString(String key) {
        return values.get(key);
    }

    public void set(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
