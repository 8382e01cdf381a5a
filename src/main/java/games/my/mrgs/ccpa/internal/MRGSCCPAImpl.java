/*
 * Implements CCPA handling over an MRGSCCPAState kept in shared preferences and a PrivacyMediator
 * that lets external SDKs share data or stops them. Construction syncs the mediator with the
 * stored preference at once. fetchCountryIfNeeded asks the GDPR instance for compliance info, and
 * its callback records whether the user is under CCPA. setCCPAUserPreference only stores the
 * value, so mediator changes happen only on construction or reset.
 */
package games.my.mrgs.ccpa.internal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.ccpa.MRGSCCPA;
import games.my.mrgs.ccpa.internal.privacy.PrivacyMediator;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.internal.ComplianceInfo;
import games.my.mrgs.gdpr.internal.GDPR;

public class MRGSCCPAImpl
    extends MRGSCCPA
{
    /**
     * This flag is set only after a non-null compliance result arrives, so a null callback lets
     * the next fetchCountryIfNeeded call try again.
     */
    private volatile boolean isComplianceChecked = false;

    public MRGSCCPAImpl(@NonNull Activity activity) {
        state = new MRGSCCPAState(activity);
        mediator = new PrivacyMediator(activity);
        updateMediator(activity);
    }

    private void updateMediator(@NonNull Context context) {
        // Preference 1 always disables sharing; any other value re-enables it only if an earlier
        // call disabled it, so a fresh state at 0 never calls allowShareData.
        int preference = getCCPAUserPreference();
        if (preference == 1) {
            Log.d("MRGSGDPR", "Disabling all external SDKs CCPA settings");
            state.setDisabledExternalSDKs(true);
            mediator.preventShareData(context);
        } else if (state.hasDisabledExternalSDKs()) {
            Log.d("MRGSGDPR", "Enabling all external SDKs CCPA settings");
            state.setDisabledExternalSDKs(false);
            mediator.allowShareData(context);
        }
    }

    @Override
    public boolean isUnderCCPA() {
        return state.isUnderCCPA();
    }

    @Override
    public int getCCPAUserPreference() {
        return state.getCCPAPreference();
    }

    @Override
    public void setCCPAUserPreference(int preference) {
        state.setCCPAPreference(preference);
    }

    public void fetchCountryIfNeeded(@NonNull Context context, @NonNull String projectId) {
        if (!isComplianceChecked) {
            // The flag is set in the callback, not here, so calls made before a result arrives
            // each start another check.
            GDPR gdpr = (GDPR) MRGSGDPR.getInstance();
            gdpr.checkCompliance(context, projectId, this::onComplianceChanged);
        } else {
            Log.d("MRGSGDPR", "Skip fetch a country cause: User already under CCPA");
        }
    }

    private void onComplianceChanged(ComplianceInfo complianceInfo) {
        if (complianceInfo != null) {
            isComplianceChecked = true;
            Log.d("MRGSGDPR", "isUnderCCPA: " + complianceInfo.isUnderCCPA());
            state.setUnderCCPA(complianceInfo.isUnderCCPA());
        }
    }

    /**
     * The disabled-SDK record outlives the clear, so updateMediator then sees preference 0 and
     * re-enables sharing that preference 1 disabled. isComplianceChecked is left as it was.
     */
    public void reset(@NonNull Context context) {
        final boolean hasDisabledExternalSDKs = state.hasDisabledExternalSDKs();
        state.clear();
        state.setDisabledExternalSDKs(hasDisabledExternalSDKs);
        updateMediator(context);
    }

    @NonNull
    private final MRGSCCPAState state;

    @NonNull
    private final PrivacyMediator mediator;
}
