/*
 * Holds one process-wide vendor-id client and forwards every IdClient call to a delegate picked by
 * init, in the same way as AdvertisingIdClientWrapper. Before init the delegate is null: getId
 * returns null, hasId returns false and isInitialized is false, which makes OpenUDID skip both id
 * lookups. init chooses the delegate from the platform and the disabled flag, then runs one
 * background getInfo whose result is discarded.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.vendor.GoogleVendorIdClient;
import games.my.mrgs.internal.identifier.vendor.HuaweiVendorIdClient;
import games.my.mrgs.utils.MRGSThreadUtil;

public class VendorIdClientWrapper implements IdClient {

    private final static String TAG = VendorIdClientWrapper.class.getSimpleName();
    private static VendorIdClientWrapper instance = null;

    private IdClient vendorIdClient;

    VendorIdClientWrapper() {

    }

    /**
     * Double-checked lazy creation of the single instance that the static methods cast back to
     * this class.
     */
    @NonNull
    public static IdClient getClient() {
        if (instance == null) {
            synchronized (VendorIdClientWrapper.class) {
                if (instance == null) {
                    instance = new VendorIdClientWrapper();
                }
            }
        }

        return instance;
    }

    public static boolean isInitialized() {
        return ((VendorIdClientWrapper) getClient()).vendorIdClient != null;
    }

    public static void init(@NonNull MRGSPlatform platform, boolean disabled) {
        MRGSLog.function();

        final VendorIdClientWrapper client = (VendorIdClientWrapper) getClient();
        // A repeated init replaces the previous delegate.
        client.vendorIdClient = disabled
                ? new NoneIdClient() : createInstance(platform);
        client.update();
    }

    @NonNull
    private static IdClient createInstance(@NonNull MRGSPlatform platform) {
        // Only Android and Huawei have vendor-id clients; every other platform, Facebook Cloud
        // included, gets a client that never returns an id.
        if (platform == MRGSPlatform.ANDROID) {
            return GoogleVendorIdClient.getClient();
        }

        if (platform == MRGSPlatform.HUAWEI) {
            return HuaweiVendorIdClient.getClient();
        }

        return new NoneIdClient();
    }

    @Override
    public String getId() {
        return vendorIdClient != null ? vendorIdClient.getId() : null;
    }

    @Override
    public boolean hasId() {
        return vendorIdClient != null && vendorIdClient.hasId();
    }

    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        return vendorIdClient.getInfo(context);
    }

    private void update() {
        // Calls getInfo once in the background and only logs any Throwable, so a failing provider
        // cannot break init.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    final Context context = MRGService.getAppContext();
                    getInfo(context);
                } catch (Throwable throwable) {
                    MRGSLog.vp(TAG + "couldn't update, cause: " + throwable.getMessage());
                }
            }
        });
    }
}
