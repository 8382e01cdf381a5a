// Stand-in for Huawei IAP (com.huawei.hms:iap): one of the store's own screens, ready to open.
package com.huawei.hms.iap.entity;

import android.app.Activity;
import android.content.Intent;

public class StartIapActivityResult {
    private final Intent intent;

    public StartIapActivityResult(Intent intent) {
        this.intent = intent;
    }

    public void startActivity(Activity activity) {
        activity.startActivity(intent);
    }
}
