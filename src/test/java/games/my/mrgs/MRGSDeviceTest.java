/*
 * Checks that the device id is non-empty, reads the same twice in a row, and is unchanged after
 * the SDK is started a second time.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSDeviceTest {

    @Test
    public void deviceIdIsStableAcrossARestart() throws Exception {
        TestSdk.start();
        String id = TestSdk.deviceId();
        assertFalse(id.isEmpty());
        assertEquals(id, TestSdk.deviceId());

        TestSdk.start();
        assertEquals(id, TestSdk.deviceId());
    }
}
