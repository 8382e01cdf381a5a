/*
 * Checks that starting the SDK fetches a push token into the static
 * MRGSNotificationsModule.pushToken: from Firebase under TestSdk.start, and from Huawei when the
 * service is started by hand with the HUAWEI platform.
 */
package games.my.mrgs.notifications.internal;

import static org.junit.Assert.assertEquals;

import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.hms.aaid.HmsInstanceId;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    @Test
    public void firebaseTokenIsFetchedAtStartOnAndroid() throws Exception {
        // Cleared first so the wait below ends only once this start has written a token, not on
        // one left by an earlier test.
        MRGSNotificationsModule.pushToken = null;
        TestSdk.start();
        TestSdk.idleUntil(() -> MRGSNotificationsModule.pushToken != null);

        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), MRGSNotificationsModule.pushToken);
    }

    @Test
    public void huaweiTokenIsFetchedAtStartOnHuawei() throws Exception {
        MRGSNotificationsModule.pushToken = null;
        // Reset before starting the service by hand with HUAWEI params pointed at the test
        // server's host.
        TestSdk.reset();
        MRGServiceParams params = MRGServiceParams.init("test-app", "test-secret", MRGSPlatform.HUAWEI);
        params.setHost(TestSdk.server().url());
        MRGService.service(TestSdk.context(), params);
        TestSdk.idleUntil(() -> MRGSNotificationsModule.pushToken != null);

        assertEquals(HmsInstanceId.getInstance(TestSdk.context()).getToken(), MRGSNotificationsModule.pushToken);
    }
}
