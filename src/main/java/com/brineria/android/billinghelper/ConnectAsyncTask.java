/*
 * Connects a BillingClient in the background and hands the connection's response code to one
 * listener. onPreExecute either finds the client already ready and records OK, or starts the
 * connection with callbacks that set m_respCode and clear isConnecting. doInBackground then sleeps
 * in 100 ms steps until the wait ends, and onPostExecute passes the code to the IConnectListener.
 * The flags are shared between the billing callbacks, the background thread and the main thread. A
 * caller builds the task with With and starts it with whenReady, so each instance connects once.
 */
package com.brineria.android.billinghelper;

import android.os.AsyncTask;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

/*
 *  BillingClient connection helper
 */
public class ConnectAsyncTask extends AsyncTask<Void, Integer, Integer> {
    private BillingClient m_client;
    private boolean isIapServerConnected = false;
    private boolean isConnecting = false;
    private int m_respCode;

    private IConnectListener m_connectListener;

    public ConnectAsyncTask(BillingClient client, IConnectListener callback) {
        m_connectListener = callback;
        m_client = client;
    }

    public static ConnectAsyncTask With(BillingClient client) {
        return new ConnectAsyncTask(client, null);
    }

    /**
     * Replaces any listener given to the constructor and starts the task; AsyncTask allows execute
     * only once per instance, so a second call throws.
     */
    public void whenReady(IConnectListener callback) {
        m_connectListener = callback;
        execute();
    }

    public boolean isReady() {
        return m_client.isReady();
    }

    @Override
    protected void onPreExecute() {
        isConnecting = true;
        // An already-ready client skips startConnection, and doInBackground then returns OK
        // without polling.
        if (m_client.isReady()) {
            isConnecting = false;
            isIapServerConnected = true;
            m_respCode = BillingClient.BillingResponseCode.OK;
            return;
        }

        m_client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.w("ConnectAsyncTask", "onBillingSetupFinished: " + billingResult.getDebugMessage());
                m_respCode = billingResult.getResponseCode();
                isConnecting = false;

                if (m_respCode == BillingClient.BillingResponseCode.OK) {
                    isIapServerConnected = true;
                } else {
                    isIapServerConnected = false;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w("ConnectAsyncTask", "onBillingServiceDisconnected");

                // A disconnect ends the wait with BILLING_UNAVAILABLE, which is not OK, so the
                // listener sees a failure.
                m_respCode = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
                isConnecting = false;
                isIapServerConnected = false;
            }
        });
    }

    @Override
    protected Integer doInBackground(Void... params) {
        if (isIapServerConnected) {
            return m_respCode;
        }

        // poll until the setup callback reports a result
        do {
            // The wait ends when a callback or an interruption clears isConnecting, or when the
            // connection has succeeded.
            waitGooglePlay();
        } while (!isIapServerConnected && isConnecting);

        return m_respCode;
    }

    @Override
    protected void onPostExecute(Integer response) {
        Log.w("ConnectAsyncTask", "async connection response:" + response);

        // Recomputes the flag from the delivered code, so BILLING_UNAVAILABLE after a disconnect
        // leaves it false.
        if (response == BillingClient.BillingResponseCode.OK) {
            isIapServerConnected = true;
        } else {
            isIapServerConnected = false;
        }

        waitGooglePlay();

        if (m_connectListener != null) {
            m_connectListener.onResponse(response);
        }
    }


    @Override
    protected void onCancelled() {
        // Clearing isConnecting lets a running poll loop end, and a client connected through this
        // task is disconnected.
        isConnecting = false;
        if (isIapServerConnected) {
            isIapServerConnected = false;
            m_client.endConnection();
        }
    }


    void waitGooglePlay() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException interruptedException) {
            // An interruption counts as the end of the wait, so the loop stops and returns
            // whatever m_respCode holds.
            isConnecting = false;
        }
    }
}
