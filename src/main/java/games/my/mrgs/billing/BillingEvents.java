/*
 * Lets BillingWrapper pass start, stop and connection calls to a base that implements it.
 */
package games.my.mrgs.billing;

/**
 * Connection and lifecycle hooks a store billing gets through BillingWrapper.
 */
interface BillingEvents {
    void onStart();

    void onStop();

    void startConnection();
}
