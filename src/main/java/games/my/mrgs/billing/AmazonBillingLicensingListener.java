/*
 * Bridges the Amazon DRM licensing callback into AmazonBilling: each license response the SDK
 * delivers is forwarded unchanged to onLicenseResponse, with no state kept beyond the billing
 * reference.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.amazon.device.drm.LicensingListener;
import com.amazon.device.drm.model.LicenseResponse;

public final class AmazonBillingLicensingListener implements LicensingListener {
    public final AmazonBilling billing;

    public AmazonBillingLicensingListener(@NonNull AmazonBilling billing) {
        this.billing = billing;
    }

    @Override
    public void onLicenseCommandResponse(LicenseResponse licenseResponse) {
        billing.onLicenseResponse(licenseResponse);
    }
}
