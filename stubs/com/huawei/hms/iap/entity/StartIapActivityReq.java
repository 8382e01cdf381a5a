// Stand-in for Huawei IAP (com.huawei.hms:iap): asks for one of the store's own screens (2: the subscription manager).
package com.huawei.hms.iap.entity;

public class StartIapActivityReq {
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
