package com.elroro.iap;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.facebook.react.bridge.ReactApplicationContext;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import billing.PurchasesUpdatedListener;

import collections.ListUtils;

import org.json.JSONObject;

/**
 * Bridge between the Google Play Billing Library and the native purchase event handler.
 *
 * <ul>
 *   <li>Holds the {@link BillingClient} built by {@link #initialize(ReactApplicationContext)}.</li>
 *   <li>Receives purchase updates via the {@link PurchasesUpdatedListener} callback.</li>
 *   <li>Forwards purchase events as JSON to the native side.</li>
 * </ul>
 */
@Instrumented
public final class IAPPlatformBridge {

    public static final IAPPlatformBridge INSTANCE = new IAPPlatformBridge();

    /** Written by {@link #initialize}. */
    private static volatile ReactApplicationContext reactContext;

    /** Written by {@link #initialize}. */
    private static volatile BillingClient billingClient;

    /** Whether purchase updates are forwarded to the native side. */
    public static volatile boolean enabled = false;

    /** When set, receives purchase updates instead of the native side. */
    private static volatile Function2<? super BillingResult, ? super List<? extends Purchase>, Unit> purchaseCallback;

    /**
     * Invoked by Google Play Billing when the status of one or more purchases changes.
     *
     * <p>For purchases in the {@link Purchase.PurchaseState#PURCHASED} or
     * {@link Purchase.PurchaseState#PENDING} state this forwards a JSON description
     * of each purchase via {@link #nativeOnPurchaseEvent}; other failures except a
     * user cancel are forwarded as a "failed" event.</p>
     */
    private static final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        try {
            // If a purchase callback is registered, deliver the result there and return immediately.
            Function2<? super BillingResult, ? super List<? extends Purchase>, Unit> cb = purchaseCallback;
            // A registered callback takes precedence over the enabled flag. It receives every
            // result, including user cancels and null purchase lists.
            if (cb != null) {
                cb.invoke(billingResult, purchases);
                return;
            }

            // If disabled, ignore purchase updates from the persistent listener.
            if (!enabled) return;

            // An OK result with a null list sends nothing. A USER_CANCELED result sends no event
            // at all.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        JSONObject root = new JSONObject();
                        root.put("type", "purchased");
                        root.put("receipt", purchase.getOriginalJson());
                        // Only the first product is reported. An empty product list yields "" so
                        // the key is always present.
                        String productId = (String) ListUtils.firstOrNull(purchase.getProducts());
                        root.put("productId", productId != null ? productId : "");
                        String transactionId = purchase.getOrderId();
                        // The order id can be null here, so "" keeps the field a string.
                        root.put("transactionId", transactionId != null ? transactionId : "");
                        root.put("purchasedAt", purchase.getPurchaseTime());
                        INSTANCE.sendEvent(JSONObjectInstrumentation.toString(root));
                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        JSONObject root = new JSONObject();
                        root.put("type", "pending");
                        String productId = (String) ListUtils.firstOrNull(purchase.getProducts());
                        root.put("productId", productId != null ? productId : "");
                        INSTANCE.sendEvent(JSONObjectInstrumentation.toString(root));
                    }
                }
            } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                JSONObject root = new JSONObject();
                root.put("type", "failed");
                root.put("productId", "");
                root.put("errorCode", String.valueOf(billingResult.getResponseCode()));
                root.put("errorMessage", billingResult.getDebugMessage());
                INSTANCE.sendEvent(JSONObjectInstrumentation.toString(root));
            }
        } catch (Throwable thrown) {
            // JSONObject.put declares a checked JSONException, which this lambda cannot declare.
            // The "throw" before sneakyThrow only satisfies the compiler, because sneakyThrow
            // always throws itself.
            throw sneakyThrow(thrown);
        }
    };

    private IAPPlatformBridge() {
    }

    /**
     * Initialize the bridge and build the billing client.
     *
     * @param context The current React Native application context.
     */
    public static void initialize(ReactApplicationContext context) {
        reactContext = context;
        // Every client built here routes updates to the single static listener.
        billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Forward a JSON-encoded purchase result to the native side.
     *
     * <p>If {@link #enabled} is false or the native library is not
     * loaded, this is a no-op.</p>
     */
    private void sendEvent(String eventJson) {
        // This is checked again because the flag is volatile and may be cleared while the listener
        // is still looping.
        if (!enabled) return;
        try {
            // If the native library is not loaded, the resulting UnsatisfiedLinkError is swallowed
            // and the event is dropped.
            nativeOnPurchaseEvent(eventJson);
        } catch (UnsatisfiedLinkError ignored) {
            // Native library not loaded
        }
    }

    /**
     * Dispatch a purchase event JSON string to the native side.
     */
    private static native void nativeOnPurchaseEvent(String eventJson);

    /** Rethrows any throwable, including checked exceptions, without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, and T is inferred as an unchecked type at the call site.
        // So the original throwable, checked or not, propagates unchanged and unwrapped.
        throw (T) thrown;
    }
}
