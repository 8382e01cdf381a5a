/*
 * Static device lookups for the SDK: the user agent, the orientation, the device id and the
 * advertising, vendor and AppsFlyer ids. The device id call waits on an asynchronous callback. The
 * AppsFlyer id is read by reflection, so this class compiles and runs without the analytics
 * module, and any failure along that path becomes null.
 */
package games.my.mrgs.internal.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    @NonNull
    public static Optional<String> getUserAgent(@NonNull Context context) {
        // When WebSettings throws a RuntimeException, the http.agent system property is used
        // instead; a null from either source gives an empty Optional.
        try {
            return Optional.ofNullable(WebSettings.getDefaultUserAgent(context));
        } catch (RuntimeException e) {
            return Optional.ofNullable(System.getProperty("http.agent"));
        }
    }

    public static boolean isPortraitOrientation(@NonNull Context context) {
        // Anything other than landscape counts as portrait, including an undefined orientation.
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Waits for the device id; call it off the UI thread.
     */
    public static String getDeviceIdBlocking() throws InterruptedException {
        final AtomicReference<String> id = new AtomicReference<>();
        final CountDownLatch latch = new CountDownLatch(1);
        // The callback may run on another thread: the AtomicReference carries the id across, and
        // countDown before await returns makes the set visible here. There is no timeout, so this
        // waits as long as the callback takes.
        MRGSDevice.getInstance().getOpenUDID(deviceId -> {
            id.set(deviceId);
            latch.countDown();
        });
        latch.await();
        return id.get();
    }

    public static boolean hasAdvertisingId() {
        return AdvertisingIdClientWrapper.getClient().hasId();
    }

    public static String getAdvertisingId() {
        return AdvertisingIdClientWrapper.getClient().getId();
    }

    public static boolean hasVendorId() {
        return VendorIdClientWrapper.getClient().hasId();
    }

    public static String getVendorId() {
        return VendorIdClientWrapper.getClient().getId();
    }

    public static boolean hasAppsFlyerId() {
        // False when the reflective lookup below returned null or an empty string.
        return MRGSStringUtils.isNotEmpty(getAppsFlyerId());
    }

    /**
     * The AppsFlyer id when the analytics module is in the build, else null.
     */
    public static String getAppsFlyerId() {
        try {
            Object analytics = MRGSReflection.invokeStaticMethodWithResult("games.my.mrgs.analytics.MRGSAnalytics", "getInstance");
            Object appsFlyer = MRGSReflection.invokeDynamicMethod(analytics, "getAppsFlyer");
            return (String) MRGSReflection.invokeDynamicMethod(appsFlyer, "getAppsFlyerId");
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
