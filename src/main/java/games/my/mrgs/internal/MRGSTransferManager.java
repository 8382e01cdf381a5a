/*
 * send builds one HTTP POST for each queued map. The query string holds appId plus every GET
 * entry, and the body is the POST map as JSON. The delegate named in SENDING_PARAMS is looked up
 * in MRGServiceImpl's registry when the map is sent. It gets uploadFinished with the body on a
 * successful response, and uploadFailed otherwise.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.utils.MRGSJson;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * The legacy sending queue. A queued map holds "GET" (query params, with the action), "POST"
 * (the JSON body) and optionally "SENDING_PARAMS", whose "DELEGATE" names the delegate that hears
 * how the upload ended. Maps wait until the service is initialized and go out one at a time.
 */
public final class MRGSTransferManager {

    public interface MRGSTransferManagerDelegate {
        void uploadFinished(String result, MRGSMap context);

        void uploadFailed(MRGSMap options, String error, MRGSMap context);
    }

    private MRGSTransferManager() {
    }

    public static void addToSendingBuffer(@NonNull MRGSRequest request) {
        addToSendingBuffer(request.build());
    }

    public static void addToSendingBuffer(@NonNull MRGSMap params) {
        MRGSLog.vp("MRGSTransferManager queued " + params);
        // Only a task is queued; the lambda keeps a reference to params and reads it when send
        // runs, so changes to the map made before then are sent.
        TransferManager.enqueue(() -> send(params));
    }

    private static void send(@NonNull MRGSMap params) {
        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        MRGSMap get = new MRGSMap();
        // appId is put first, so a GET map that carries its own appId replaces it through putAll.
        get.put("appId", MRGSApplication.getInstance().getAppId());
        Object getParams = params.get("GET");
        if (getParams instanceof MRGSMap) {
            get.putAll((MRGSMap) getParams);
        }
        Object post = params.get("POST");
        // A missing POST entry still sends an empty JSON object as the body.
        HttpRequest request = new HttpRequest.Builder()
                .url(service.getHost().getMRGSHost() + "api/?" + MRGS.formatForHTTP(get, null))
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, MRGSJson.toJson(post != null ? post : new MRGSMap()).toString()))
                .build();
        Object name = params.getFromPath("SENDING_PARAMS", "DELEGATE");
        // A name with no registered delegate gives null, and the outcome is then only logged.
        MRGSTransferManagerDelegate delegate = name != null ? service.getTransferManagerDelegate(name.toString()) : null;
        try {
            HttpResponse response = TransferManager.execute(request);
            if (!response.isSuccessful()) {
                // A non-successful status becomes an IOException, so it takes the same path as a
                // network error, with a message such as "500 Internal Server Error".
                throw new IOException(response.code() + " " + response.message());
            }
            if (delegate != null) {
                delegate.uploadFinished(response.body(), params);
            }
        } catch (IOException e) {
            MRGSLog.error("MRGSTransferManager upload failed: " + e);
            if (delegate != null) {
                // SocketTimeoutException is an IOException, so timeouts land here and reach the
                // delegate as "timeout"; other errors pass their message, which can be null.
                String error = e instanceof SocketTimeoutException ? "timeout" : e.getMessage();
                delegate.uploadFailed(new MRGSMap("params", params), error, params);
            }
        }
    }
}
