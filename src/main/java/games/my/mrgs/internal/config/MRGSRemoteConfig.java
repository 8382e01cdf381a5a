/*
 * Fetches the application's settings each time load is called. load sends a GET through
 * TransferManager.requestAsync. On a 2xx reply whose body is a JSON object, it stores the result
 * as latestConfig and hands it to every listener, all on the thread the request ran on. A failed
 * request, a non-2xx code or an unparsable body is only logged and leaves latestConfig as it was.
 * A listener added after a load has finished doesn't get that result and has to read
 * getLatestConfig.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the application's settings from the SDK server at start and tells the listeners.
 */
public final class MRGSRemoteConfig {
    public interface OnUpdateConfigListener {
        void onConfigUpdated(@NonNull MRGSConfig config);
    }

    private static final MRGSRemoteConfig instance = new MRGSRemoteConfig();

    /**
     * Copy-on-write, so adding a listener while another thread walks the list never throws
     * ConcurrentModificationException; a pass sees the list as it was when it began.
     */
    private final List<OnUpdateConfigListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * volatile so that the reply thread's write is seen by readers on other threads.
     */
    private volatile MRGSConfig latestConfig;

    private MRGSRemoteConfig() {
    }

    @NonNull
    public static MRGSRemoteConfig getInstance() {
        return instance;
    }

    /**
     * Null until the server's settings have arrived.
     */
    @Nullable
    public MRGSConfig getLatestConfig() {
        return latestConfig;
    }

    public void addListener(@NonNull OnUpdateConfigListener listener) {
        listeners.add(listener);
    }

    public void load(@NonNull String url) {
        TransferManager.requestAsync(new HttpRequest.Builder().url(url).get().build(), new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                MRGSLog.error("MRGSRemoteConfig couldn't load: " + e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull HttpResponse response) {
                try {
                    if (!response.isSuccessful()) {
                        // A non-2xx code goes into the same catch as an unparsable body, so both
                        // end in one log line.
                        throw new JSONException("code " + response.code());
                    }
                    MRGSConfig config = new MRGSConfig(new JSONObject(response.body()));
                    // Stored before the listeners run, so a listener that calls getLatestConfig
                    // gets this config.
                    latestConfig = config;
                    for (OnUpdateConfigListener listener : listeners) {
                        listener.onConfigUpdated(config);
                    }
                } catch (JSONException e) {
                    MRGSLog.error("MRGSRemoteConfig bad answer: " + e);
                }
            }
        });
    }
}
