/*
 * Gives each test a freshly started SDK that points at one shared ServerStub. server starts the
 * stub lazily, once per JVM. params builds debuggable parameters whose host is that stub. reset
 * clears the SDK's static singletons and listener lists by reflection, and start runs reset and
 * then MRGService.service on the Robolectric application. idleUntil and deviceId let tests wait
 * for work posted to the main looper.
 */
package games.my.mrgs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.ServerTimeManager;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.stub.ServerStub;
import games.my.mrgs.tracker.Tracker;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: one server stand-in per JVM, and a fresh SDK start per test (the SDK's singletons
 * outlive a Robolectric test, so they are cleared first).
 */
public final class TestSdk {
    private static ServerStub server;

    /**
     * Synchronized, so two first calls cannot start two stubs; every later call returns the same
     * one.
     */
    public static synchronized ServerStub server() throws Exception {
        if (server == null) {
            server = ServerStub.start();
        }
        return server;
    }

    public static MRGServiceParams params() throws Exception {
        MRGServiceParams params = MRGServiceParams.init("test-app", "test-secret", MRGSPlatform.ANDROID);
        params.setDebuggable(true);
        params.setHost(server().url());
        return params;
    }

    /** Clears the SDK's state, as a new process would have it. */
    public static void reset() throws Exception {
        setStatic(MRGService.class, "instance", null);
        setStatic(MRGServiceImpl.class, "appContext", null);
        setStatic(MRGSUsers.class, "instance", null);
        setStatic(OpenUDID.class, "instance", null);
        // A flag rather than an instance, so it goes back to false; the two lists below are
        // cleared in place because their owners' getInstance singletons are not replaced here.
        setStatic(TransferManager.class, "started", false);
        setStatic(ServerTimeManager.class, "INSTANCE", null);
        setStatic(Tracker.class, "instance", null);
        ((java.util.List<?>) field(MRGSIntegrationCheck.class, "interceptors").get(MRGSIntegrationCheck.getInstance())).clear();
        ((java.util.List<?>) field(MRGSRemoteConfig.class, "listeners").get(MRGSRemoteConfig.getInstance())).clear();
    }

    public static void start(MRGSModuleParams... moduleParams) throws Exception {
        reset();
        MRGService.service(RuntimeEnvironment.getApplication(), params(), moduleParams);
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up silently after 10000 ms, so callers check the condition again afterwards to
        // fail the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass runs the pending main-looper tasks, then sleeps 10 ms so background
            // threads can post more work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    public static String deviceId() throws InterruptedException {
        AtomicReference<String> id = new AtomicReference<>();
        // The id comes back through a callback, possibly on a later looper pass, hence the holder
        // and the wait; the result is null if nothing arrived within the idleUntil limit.
        MRGSDevice.getInstance().getOpenUDID(id::set);
        idleUntil(() -> id.get() != null);
        return id.get();
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // The null receiver works only because the field is static.
        field(type, name).set(null, value);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
