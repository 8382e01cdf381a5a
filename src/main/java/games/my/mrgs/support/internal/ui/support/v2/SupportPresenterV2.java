/*
 * Gets a support-widget auth code and turns it into the url the view loads. A code preset in the
 * config is used directly. Otherwise it works out the user id, theme and social credentials, waits
 * for the device's OpenUDID, and then calls repository.auth with itself as the callback.
 * onResponse or onFailure follows. All failures go through finishWithLog, which logs and tells the
 * view to report the error and close. detach drops the view and cancels a pending request.
 */
package games.my.mrgs.support.internal.ui.support.v2;

import android.net.Uri;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.functions.Provider;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.support.internal.api.Callback;
import games.my.mrgs.support.internal.api.Disposable;
import games.my.mrgs.support.internal.api.MyGamesSupportApi;
import games.my.mrgs.support.internal.api.Response;
import games.my.mrgs.support.internal.data.Auth;
import games.my.mrgs.support.internal.ui.support.Repository;
import games.my.mrgs.support.internal.utils.ThemeUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SupportPresenterV2 implements SupportContractV2.Presenter, Callback<Auth> {

    private static final String TAG = "SupportPresenterV2";

    /**
     * Not final because detach sets it to null; every use is null-checked, so late callbacks
     * become no-ops.
     */
    private SupportContractV2.View view;
    private final Repository repository;
    private final Provider<List<MRGSMap>> credentialsProvider;
    private final MRGSDevice device;
    private final MRGSMyGamesSupportWidgetConfig config;
    /**
     * Handle of the pending auth request. It is set only inside the OpenUDID callback, so it stays
     * null until that callback has run.
     */
    private Disposable disposable;

    private SupportPresenterV2(@NonNull SupportContractV2.View view,
                               @NonNull Repository repository,
                               @NonNull MRGSMyGamesSupportWidgetConfig config,
                               @NonNull MRGSDevice device,
                               @NonNull Provider<List<MRGSMap>> credentialsProvider,
                               @NonNull ResultReceiver callback) {
        this.view = view;
        this.repository = repository;
        this.config = config;
        this.device = device;
        this.credentialsProvider = credentialsProvider;
        // Links both ways at construction, so the view has its presenter and result receiver
        // before onViewCreated calls auth().
        view.setPresenter(this);
        this.view.setResultReceiver(callback);
    }

    @NonNull
    public static SupportContractV2.Presenter newInstance(@NonNull SupportContractV2.View view,
                                                          @NonNull Repository repository,
                                                          @NonNull MRGSMyGamesSupportWidgetConfig config,
                                                          @NonNull MRGSDevice device,
                                                          @NonNull Provider<List<MRGSMap>> provider,
                                                          @NonNull ResultReceiver callback) {
        return new SupportPresenterV2(view, repository, config, device, provider, callback);
    }

    @Override
    public void auth() {
        MRGSLog.function();
        // A preset auth code skips the network request and goes straight to building the url.
        if (MRGSStringUtils.isNotEmpty(config.getAuthCode())) {
            onAuth(config.getAuthCode());
            return;
        }

        String appId = MRGSApplication.getInstance().getAppId();
        MRGSMyGamesSupport sdk = MRGSMyGamesSupport.getInstance();
        // A custom user id set on the support SDK takes priority over the current MRGS user id.
        String userId = MRGSStringUtils.isNotEmpty(sdk.getCustomUserId()) ?
                sdk.getCustomUserId() : MRGSUsers.getInstance().getCurrentUserId();
        if (MRGSStringUtils.isEmpty(userId)) {
            MRGSMetrics.addMetric(-18, 0, 0, 2);
            // Without a user id no auth request is possible, so the widget closes with an error.
            finishWithLog("userId cannot be null or empty");
            return;
        }
        MRGSMyGamesSupport.WidgetTheme theme = getWidgetTheme();
        List<MRGSMap> credentials = getSocialCredentials();

        MRGSDevice.getInstance().getOpenUDID((openUDID) -> {
            // The repository call waits for the OpenUDID callback, and the auth result then comes
            // back to onResponse or onFailure on this object.
            disposable = repository.auth(appId, userId, openUDID, theme, credentials, this);
        });
    }

    @NonNull
    private MRGSMyGamesSupport.WidgetTheme getWidgetTheme() {
        MRGSMyGamesSupport.WidgetTheme theme = config.getTheme();
        // SYSTEM is turned into the concrete current OS theme, because the request needs a
        // concrete value.
        if (theme == MRGSMyGamesSupport.WidgetTheme.SYSTEM) {
            return ThemeUtils.getCurrentOsTheme(MRGService.getAppContext());
        }
        return theme;
    }

    private List<MRGSMap> getSocialCredentials() {
        // The provider's credentials and the config's credentials are merged in a HashSet.
        // Duplicates under MRGSMap equality are dropped, null config entries are skipped, and the
        // resulting list order is not fixed.
        Set<MRGSMap> credentials = new HashSet<>(credentialsProvider.get());
        for (MRGSMyGamesSupport.Credential credential : config.getCredentials()) {
            if (credential != null ) {
                credentials.add(credential.toMRGSMap());
            }
        }
        return new ArrayList<>(credentials);
    }

    @NonNull
    @Override
    public MRGSMyGamesSupportWidgetConfig getWidgetConfig() {
        return config;
    }

    @Override
    public void detach() {
        this.view = null;
        // Disposing cancels an auth request still in flight; clearing the field makes a second
        // detach harmless.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    @Override
    public void onResponse(@NonNull Response<Auth> response) {
        Auth auth = response.getData();
        if (auth == null) {
            finishWithLog("Login is null");
            return;
        }

        // A response that has no Auth, and an Auth whose code is null or empty, both end the
        // widget with an error.
        if (MRGSStringUtils.isEmpty(auth.code)) {
            finishWithLog("Login code is empty");
            return;
        }

        onAuth(auth.code);
    }

    private void onAuth(@NonNull String authCode) {
        String osName = device.getSystemName();
        String systemVersion = device.getSystemVersion();
        // The widget url is built from the auth code, the configured page path, and the device's
        // OS name and version.
        Uri widgetUrl = MyGamesSupportApi.category(authCode, config.getPage().getPath(), osName, systemVersion);
        if (view != null) {
            view.onLogin(widgetUrl.toString());
        }
    }

    @Override
    public void onFailure(@NonNull final Throwable ex) {
        String message = ex.getMessage();
        if (message == null) {
            message = "unknown";
        }
        // A Throwable without a message is reported as "unknown".
        finishWithLog(message);
    }

    private void finishWithLog(@NonNull String error) {
        MRGSLog.error(TAG + " " + error);
        if (view != null) {
            // Reports the error first and then asks the view to close, in that order, so the host
            // gets RESULT_CANCELED before the close handling runs.
            view.onError(error);
            view.finish();
        }
    }
}
