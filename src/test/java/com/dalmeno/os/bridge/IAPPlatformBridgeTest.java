/*
 * Tests the billing bridge against the PlayStore billing class, which holds the products and
 * purchases each test adds. A purchase blocks until work posted to the main looper completes, so
 * it runs on a worker thread while the test thread idles the looper. The tests cover empty
 * answers, product mapping, a cancelled purchase flow, refusal of a second concurrent purchase,
 * restoring and finishing an owned purchase, and the timeout of a one-place operation pool.
 */
package com.dalmeno.os.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.PlayStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class IAPPlatformBridgeTest {
    /**
     * priceAmountMicros of 4,990,000 divided by one million gives the 4.99 price checked later.
     */
    private static final String PRODUCT = "{\"productId\":\"coins\",\"type\":\"inapp\",\"title\":\"Coins\",\"description\":\"100 coins\","
            + "\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"$4.99\",\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"USD\"}}";

    @Before
    public void start() throws Exception {
        // Clearing PlayStore keeps products and purchases from one test out of the next.
        PlayStore.clear();
        AppHost.start(false);
    }

    /** Runs a native caller's blocking call on a worker thread while the main looper runs. */
    private static FutureTask<String> onWorker(Callable<String> call) {
        FutureTask<String> task = new FutureTask<>(call);
        // The purchase runs off the test thread so that the test thread stays free to idle the
        // main looper that the purchase waits on.
        new Thread(task).start();
        return task;
    }

    private static String await(FutureTask<String> task) throws Exception {
        // Idles the main looper every 5 ms until the task ends; get then returns its value or
        // rethrows its failure.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get();
    }

    @Test
    public void billingAnswersUnpaid() throws Exception {
        // With nothing added, billing still reports available and both lists are empty.
        assertTrue(new JSONObject(IAPPlatformBridge.checkBillingAvailability()).getBoolean("available"));
        assertEquals("[]", IAPPlatformBridge.getProducts("[\"coins\"]"));
        assertEquals("[]", IAPPlatformBridge.restorePurchases());
        try {
            // Buying an unknown product fails at once with IllegalStateException instead of
            // blocking.
            IAPPlatformBridge.purchaseProduct("{\"productId\":\"coins\"}");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("IAP product not found", e.getMessage());
        }
    }

    @Test
    public void productIsListedAndItsPurchaseFlowEndsNotPurchased() throws Exception {
        PlayStore.addProduct(PRODUCT);
        // Only coins is known, so the one entry returned for the two ids is coins.
        JSONObject product = new JSONArray(IAPPlatformBridge.getProducts("[\"coins\",\"gems\"]")).getJSONObject(0);
        // An inapp product is reported as consumable.
        assertEquals("consumable", product.getString("type"));
        assertEquals(4.99, product.getDouble("price"), 0);
        assertEquals("Coins", product.getString("displayName"));
        // The flow ends with the status cancelled, because the store never completes a purchase.
        assertEquals("{\"status\":\"cancelled\"}", await(onWorker(() -> IAPPlatformBridge.purchaseProduct("{\"productId\":\"coins\"}"))));
    }

    @Test
    public void secondPurchaseWhileOneWaitsIsBusy() throws Exception {
        PlayStore.addProduct(PRODUCT);
        FutureTask<String> first = onWorker(() -> IAPPlatformBridge.purchaseProduct("{\"productId\":\"coins\"}"));
        // Waits until the first purchase has posted work to the main looper, which shows it is in
        // flight.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(5);
        }
        try {
            // The second purchase fails at once with native_busy instead of waiting its turn.
            IAPPlatformBridge.purchaseProduct("{\"productId\":\"coins\"}");
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("native_busy"));
        }
        // The first purchase still finishes normally after the refused second one.
        assertEquals("{\"status\":\"cancelled\"}", await(first));
    }

    @Test
    public void ownedPurchaseIsRestoredThenFinished() throws Exception {
        // A purchaseState of 0 marks this stored purchase as one that is returned on restore.
        PlayStore.addPurchase("inapp", "{\"productId\":\"coins\",\"orderId\":\"GPA.1\",\"purchaseTime\":1700000000000,\"purchaseToken\":\"tok\",\"purchaseState\":0}");
        JSONObject restored = new JSONArray(IAPPlatformBridge.restorePurchases()).getJSONObject(0);
        assertEquals("coins", restored.getString("productId"));
        // The orderId is returned as transactionId.
        assertEquals("GPA.1", restored.getString("transactionId"));
        // Finishing by purchase token removes the purchase, so the next restore is empty.
        IAPPlatformBridge.finishTransaction("tok");
        assertEquals("[]", IAPPlatformBridge.restorePurchases());
        try {
            IAPPlatformBridge.finishTransaction("tok");
            fail();
        } catch (IAPPlatformBridge.BillingFailure e) {
            // A second finish on the same token raises BillingFailure with code 8.
            assertEquals(8, e.getCode());
        }
    }

    @Test
    public void operationTimesOutAndFreesItsPlace() throws Exception {
        // A pool with room for one operation, so a place that is not freed would show at the next
        // begin.
        IAPOperationPool pool = new IAPOperationPool(1);
        IAPOperation<String> operation = pool.begin();
        try {
            // Nothing ever completes this operation, so await(10) must throw an error whose
            // message starts with native_timeout.
            operation.await(10);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().startsWith("native_timeout"));
        }
        assertFalse(operation.getActive());
        // This begin on the one-place pool must succeed, which shows that the timed-out operation
        // gave its place back.
        pool.begin();
    }
}
