/*
 * Starts push messaging during SDK init without holding up the caller. init picks the provider by
 * platform. On a background thread it then initializes the provider and requests the token, and
 * the token callback stores the result in the static pushToken for the rest of the package.
 */
package games.my.mrgs.notifications.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.notifications.internal.google.GooglePushMessaging;
import games.my.mrgs.notifications.internal.huawei.HuaweiPushMessaging;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * Picks the push provider for the platform (HMS on HUAWEI, Firebase otherwise), starts it and
 * fetches the push token off the main thread.
 * @see MRGSModules#NOTIFICATIONS
 */
final class MRGSNotificationsModule implements MRGSModule {

    /**
     * Volatile because the token callback writes it off the calling thread; it is null until a
     * token arrives.
     */
    static volatile String pushToken;

    @NonNull
    @Override
    public String getName() {
        return MRGSModules.NOTIFICATIONS.moduleName;
    }

    @NonNull
    @Override
    public String getVersionString() {
        return "6.13.3:11396";
    }

    @Override
    public boolean init(@NonNull MRGService service, @NonNull MRGServiceParams params,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
                        @NonNull Map<String, JSONObject> integrationParams) {
        final PushMessaging messaging = params.getPlatform() == MRGSPlatform.HUAWEI
                ? new HuaweiPushMessaging() : new GooglePushMessaging();
        // The cast requires service to be an MRGServiceImpl; any other implementation throws
        // ClassCastException here.
        final android.content.Context context = ((MRGServiceImpl) service).getContext();
        MRGSThreadUtil.invokeInBackground(() -> {
            try {
                messaging.initialize(context);
                messaging.getToken(token -> pushToken = token);
            } catch (Throwable e) {
                // Catches Throwable rather than Exception, so errors from the provider are logged
                // instead of ending the background task; init has already returned true either
                // way.
                MRGSLog.error("MRGSNotifications push token failed", e);
            }
        });
        return true;
    }
}
