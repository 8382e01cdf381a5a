/*
 * Checks that MRGSCCPA keeps the user's preference across rebuilds of its singleton and writes the
 * matching IABUSPrivacy_String to the default shared preferences. restart only drops the instance,
 * so anything read afterwards comes from stored state.
 */
package games.my.mrgs.ccpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import games.my.mrgs.TestSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSCCPATest {

    @Test
    public void preferenceIsKeptAcrossRestartsAndAppliedToOtherSdks() throws Exception {
        TestSdk.setStatic(MRGSCCPA.class, "instance", null);
        TestSdk.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGSCCPA ccpa = MRGSCCPA.getInstance(activity);
        TestSdk.idleUntil(ccpa::isUnderCCPA); // the GDPR module asks the server at app start; en_US is under CCPA
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(0, ccpa.getCCPAUserPreference());
        // No privacy string is written until a preference is set.
        assertNull(shared.getString("IABUSPrivacy_String", null));

        ccpa.setCCPAUserPreference(1);
        ccpa = restart(activity);
        assertEquals(1, ccpa.getCCPAUserPreference());
        // The stored preference survives the rebuild.
        assertEquals("1YYN", shared.getString("IABUSPrivacy_String", null));

        ccpa.setCCPAUserPreference(2);
        // Setting 2 reads back as 0 at once and after a restart; the string then differs from the
        // earlier "1YYN" only in its third character.
        assertEquals(0, ccpa.getCCPAUserPreference());
        assertEquals(0, restart(activity).getCCPAUserPreference());
        assertEquals("1YNN", shared.getString("IABUSPrivacy_String", null));
    }

    /**
     * Leaves TestSdk and shared preferences untouched, unlike the billing tests' start.
     */
    private static MRGSCCPA restart(Activity activity) throws Exception {
        TestSdk.setStatic(MRGSCCPA.class, "instance", null);
        return MRGSCCPA.getInstance(activity);
    }
}
