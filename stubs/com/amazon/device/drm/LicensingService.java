/* Stand-in for the Amazon Appstore SDK's DRM (com.amazon.device.drm, not served by Maven Central): only the members the SDK calls. */
package com.amazon.device.drm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.drm.model.LicenseResponse;

/** Asks the licence server about this app. The stand-in server knows no app here, so it always answers NOT_LICENSED. */
public final class LicensingService {
    private LicensingService() {
    }

    public static void verifyLicense(Context context, LicensingListener listener) {
        // Ignores context and never asks the Appstore, which the real LicensingService does before
        // answering.
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onLicenseCommandResponse(new LicenseResponse(LicenseResponse.RequestStatus.NOT_LICENSED)));
    }
}
