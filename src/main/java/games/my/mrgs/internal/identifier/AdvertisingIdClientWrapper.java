/*
 * Holds one process-wide advertising-id client and forwards every IdClient call to a delegate
 * chosen by init. Until init runs the delegate is null, so getId returns null, hasId returns false
 * and isInitialized reports false. OpenUDID checks isInitialized before asking this wrapper for an
 * id. init picks the delegate from the platform and the disabled flag, then starts one background
 * getInfo call whose result is discarded.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.advertising.GoogleAdvertisingIdClient;
import games.my.mrgs.internal.identifier.advertising.HuaweiAdvertisingIdClient;
import games.my.mrgs.utils.MRGSThreadUtil;

public final class AdvertisingIdClientWrapper implements IdClient {

    private static final String TAG = AdvertisingIdClientWrapper.class.getSimpleName();
    private static AdvertisingIdClientWrapper instance = null;

    private IdClient advertisingIdClient;

    AdvertisingIdClientWrapper() {

    }

    /**
     * Lazily creates the single instance with double-checked locking; the static helpers all go
     * through it, so their casts back to this class always hold.
     */
    @NonNull
    public static IdClient getClient() {
        if (instance == null) {
            synchronized (AdvertisingIdClientWrapper.class) {
                if (instance == null) {
                    instance = new AdvertisingIdClientWrapper();
                }
            }
        }

        return instance;
    }

    public static boolean isInitialized() {
        return ((AdvertisingIdClientWrapper) getClient()).advertisingIdClient != null;
    }

    public static void init(@NonNull MRGSPlatform platform, boolean disabled) {
        MRGSLog.function();

        final AdvertisingIdClientWrapper client = (AdvertisingIdClientWrapper) getClient();
        // A repeated init replaces the previous delegate rather than keeping the first one.
        client.advertisingIdClient = disabled
                ? new NoneIdClient() : createInstance(platform);
        client.update();
    }

    @NonNull
    private static IdClient createInstance(@NonNull MRGSPlatform platform) {
        // Huawei gets its own client and Facebook Cloud gets no advertising id at all; every other
        // platform falls back to the Google client.
        if (platform == MRGSPlatform.HUAWEI) {
            return HuaweiAdvertisingIdClient.getClient();
        }
        if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
            return new NoneIdClient();
        }

        return GoogleAdvertisingIdClient.getClient();
    }

    @Override
    public String getId() {
        return advertisingIdClient != null ? advertisingIdClient.getId() : null;
    }

    @Override
    public boolean hasId() {
        return advertisingIdClient != null && advertisingIdClient.hasId();
    }

    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        return advertisingIdClient.getInfo(context);
    }

    private void update() {
        // Runs getInfo once off the calling thread and ignores the returned Info; any Throwable,
        // including NoClassDefFoundError, is only logged, so a failing provider cannot break init.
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
