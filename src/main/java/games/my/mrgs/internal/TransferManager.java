/*
 * Sends HttpRequests for the SDK in two ways. addRequestToBuffer hands each request to enqueue,
 * which holds it in pending until start runs and then gives it to one single-thread executor, so
 * buffered sends go out one at a time in the order they were added. requestAsync skips the buffer
 * and runs at once on a background thread. Both paths use the one shared RestClient and pass every
 * reply through keepServerTime. Nothing buffered is sent until start has been called.
 */
package games.my.mrgs.internal;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends HttpRequests. Buffered sends wait until the service is initialized and then go out in
 * order on one background thread.
 */
public final class TransferManager {
    /**
     * Built with the builder's defaults: no logging interceptors, and 30 s connect and read
     * timeouts.
     */
    private static final RestClient client = new RestClient.Builder().build();
    private static final ExecutorService queue = Executors.newSingleThreadExecutor();
    /**
     * Guarded by the class lock together with started; it is only filled before start, and start
     * empties it.
     */
    private static final List<Runnable> pending = new ArrayList<>();
    private static final ServiceApi serviceApi = new ServiceApi();
    private static boolean started = false;

    private TransferManager() {
    }

    /**
     * Fire and forget: an IOException or a non-2xx code is only logged, never retried or reported
     * to the caller.
     */
    public static void addRequestToBuffer(@NonNull HttpRequest request) {
        enqueue(() -> {
            try {
                HttpResponse response = execute(request);
                if (!response.isSuccessful()) {
                    MRGSLog.error("TransferManager " + request + " answered " + response.code());
                }
            } catch (IOException e) {
                MRGSLog.error("TransferManager " + request + " failed: " + e);
            }
        });
    }

    /**
     * Sends at once on a background thread; the callback runs there too.
     */
    public static void requestAsync(@NonNull HttpRequest request, @NonNull Callback callback) {
        MRGSThreadUtil.invokeInBackground(() -> {
            Call call = client.newCall(request);
            try {
                callback.onResponse(call, keepServerTime(call.execute()));
            } catch (IOException e) {
                callback.onFailure(call, e);
            }
        });
    }

    @NonNull
    public static ServiceApi serviceApi() {
        return serviceApi;
    }

    @NonNull
    static HttpResponse execute(@NonNull HttpRequest request) throws IOException {
        return keepServerTime(client.newCall(request).execute());
    }

    /**
     * Every SDK server reply sets the server time from its Date header.
     */
    @NonNull
    private static HttpResponse keepServerTime(@NonNull HttpResponse response) {
        Context context = MRGService.getAppContext();
        // A reply without a Date header gives 0 and leaves the server time alone, and so does a
        // missing app context. Integer division turns ms into whole seconds, for example 5999 ms
        // becomes 5.
        if (response.date() > 0 && context != null) {
            ServerTimeManager.getInstance(context).setServerTime(response.date() / 1000);
        }
        return response;
    }

    /**
     * Synchronized with start so a runnable can't land in pending after start has drained it,
     * where it would never be sent.
     */
    static synchronized void enqueue(@NonNull Runnable send) {
        if (started) {
            queue.execute(send);
        } else {
            pending.add(send);
        }
    }

    /**
     * Called once the service is initialized: what was buffered goes out.
     */
    static synchronized void start() {
        started = true;
        // The executor has one thread, so buffered sends run in their buffered order and ahead of
        // anything enqueued after start.
        for (Runnable send : pending) {
            queue.execute(send);
        }
        pending.clear();
    }

    public static final class ServiceApi {
        /**
         * Posts the events as one JSON array to the application's endpoint.
         */
        public void events(@NonNull String endpoint, @NonNull List<JSONObject> events) {
            // The URL is built when events is called, so the host and app id must already be set,
            // while the send itself still waits for start. An empty list posts [].
            String url = ((MRGServiceImpl) MRGService.getInstance()).getHost()
                    .makeEndpoint(MRGSApplication.getInstance().getAppId(), endpoint);
            addRequestToBuffer(new HttpRequest.Builder()
                    .url(url)
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, new JSONArray(events).toString()))
                    .build());
        }
    }
}
