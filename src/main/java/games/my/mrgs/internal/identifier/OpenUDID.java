/*
 * Resolves one device identifier per process and hands it to callers through a Consumer. Requests
 * run on a single background thread, so only one resolution runs at a time and later requests
 * reuse the volatile cached value. The id comes, in order, from the OpenUDIDStorage cache, the
 * advertising-id wrapper, the vendor-id wrapper, a random UUID when anonymization is on, or a
 * device id built from ANDROID_ID or a stored UUID. Both wrappers must be initialized first or the
 * consumer receives null. setPlatform and setAnonymizationEnabled only affect ids produced after
 * they are set, since a cached id is returned unchanged.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class OpenUDID {

    private final static String TAG = OpenUDID.class.getSimpleName();
    /**
     * Base back-off between timed-out attempts; tryRetrieveInfo multiplies it by the attempt
     * number.
     */
    private final static long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3);
    private static OpenUDID instance = null;

    private volatile String openUDID;
    /**
     * A single-thread executor serialises all retrievals, which is why the worker re-checks
     * openUDID before doing any work.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final OpenUDIDStorage storage = new OpenUDIDStorage();
    boolean isAnonymizationEnabled = false;
    private MRGSPlatform platform;

    private OpenUDID() { }

    @NonNull
    public static OpenUDID getInstance() {
        if (instance == null) {
            synchronized (OpenUDID.class) {
                if (instance == null) {
                    instance = new OpenUDID();
                }
            }
        }

        return instance;
    }

    public void setPlatform(MRGSPlatform platform) {
        this.platform = platform;
    }

    public void setAnonymizationEnabled(boolean enabled) {
        isAnonymizationEnabled = enabled;
    }

    public void retrieveOpenUDID(@NonNull Context context, @NonNull Consumer<String> consumer) {
        // Once an id is cached the consumer runs immediately on the caller's thread, bypassing the
        // executor.
        if (openUDID != null) {
            consumer.accept(openUDID);
        } else {
            retrieveOpenUDIDInternal(context, consumer);
        }
    }

    private void retrieveOpenUDIDInternal(@NonNull Context context, @NonNull Consumer<String> consumer) {
        // Captured on the caller's thread so the result can be posted back to the UI thread when
        // the request came from there.
        final boolean mainThread = MRGSThreadUtil.isMainThread();
        executor.submit(() -> {
            // maybe, some thread already did the work
            if (openUDID != null) {
                delegateResult(consumer, openUDID, mainThread);
                return;
            }

            // try to get from cache
            String udid = storage.getOpenUDID();
            // Stored ids listed in IdClient.INVALID_IDS are ignored, so a bad cached value is
            // replaced by a fresh lookup.
            if (udid != null && !IdClient.INVALID_IDS.contains(udid)) {
                openUDID = udid;
                MRGSLog.vp(TAG + "#retrieveOpenUDID, was restored from storage: " + openUDID);
                delegateResult(consumer, openUDID, mainThread);
                return;
            }

            // Without both wrappers initialized nothing is looked up and the consumer gets null.
            if (AdvertisingIdClientWrapper.isInitialized() && VendorIdClientWrapper.isInitialized()) {
                udid = tryRetrieveInfo(context, AdvertisingIdClientWrapper.getClient(), 0);
                // When the wrapper delegates to NoneIdClient its null id fails this check, and the
                // lookup falls through to the vendor id.
                if (MRGSStringUtils.isNotEmpty(udid) && !IdClient.INVALID_IDS.contains(udid)) {
                    openUDID = udid;
                    MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from advertising id: " + openUDID);

                    // Save in storage
                    storage.setOpenUDID(openUDID);

                    delegateResult(consumer, openUDID, mainThread);
                    return;
                }

                udid = tryRetrieveInfo(context, VendorIdClientWrapper.getClient(), 0);
                if (MRGSStringUtils.isNotEmpty(udid) && !IdClient.INVALID_IDS.contains(udid)) {
                    openUDID = udid;
                    MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from vendor id: " + openUDID);

                    // Save in storage
                    storage.setOpenUDID(openUDID);

                    delegateResult(consumer, openUDID, mainThread);
                    return;
                }

                // Check anonymization
                if (isAnonymizationEnabled) {
                    // Generate random uuid
                    openUDID = UUID.randomUUID().toString();
                    MRGSLog.vp(TAG + "#retrieveOpenUDID, was set as anonymized: " + openUDID);

                    // Save in storage
                    storage.setOpenUDID(openUDID);

                    delegateResult(consumer, openUDID, mainThread);
                    return;
                }

                // Set unique device id
                openUDID = generateDeviceId(context);
                MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from device id: " + openUDID);
                delegateResult(consumer, openUDID, mainThread);
                return;
            }

            MRGSLog.error(TAG + "#retrieveOpenUDID, return null, because MRGService wasn't initialized");
            delegateResult(consumer, null, mainThread);
        });
    }

    /**
     * Asks a client for its id and retries only on TimeoutException, sleeping RETRY_DELAY times
     * the next attempt number. Starting at attempt 0 it sleeps 3 s, 6 s and 9 s before attempts 1,
     * 2 and 3, so there are at most four calls and 18 s of waiting. The fourth timeout is logged
     * and null is returned. Other exceptions and NoClassDefFoundError are logged and also give
     * null.
     */
    @Nullable
    String tryRetrieveInfo(@NonNull Context context,
                                   @NonNull IdClient client,
                                   int attempt) {
        final String clientName = client.getClass().getSimpleName();
        String id = null;
        try {
            id = client.getInfo(context).getId();
        } catch (TimeoutException timeoutException) {
            // If we have time and attempts - try again
            if (attempt < 3) {
                int nextAttempt = attempt + 1;
                MRGSThreadUtil.sleepSilently(RETRY_DELAY * nextAttempt);
                return tryRetrieveInfo(context, client, nextAttempt);
            }
            MRGSLog.error(clientName + " Couldn't retrieve id, because of timeout", timeoutException);
        } catch (Exception exception) {
            // Handle all possible exception like errors in IPC, etc.
            MRGSLog.error(clientName + " Couldn't retrieve id", exception);
        } catch (NoClassDefFoundError noClassDefFoundError) {
            MRGSLog.error(clientName + " don't have dependencies", noClassDefFoundError);
        }

        return id;
    }

    /**
     * Re-posts to the UI thread only when the original request came from the main thread;
     * otherwise the consumer runs on the executor thread.
     */
    private void delegateResult(@NonNull Consumer<String> consumer, String deviceId, boolean isMainThread) {
        if (isMainThread) {
            MRGSThreadUtil.invokeInUiThread(() -> consumer.accept(deviceId));
        } else {
            consumer.accept(deviceId);
        }
    }

    /**
     * Facebook Cloud uses its own stored UUID under a separate key; every other platform,
     * including a null platform, takes the ANDROID_ID-based path.
     */
    @NonNull
    public String generateDeviceId(@NonNull Context context) {
        if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
            return generateDeviceIdFacebookCloud();
        }
        return generateDeviceIdDefault(context);
    }

    @NonNull
    public String generateDeviceIdDefault(@NonNull Context context) {
        final String DEFAULTS_KEY = "OpenUdid";
        String udid = MRGS.getUserDefaults(DEFAULTS_KEY, null);

        if (MRGSStringUtils.isNotEmpty(udid))
            return udid;

        if (isAnonymizationEnabled) {
            udid = UUID.randomUUID().toString();
        } else {
            udid = getAndroidId(context);
            // A missing ANDROID_ID becomes an empty string and fails the length check, so for
            // example a null setting yields a random UUID; the one listed value is also rejected.
            if (udid.equals("9774d56d682e549c") || udid.length() < 15) {
                udid = UUID.randomUUID().toString();
            }
        }

        MRGS.setUserDefaults(DEFAULTS_KEY, udid);
        return udid;
    }

    @NonNull
    private String generateDeviceIdFacebookCloud() {
        final String DEFAULTS_KEY = "fbid";
        String stored = MRGS.getUserDefaults(DEFAULTS_KEY, null);

        // Only null triggers generation here, so an empty stored string is returned as is.
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            MRGS.setUserDefaults(DEFAULTS_KEY, stored);
        }
        return stored;
    }

    @NonNull
    private String getAndroidId(@NonNull Context context) {
        @SuppressWarnings("HardwareIds")
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            androidId = "";
        }
        return androidId;
    }
}
