/* Stand-in for the Amazon Appstore SDK's DRM (com.amazon.device.drm, not served by Maven Central): only the members the SDK calls. */
package com.amazon.device.drm.model;

public final class LicenseResponse {
    /**
     * The real enum also has error and expired statuses.
     */
    public enum RequestStatus { LICENSED, NOT_LICENSED }

    private final RequestStatus requestStatus;

    public LicenseResponse(RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }
}
