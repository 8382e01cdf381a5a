/* Stand-in for the Amazon Appstore SDK's DRM (com.amazon.device.drm, not served by Maven Central): only the members the SDK calls. */
package com.amazon.device.drm;

import com.amazon.device.drm.model.LicenseResponse;

public interface LicensingListener {
    void onLicenseCommandResponse(LicenseResponse licenseResponse);
}
