/*
 * Marks each step of the purchase, validation and product-loading funnel with one static call.
 * Every method passes a fixed label to the private log, so callers need no instance and no setup.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSLog;

/**
 * Purchase funnel events. No metric ids are known for them, so each is written to the verbose log.
 */
public class BillingMetrics {
    public static void logPurchasingEvent() { log("purchasing"); }

    public static void logPurchasedEvent() { log("purchased"); }

    public static void logCanceledEvent() { log("canceled"); }

    public static void logFailedEvent() { log("failed"); }

    public static void logPendingEvent() { log("pending"); }

    public static void logConsumingFailedEvent() { log("consuming failed"); }

    public static void logRestoredEvent() { log("restored"); }

    public static void logStartValidationEvent() { log("validation started"); }

    public static void logValidationFailedEvent() { log("validation failed"); }

    public static void logValidationSuccessEvent() { log("validation success"); }

    public static void logValidationInvalidEvent() { log("validation invalid"); }

    public static void logProductsLoadingFailedEvent() { log("products loading failed"); }

    private static void log(String event) {
        // Every event shares this prefix, so filtering the log on it finds all of them.
        MRGSLog.vp("MRGSBilling metric: " + event);
    }
}
