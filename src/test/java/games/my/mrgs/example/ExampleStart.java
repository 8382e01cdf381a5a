/*
 * Builds ExampleActivity from an intent that carries the test server's url, so the SDK is started
 * by the activity's onCreate. It then prints four things: whether the service initialized and
 * which server host it uses, each module with its version, the device id, and the current user.
 * The only assertion is that the service reports itself initialized.
 */
package games.my.mrgs.example;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.TestSdk;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGServiceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example host under Robolectric against the local server stand-in and prints what
 * started: `mvn -B -q test -Dtest=ExampleStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {
    @Test
    public void start() throws Exception {
        // Starting from TestSdk.reset keeps an SDK left over from another test out of this run.
        TestSdk.reset();
        Intent intent = new Intent(TestSdk.context(), ExampleActivity.class).putExtra("host", TestSdk.server().url());
        Robolectric.buildActivity(ExampleActivity.class, intent).setup();

        // The cast to MRGServiceImpl gives access to getModules and getHost, which the printout
        // needs.
        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        StringBuilder modules = new StringBuilder();
        for (MRGSModule module : service.getModules()) {
            // Each module appends " name version", so two modules would print as "modules: A 1.0 B
            // 2.0"; an empty builder prints "none in the build" instead.
            modules.append(' ').append(module.getName()).append(' ').append(module.getVersionString());
        }
        System.out.println("MRGService initialized: " + service.isInitialized() + " (server " + service.getHost().getHost() + ")");
        System.out.println("modules:" + (modules.length() == 0 ? " none in the build" : modules));
        System.out.println("device id: " + TestSdk.deviceId());
        System.out.println("user: " + MRGSUsers.getInstance().getCurrentUser());
        assertTrue(service.isInitialized());
    }
}
