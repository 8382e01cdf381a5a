/*
 * Sends one GDPR statistics event as an HTTP POST on a background thread and reports the outcome
 * to an optional callback on the UI thread. The event's get params form the query string on the
 * host's GDPR URL, its post params the body and its header params the request headers.
 */
package games.my.mrgs.gdpr.internal.statistics;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.internal.statistics.events.Event;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.util.Map;

final class EventSender {

    void sendEvent(@NonNull Event event, @Nullable Consumer<Boolean> consumer) {
        MRGSThreadUtil.invokeInBackground(() -> {
            boolean isSent = false;
            // With a reachability of 0 or below no request is made, and the callback receives
            // false.
            int reachability = MRGSDevice.getInstance().getReachability();
            if (reachability > 0) {
                try {
                    MRGServiceImpl mrgsImpl = (MRGServiceImpl) MRGService.getInstance();
                    String getParams = MRGS.formatForHTTP(event.getGetParams(), null);
                    MRGSRestClient client = new MRGSRestClient(mrgsImpl.getHost().getGDPR() + "?" + getParams);
                    for (Map.Entry<Object, Object> entry : event.getPostParams().entrySet()) {
                        // Keys and values are cast to String; a non-string entry throws, is caught
                        // below and is reported as not sent.
                        client.AddParam((String) entry.getKey(), (String) entry.getValue());
                    }
                    for (Map.Entry<Object, Object> header : event.getHeaderParams().entrySet()) {
                        client.AddHeader((String) header.getKey(), (String) header.getValue());
                    }
                    client.Execute(MRGSRestClient.RequestMethod.POST);
                    // Only HTTP 200 counts as sent; any other code, even another 2xx, reports
                    // false.
                    isSent = client.getResponseCode() == 200;
                } catch (Throwable throwable) {
                    Log.e("MRGSGDPR.EventSender", "Could not send event, cause: " + throwable);
                }
            }
            // Copied into a final local because the lambda cannot capture isSent, which is
            // reassigned above.
            final boolean alreadySent = isSent;
            MRGSThreadUtil.runOnUiThread(() -> {
                if (consumer != null) consumer.accept(alreadySent);
            });
        });
    }
}
