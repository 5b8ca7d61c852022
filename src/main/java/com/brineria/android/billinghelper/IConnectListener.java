package com.brineria.android.billinghelper;

/*
 *  Receives the BillingClient connection's response code (BillingClient.BillingResponseCode)
 */
public interface IConnectListener {
    /**
     * Receives a BillingResponseCode value; the tests expect 0 from a client that is already
     * ready.
     */
    void onResponse(int responseCode);
}
