/*
 * Receives the outcome of a receipt check: requestSuccess with the server's answer text, or
 * requestFail with an error code and message, each alongside a sku and the transport parameters.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSMap;

/**
 * A store billing that checks receipts through "BankCheckReceipt" transfers gets the server's
 * answers here.
 */
public interface RequestCallback {
    void requestFail(int errorCode, String message, String sku, MRGSMap transportParams);

    void requestSuccess(String answer, String sku, MRGSMap transportParams);
}
