/*
 * Checks the SDK's entry point under Robolectric. A start through TestSdk must mark the service
 * initialized, record the app id and fetch the remote config from the test server. Empty
 * credentials must be refused. The service must follow the foreground activity through pause and
 * stop. A call made before the start must be held back and sent once MRGService.service runs.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import games.my.mrgs.internal.MRGServiceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MRGServiceTest {

    @Test
    public void startInitializesAndLoadsTheSettings() throws Exception {
        TestSdk.start();

        assertTrue(MRGService.getInstance().isInitialized());
        assertEquals("test-app", MRGSApplication.getInstance().getAppId());
        // The expected path contains "test-app", the id that TestSdk.params passes, so the two
        // must change together.
        assertNotNull(TestSdk.server().await("GET /test-app/config/", 5000));
    }

    @Test
    public void emptyAppIdOrSecretIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> MRGServiceParams.init("", "secret", MRGSPlatform.ANDROID));
        assertThrows(IllegalArgumentException.class, () -> MRGServiceParams.init("app", "", MRGSPlatform.ANDROID));
    }

    @Test
    public void followsTheActivityLifecycle() throws Exception {
        TestSdk.start();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();

        assertTrue(MRGService.getInstance().isAppActive());
        assertEquals(controller.get(), MRGService.getInstance().getCurrentActivity());

        controller.pause().stop();
        assertFalse(MRGService.getInstance().isAppActive());
        assertNull(MRGService.getInstance().getCurrentActivity());
    }

    @Test
    public void queuedRequestsWaitForTheStart() throws Exception {
        // Only a reset, not a start: the singletons are cleared but the service is not running, so
        // the cheater mark below has to be held.
        TestSdk.reset();
        MRGServiceImpl.setAppContext(TestSdk.context());
        MRGSUsers.getInstance().markUserAsCheater(7, 1, "before-start");
        // A short wait that must come back empty shows that nothing went out before the start.
        assertNull(TestSdk.server().await("before-start", 300));

        // Starting with the same context and parameters must release the held request to the
        // server.
        MRGService.service(TestSdk.context(), TestSdk.params());
        assertNotNull(TestSdk.server().await("before-start", 5000));
    }
}
