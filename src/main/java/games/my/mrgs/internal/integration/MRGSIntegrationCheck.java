/*
 * Builds and sends the integration report. getDiagnosticInfo keeps one DiagnosticInfo per class in
 * a shared map. check turns every entry into a result, recommendations and settings entry under
 * its simple class name, adds user_authorized, and lets each interceptor add to the request. It
 * then posts the request as JSON through TransferManager.requestAsync. start must set the url
 * first; a login before that only sets the flag. On a 2xx reply that reads as a JSON map, each
 * interceptor gets the answer on the request's background thread.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.utils.MRGSJson;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The integration report of a debuggable start: every module's DiagnosticInfo goes to the SDK
 * server, the interceptors add to the request and read the verdict. It is sent at start and again
 * once a user has logged in.
 */
public final class MRGSIntegrationCheck {
    private static final MRGSIntegrationCheck instance = new MRGSIntegrationCheck();
    /**
     * Static and guarded by the class lock in both getDiagnosticInfo and check; LinkedHashMap
     * keeps the report in the order the infos were first requested.
     */
    private static final Map<Class<?>, DiagnosticInfo> infos = new LinkedHashMap<>();

    private final List<OnIntegrationInterceptor> interceptors = new CopyOnWriteArrayList<>();
    /**
     * Null until start; check does nothing while it is null.
     */
    private volatile String url;
    private volatile boolean userAuthorized;

    private MRGSIntegrationCheck() {
    }

    @NonNull
    public static MRGSIntegrationCheck getInstance() {
        return instance;
    }

    /**
     * One instance per class, made on first use; the classes keep their constructors private.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public static synchronized <T extends DiagnosticInfo> T getDiagnosticInfo(@NonNull Class<T> type) {
        DiagnosticInfo info = infos.get(type);
        if (info == null) {
            try {
                // Needs a no-argument constructor, and setAccessible lets a private one be used. A
                // missing constructor, or one that throws, becomes IllegalStateException.
                Constructor<T> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                info = constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can't create " + type, e);
            }
            infos.put(type, info);
        }
        return (T) info;
    }

    public void addInterceptor(@NonNull OnIntegrationInterceptor interceptor) {
        interceptors.add(interceptor);
    }

    /**
     * Sends the report to url now and after each login.
     */
    public void start(@NonNull String url) {
        this.url = url;
        check();
    }

    public void userAuthorizationSuccessful() {
        userAuthorized = true;
        check();
    }

    private void check() {
        // Read once so the whole check uses one url even if start runs again meanwhile.
        final String target = url;
        if (target == null) {
            return;
        }
        final CheckIntegrationRequest request = new CheckIntegrationRequest();
        // Sent as 1 or 0, for example 0 in the report from start and 1 in the one sent after a
        // login.
        request.addPostParam("user_authorized", userAuthorized ? 1 : 0);
        MRGSMap report = new MRGSMap();
        // The lock is held only while the infos are read, not while interceptors run or the
        // request is sent.
        synchronized (MRGSIntegrationCheck.class) {
            for (DiagnosticInfo info : infos.values()) {
                report.put(info.getClass().getSimpleName(), new MRGSMap("result", info.getIntegrationResult())
                        .addObject("recommendations", info.getRecommendations())
                        .addObject("settings", info.hasSettings() ? info.getSettingsInfo() : ""));
                // Also logs each info at debug level, which calls getIntegrationResult and
                // getRecommendations a second time.
                MRGSLog.d(info.getIntegrationResult() + "\n" + info.getRecommendations());
            }
        }
        request.addPostParam("diagnostics", report);
        // Interceptors run on the calling thread, before the send.
        for (OnIntegrationInterceptor interceptor : interceptors) {
            interceptor.onInterceptRequest(request);
        }
        HttpRequest httpRequest = new HttpRequest.Builder()
                .url(target)
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, request.getPostParams().asJsonString()))
                .build();
        TransferManager.requestAsync(httpRequest, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                MRGSLog.error("MRGSIntegrationCheck couldn't send the report: " + e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull HttpResponse response) {
                MRGSMap answer = MRGSJson.mapWithString(response.body());
                // A non-2xx code or a body MRGSJson can't read as a map ends here, so interceptors
                // only hear of usable answers.
                if (!response.isSuccessful() || answer == null) {
                    MRGSLog.error("MRGSIntegrationCheck bad answer: " + response.code());
                    return;
                }
                CheckIntegrationResult result = new CheckIntegrationResult(answer);
                for (OnIntegrationInterceptor interceptor : interceptors) {
                    interceptor.onIntegrationResult(result);
                }
            }
        });
    }
}
