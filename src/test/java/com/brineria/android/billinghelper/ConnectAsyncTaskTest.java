/*
 * Tests ConnectAsyncTask under Robolectric against mocked BillingClient objects that are either
 * already ready or answer startConnection through a supplied setup callback. Each test runs the
 * task and checks which response codes reached its listener. Robolectric keeps the main looper
 * paused, so runToEnd polls the task's status while idling that looper, letting whatever the
 * background thread posts be delivered on the test thread.
 */
package com.brineria.android.billinghelper;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectAsyncTaskTest {
    /** Delivers what the background thread posts to the paused main looper until the task ends. */
    private static void runToEnd(ConnectAsyncTask task) throws InterruptedException {
        // Makes up to 1000 passes with 10 ms sleeps, about ten seconds, before the assertion below
        // fails the test.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    private static BillingClient readyClient() {
        BillingClient client = mock(BillingClient.class);
        // With isReady true, the connect step need not call startConnection, which the
        // ready-client test checks with never().
        when(client.isReady()).thenReturn(true);
        return client;
    }

    /** A client that is not ready and answers startConnection through {@code setup}. */
    private static BillingClient connectingClient(Consumer<BillingClientStateListener> setup) {
        BillingClient client = mock(BillingClient.class);
        // The answer passes the task's listener, the first argument of startConnection, to setup,
        // which may call it at once on the calling thread or later from another thread.
        doAnswer(call -> {
            setup.accept(call.getArgument(0));
            return null;
        }).when(client).startConnection(any());
        return client;
    }

    private static List<Integer> responsesOf(BillingClient client) throws InterruptedException {
        List<Integer> responses = new ArrayList<>();
        // responsesOf never calls execute, so it relies on whenReady to start the task; otherwise
        // runToEnd would time out.
        ConnectAsyncTask task = ConnectAsyncTask.With(client);
        task.whenReady(responses::add);
        runToEnd(task);
        return responses;
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    @Test
    public void whenReadyWaitsForTheSetupAndHandsItsResponseToTheListener() throws Exception {
        // Setup answers later, from another thread, as a client without Google Play does.
        assertEquals(List.of(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE),
                responsesOf(connectingClient(l -> new Thread(() -> {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // The 300 ms delay makes the task wait for the setup callback instead of
                    // finishing on its first pass.
                    l.onBillingSetupFinished(result(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE));
                }).start())));
    }

    @Test
    public void responseFollowsTheClientStateAndSetupOutcome() throws Exception {
        BillingClient ready = readyClient();
        assertEquals(List.of(0), responsesOf(ready));
        verify(ready, never()).startConnection(any());

        assertEquals(List.of(0), responsesOf(connectingClient(l -> l.onBillingSetupFinished(result(0)))));
        assertEquals(List.of(3), responsesOf(connectingClient(l -> l.onBillingSetupFinished(result(3)))));
        // A disconnect before setup finishes yields 3, the same code a setup reporting 3 gives.
        assertEquals(List.of(3), responsesOf(connectingClient(BillingClientStateListener::onBillingServiceDisconnected)));
    }

    @Test
    public void taskWithoutListenerRunsToTheEnd() throws Exception {
        ConnectAsyncTask task = ConnectAsyncTask.With(readyClient());
        // Without a listener the task must still be started explicitly and still reach FINISHED.
        task.execute();
        runToEnd(task);
    }

    @Test
    public void cancellingAConnectedTaskEndsTheConnectionWithoutAResponse() throws Exception {
        BillingClient ready = readyClient();
        List<Integer> responses = new ArrayList<>();
        ConnectAsyncTask task = new ConnectAsyncTask(ready, responses::add);
        task.execute();
        // Cancelling right after execute still lets runToEnd wait for FINISHED; the task must then
        // have ended the connection and never called the listener.
        task.cancel(true);
        runToEnd(task);
        verify(ready).endConnection();
        assertEquals(List.of(), responses);
    }
}
