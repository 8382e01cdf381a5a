/*
 * Keeps a bounded, process-wide buffer of billing log lines: the static log methods echo each line
 * to the debug log and append it to the single shared instance, and sendToServer drains that
 * buffer into one upload queued for the SDK server. The buffer lives only in memory and is emptied
 * by each send.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.MRGSTransferManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The payment diagnostic log: recent billing steps, sent to the SDK server with the error when a
 * purchase fails.
 */
public final class MRGSPayLog {
    /**
     * Once the buffer holds 50 lines, each new line pushes out the oldest, so a send carries at
     * most the last 50 steps.
     */
    private static final int MAX_LINES = 50;
    private static final MRGSPayLog INSTANCE = new MRGSPayLog();

    private final List<String> lines = new ArrayList<>();

    @NonNull
    public static MRGSPayLog instance() {
        return INSTANCE;
    }

    public static void log(String tag, String message) {
        log(tag, message, null);
    }

    public static void log(String tag, String message, MRGSBillingProduct product) {
        // A product adds its sku in brackets, e.g. tag "Buy", message "start" and sku "gold" give
        // "Buy: start [gold]".
        String line = tag + ": " + message + (product != null ? " [" + product.getSku() + "]" : "");
        MRGSLog.d("MRGSPayLog " + line);
        // Locked on the list itself, the same lock sendToServer takes, so an append never runs in
        // the middle of a drain.
        synchronized (INSTANCE.lines) {
            if (INSTANCE.lines.size() == MAX_LINES) {
                INSTANCE.lines.remove(0);
            }
            INSTANCE.lines.add(line);
        }
    }

    /**
     * Queues the collected lines with the error text (action "billingLog") and starts a new log.
     */
    public void sendToServer(String errorText) {
        final StringBuilder log = new StringBuilder();
        synchronized (lines) {
            for (String line : lines) {
                log.append(line).append('\n');
            }
            // Cleared inside the lock, so a line logged while the upload is being queued goes into
            // the next log instead of being lost or sent twice.
            lines.clear();
        }
        MRGSTransferManager.addToSendingBuffer(new MRGSMap()
                .addObject("GET", new MRGSMap("action", "billingLog"))
                .addObject("POST", new MRGSMap("error", errorText).addObject("log", log.toString())));
    }
}
