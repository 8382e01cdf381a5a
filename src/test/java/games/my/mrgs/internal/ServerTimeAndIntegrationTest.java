/*
 * Two start-up checks against the test server. ServerTimeManager reports 0 until a reply arrives,
 * and then a time within a second of the local clock. The integration report sent at start carries
 * the modules' diagnostics, and the MyGames auth diagnostic judges the given client id.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.TestSdk;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.internal.AuthDiagnostic;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerTimeAndIntegrationTest {

    @Test
    public void serverTimeComesFromTheServersReplies() throws Exception {
        TestSdk.reset();
        ServerTimeManager time = ServerTimeManager.getInstance(TestSdk.context());
        // Before any reply, the server time is 0.
        assertEquals(0, time.getServerTime());

        // Seconds, the unit that getServerTime is compared in.
        long before = System.currentTimeMillis() / 1000;
        TestSdk.start();
        TestSdk.idleUntil(() -> time.getServerTime() != 0);
        // The reply's Date header has whole seconds, and Robolectric's clock stands still while the test waits.
        assertTrue(time.getServerTime() >= before - 1);
        // Upper bound with one second of slack over the local clock.
        assertTrue(time.getServerTime() <= System.currentTimeMillis() / 1000 + 1);
    }

    @Test
    public void integrationReportReachesTheServerWithTheModulesParams() throws Exception {
        // The odd client id is unlikely to appear in any other request, so awaiting it finds the
        // report; the auth diagnostic judges it invalid.
        TestSdk.start(MRGSMyGamesAuthParams.init("t-client id!"));

        JSONObject report = new JSONObject(TestSdk.server().await("t-client id!", 5000).body);
        assertEquals(1, report.getInt("is_using_mrgs_bank"));
        assertTrue(report.getJSONObject("diagnostics").getJSONObject("RecSysDiagnostic")
                .getString("result").contains("isEnabled: true"));
        AuthDiagnostic auth = MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class);
        // The auth diagnostic's result may be filled in later, so the test waits for it before
        // asserting.
        TestSdk.idleUntil(() -> auth.getIntegrationResult().contains("isMyGamesClientIdValid: false"));
        assertTrue(auth.getIntegrationResult().contains("isMyGamesClientIdValid: false"));
    }
}
