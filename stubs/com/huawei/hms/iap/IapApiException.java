// Stand-in for Huawei IAP (com.huawei.hms:iap): a store request that failed, with the store's status.
package com.huawei.hms.iap;

import com.huawei.hms.support.api.client.Status;

/**
 * Extends Exception directly here; the library's IapApiException extends ApiException.
 */
public class IapApiException extends Exception {
    private final Status status;

    public IapApiException(Status status) {
        super(status.getStatusCode() + ": " + status.getStatusMessage());
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public int getStatusCode() {
        return status.getStatusCode();
    }
}
