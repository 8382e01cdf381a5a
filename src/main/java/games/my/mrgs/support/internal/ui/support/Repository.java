/*
 * Sends the support login request and hands the result back on the main thread. The JSON body is
 * built first, then posted through TransferManager. Every outcome goes through deliver, which
 * checks a per-call flag that the returned Disposable sets.
 */
package games.my.mrgs.support.internal.ui.support;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.internal.api.Callback;
import games.my.mrgs.support.internal.api.Disposable;
import games.my.mrgs.support.internal.api.MyGamesSupportApi;
import games.my.mrgs.support.internal.api.Response;
import games.my.mrgs.support.internal.data.Auth;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Support service calls; results reach the callback on the main thread unless disposed first.
 */
public class Repository {

    @NonNull
    public Disposable auth(@NonNull String appId, @NonNull String userId, @Nullable String openUDID,
                           @NonNull MRGSMyGamesSupport.WidgetTheme theme, @NonNull List<MRGSMap> credentials,
                           @NonNull Callback<Auth> callback) {
        // Shared by every delivery of this call and by the returned Disposable; once true, no
        // result of this call runs.
        AtomicBoolean disposed = new AtomicBoolean();
        JSONObject body = new JSONObject();
        try {
            // The org.json put removes the key when the value is null, so a null openUDID leaves
            // deviceId out of the body. Locale.US keeps the lowercasing independent of the device
            // language: LIGHT becomes "light", where a Turkish locale would give a dotless i.
            body.put("userId", userId).put("deviceId", openUDID)
                    .put("theme", theme.name().toLowerCase(Locale.US)).put("credentials", MRGSJson.toJson(credentials));
        } catch (JSONException e) {
            // The failure is still posted to the main thread and returned as a Disposable, so
            // callers see the same async behavior as for network errors.
            deliver(disposed, () -> callback.onFailure(e));
            return () -> disposed.set(true);
        }
        HttpRequest request = new HttpRequest.Builder()
                .url(MyGamesSupportApi.auth(appId))
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body.toString()))
                .build();
        TransferManager.requestAsync(request, new games.my.mrgs.internal.api.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                deliver(disposed, () -> callback.onFailure(e));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull HttpResponse response) {
                try {
                    if (!response.isSuccessful()) {
                        // A non-2xx reply becomes an IOException carrying the status code and
                        // body, so the catch below reports it as a failure.
                        throw new IOException("HTTP " + response.code() + ": " + response.body());
                    }
                    // A success body without "code" still counts as a response and yields an Auth
                    // whose code is null.
                    Auth auth = new Auth(new JSONObject(response.body()).optString("code", null));
                    deliver(disposed, () -> callback.onResponse(new Response<>(auth)));
                } catch (IOException | JSONException e) {
                    deliver(disposed, () -> callback.onFailure(e));
                }
            }
        });
        // Disposing only stops delivery; the request is not cancelled.
        return () -> disposed.set(true);
    }

    private static void deliver(@NonNull AtomicBoolean disposed, @NonNull Runnable result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            // Checked when the posted task runs, so disposing after the post but before it runs
            // still suppresses the result.
            if (!disposed.get()) {
                result.run();
            }
        });
    }
}
