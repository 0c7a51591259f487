/*
 * Connects a React Native app to Google Play Billing and returns every result as a JSON string.
 * Each public method blocks its calling thread on an IAPOperation until an async BillingClient
 * callback completes it. install must run first to build the single BillingClient. Every other
 * entry point calls ensureConnected, which opens a connection when the client is not ready. A
 * purchase is parked in the shared pendingPurchase slot so the purchases-updated listener, which
 * receives Play's result, can settle the waiting purchaseProduct call. While observing is on, the
 * same listener also forwards purchase updates to native code as JSON events.
 */
package com.dalmeno.os.bridge

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.facebook.react.bridge.ReactApplicationContext
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object IAPPlatformBridge {
  /**
   * Keeps Play's response code so checkBillingAvailability can report it, and puts that code in
   * the message after the "billing_failure" prefix.
   */
  class BillingFailure(
    val code: Int,
    message: String
  ) : IllegalStateException("billing_failure $code: $message")

  /**
   * Pairs the requested product id with the operation that purchaseProduct awaits; the listener
   * matches incoming purchases against productId.
   */
  data class PendingPurchase(
    val productId: String,
    val operation: IAPOperation<String>
  )

  private val queryOperations = IAPOperationPool(2)
  private val connectionOperations = IAPOperationPool(1)
  private val purchaseOperations = IAPOperationPool(1)
  private val finishOperations = IAPOperationPool(1)
  /**
   * Holds at most one purchase in flight. purchaseProduct sets it only when it is empty, and it is
   * cleared only while it still holds the same instance, so a stale settle never clears a newer
   * purchase.
   */
  private val pendingPurchase = AtomicReference<PendingPurchase?>(null)
  /**
   * Play calls this for every purchase update, whether from launchBillingFlow or later. It first
   * settles any pending purchase, then emits events separately, so one update can do both.
   */
  private val purchasesUpdatedListener = PurchasesUpdatedListener { result, purchases ->
    val pending = pendingPurchase.get()
    if (pending != null) {
      when (result.responseCode) {
        BillingResponseCode.OK -> {
          // Only a purchase that contains the pending product id and is PURCHASED or PENDING
          // settles the call. If nothing matches, the slot stays set and purchaseProduct keeps
          // waiting.
          val purchase = purchases.orEmpty().firstOrNull { purchase ->
            purchase.products.contains(pending.productId) &&
              (purchase.purchaseState == Purchase.PurchaseState.PURCHASED ||
                purchase.purchaseState == Purchase.PurchaseState.PENDING)
          }
          if (purchase != null) {
            // runCatching turns a JSON put failure into a failed result instead of an exception
            // escaping the listener.
            settlePurchase(
              pending,
              runCatching {
                JSONObject().apply {
                  put("status", if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) "purchased" else "pending")
                  put("receipt", purchase.originalJson)
                  put("productId", pending.productId)
                  // transactionId falls back to an empty string when orderId is null.
                  put("transactionId", purchase.orderId ?: "")
                  put("purchasedAt", purchase.purchaseTime)
                }.toString()
              }
            )
          }
        }
        BillingResponseCode.USER_CANCELED -> {
          settlePurchase(pending, Result.success("{\"status\":\"cancelled\"}"))
        }
        else -> {
          // requireOk always throws here because the code is not OK, so this is a failure carrying
          // a BillingFailure; the empty string is never produced.
          settlePurchase(pending, runCatching { requireOk(result).let { "" } })
        }
      }
    }
    /**
     * Events go out only while observing; settling above happens regardless.
     */
    if (!observing) return@PurchasesUpdatedListener
    /**
     * Any non-OK code other than USER_CANCELED falls to the else branch and emits a failed event.
     * So does an OK code with a null purchase list.
     */
    if (result.responseCode == BillingResponseCode.OK && purchases != null) {
      purchases.forEach { purchase ->
        when (purchase.purchaseState) {
          // Purchases in any state other than PURCHASED or PENDING emit nothing.
          Purchase.PurchaseState.PURCHASED -> emitEvent(
            JSONObject().apply {
              put("type", "purchased")
              put("receipt", purchase.originalJson)
              // Only the first product of a multi-product purchase is reported.
              put("productId", purchase.products.firstOrNull().orEmpty())
              put("transactionId", purchase.orderId.orEmpty())
              put("purchasedAt", purchase.purchaseTime)
            }.toString()
          )
          Purchase.PurchaseState.PENDING -> emitEvent(
            JSONObject().apply {
              put("type", "pending")
              put("productId", purchase.products.firstOrNull().orEmpty())
            }.toString()
          )
        }
      }
    } else if (result.responseCode != BillingResponseCode.USER_CANCELED) {
      emitEvent(
        JSONObject().apply {
          put("type", "failed")
          put("productId", "")
          put("errorCode", result.responseCode.toString())
          put("errorMessage", result.debugMessage)
        }.toString()
      )
    }
  }

  @Volatile
  private var billingClient: BillingClient? = null

  @Volatile
  private var reactContext: ReactApplicationContext? = null

  @Volatile
  @JvmField
  var observing: Boolean = false

  @JvmStatic
  @Synchronized
  fun install(context: ReactApplicationContext) {
    reactContext = context
    if (billingClient != null) return
    billingClient = BillingClient.newBuilder(context.applicationContext)
      .setListener(purchasesUpdatedListener)
      .enablePendingPurchases(
        PendingPurchasesParams.newBuilder()
          .enableOneTimeProducts()
          .build()
      )
      .enableAutoServiceReconnection()
      .build()
  }

  @JvmStatic
  fun checkBillingAvailability(): String {
    // Never throws. A connection failure yields available false, with a code only when the failure
    // carried a Play response code.
    return try {
      ensureConnected()
      JSONObject().apply {
        put("available", true)
        put("code", BillingResponseCode.OK)
        put("message", "BillingClient is ready")
      }.toString()
    } catch (error: Exception) {
      JSONObject().apply {
        put("available", false)
        if (error is BillingFailure) {
          put("code", error.code)
        }
        put("message", error.message ?: "Billing unavailable")
      }.toString()
    }
  }

  @JvmStatic
  @Throws(InterruptedException::class, JSONException::class)
  fun getProducts(productIdsJson: String): String {
    val client = ensureConnected()
    val ids = JSONArray(productIdsJson)
    // Each id is queried as both SUBS and INAPP, one query per type (Billing takes one type per query).
    val details = listOf(BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP).flatMap { type ->
      val params = (0 until ids.length()).map { index ->
        QueryProductDetailsParams.Product.newBuilder()
          .setProductId(ids.getString(index))
          .setProductType(type)
          .build()
      }
      // Each type's query waits up to 15 seconds, and a failure of either throws out of
      // getProducts.
      queryProductDetails(client, params, 15_000)
    }
    return JSONArray().apply {
      // A product id is queried as both subscription and in-app, so keep each id once.
      details.distinctBy { it.productId }.forEach { put(mapProductDetails(it)) }
    }.toString()
  }

  @JvmStatic
  @Throws(InterruptedException::class)
  fun purchaseProduct(optionsJson: String): String {
    // Begun before any validation, so every failure path below, including a missing product or a
    // busy slot, completes it and surfaces through the same await.
    val operation = purchaseOperations.begin<String>()
    var pending: PendingPurchase? = null
    try {
      val client = ensureConnected()
      val options = JSONObject(optionsJson)
      val productId = options.getString("productId")
      // Subscription results come first, so an id found as both types is bought as a subscription.
      // If neither query returns a product, the call fails.
      val details = listOf(BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP).flatMap { type ->
        queryProductDetails(client, listOf(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(type).build()), 10_000)
      }.firstOrNull() ?: throw IllegalStateException("IAP product not found")
      val detailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
      // Only the first subscription offer's token is used. In-app products have no subscription
      // offers and get no token.
      details.subscriptionOfferDetails?.firstOrNull()?.let {
        detailsParams.setOfferToken(it.offerToken)
      }
      val flowParams = BillingFlowParams.newBuilder()
        .setProductDetailsParamsList(listOf(detailsParams.build()))
      if (options.has("oldPurchaseToken")) {
        val oldPurchaseToken = options.getString("oldPurchaseToken")
        // A subscription change applies only when oldPurchaseToken is given. prorationMode is
        // passed through as the replacement mode, defaulting to WITH_TIME_PRORATION.
        val prorationMode = if (options.has("prorationMode")) options.getInt("prorationMode") else BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION
        flowParams.setSubscriptionUpdateParams(
          BillingFlowParams.SubscriptionUpdateParams.newBuilder()
            .setOldPurchaseToken(oldPurchaseToken)
            .setSubscriptionReplacementMode(prorationMode)
            .build()
        )
      }
      val context = reactContext ?: throw IllegalStateException("IAP context unavailable")
      val purchase = PendingPurchase(productId, operation)
      pending = purchase
      // Claims the single slot. check throws native_busy if another purchase holds it; a
      // compareAndSet that loses a race after reading null loops to re-read.
      while (true) {
        val current = pendingPurchase.get()
        check(current == null) { "native_busy: purchase still pending" }
        if (pendingPurchase.compareAndSet(null, purchase)) break
      }
      // launchBillingFlow needs the current Activity and runs on the UI queue thread, while this
      // thread goes on to await.
      context.runOnUiQueueThread {
        try {
          // If the operation is no longer active by the time the UI task runs, the flow is not
          // launched.
          check(operation.active) { "native_timeout: purchase expired before UI launch" }
          val activity = getCurrentActivity() ?: throw IllegalStateException("IAP activity unavailable")
          val result = client.launchBillingFlow(activity, flowParams.build())
          when (result.responseCode) {
            BillingResponseCode.USER_CANCELED -> settlePurchase(
              purchase,
              Result.success("{\"status\":\"cancelled\"}")
            )
            // OK only means the flow opened; the outcome arrives later through
            // purchasesUpdatedListener.
            BillingResponseCode.OK -> Unit
            else -> settlePurchase(purchase, runCatching { requireOk(result).let { "" } })
          }
        } catch (error: Exception) {
          settlePurchase(purchase, Result.failure(error))
        }
      }
    } catch (error: Exception) {
      // pending is set just before claiming, so this loop releases the slot only if this purchase
      // holds it and leaves another call's purchase in place.
      pending?.let {
        while (true) {
          if (pendingPurchase.compareAndSet(it, null)) break
          if (pendingPurchase.get() != it) break
        }
      }
      // Wraps the caught error as a failed Result for the operation.
      operation.complete(runCatching { throw error })
    }
    // Waits up to 300 000 ms, five minutes, for the listener, the UI task or the catch above to
    // complete the operation.
    return operation.await(300_000)
  }

  @JvmStatic
  @Throws(InterruptedException::class, JSONException::class)
  fun restorePurchases(): String {
    // Subscriptions are collected before in-app purchases into one array.
    val client = ensureConnected()
    val output = JSONArray()
    queryAndCollectPurchases(client, BillingClient.ProductType.SUBS, output)
    queryAndCollectPurchases(client, BillingClient.ProductType.INAPP, output)
    return output.toString()
  }

  @JvmStatic
  @Throws(InterruptedException::class)
  fun finishTransaction(token: String) {
    val client = ensureConnected()
    // The consume callback runs on a billing thread, so any exception there completes the
    // operation as a failure instead of leaving await to run out.
    request<Unit>(finishOperations, 10_000) { operation ->
      client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build()) { result, _ ->
        try {
          if (result.responseCode == BillingResponseCode.OK) {
            operation.complete(Result.success(Unit))
          } else {
            // Consuming failed, so the purchase is acknowledged instead.
            check(operation.active) { "native_timeout: finish expired before acknowledgement" }
            // The acknowledgement runs inside the consume callback, so both steps share the same
            // 10-second wait.
            client.acknowledgePurchase(
              AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()
            ) { acknowledgeResult ->
              operation.complete(runCatching { requireOk(acknowledgeResult) })
            }
          }
        } catch (error: Exception) {
          operation.complete(Result.failure(error))
        }
      }
    }
  }

  @JvmStatic
  fun startObserving(callback: (Event) -> Unit) {
    observing = true
  }

  @JvmStatic
  fun stopObserving() {
    observing = false
  }

  @JvmStatic
  private external fun nativeOnPurchaseEvent(eventJson: String)

  private fun getCurrentActivity(): Activity? {
    return reactContext?.currentActivity
  }

  private fun emitEvent(eventJson: String) {
    if (!observing) return
    try {
      nativeOnPurchaseEvent(eventJson)
    } catch (ignored: UnsatisfiedLinkError) {
    }
  }

  private fun ensureConnected(): BillingClient {
    val client = billingClient ?: throw IllegalStateException("BillingClient not initialized")
    // A ready client returns at once. Otherwise the connection waits up to 10 seconds, and a
    // disconnect during setup fails the wait.
    if (client.isReady) return client
    request<Unit>(connectionOperations, 10_000) { operation ->
      client.startConnection(object : BillingClientStateListener {
        override fun onBillingServiceDisconnected() {
          operation.complete(runCatching { throw IllegalStateException("BillingClient disconnected") })
        }

        override fun onBillingSetupFinished(result: com.android.billingclient.api.BillingResult) {
          operation.complete(runCatching { requireOk(result) })
        }
      })
    }
    return client
  }

  @Throws(InterruptedException::class)
  private fun queryProductDetails(
    client: BillingClient,
    products: List<QueryProductDetailsParams.Product>,
    timeoutMs: Long
  ): List<ProductDetails> {
    val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
    return request(queryOperations, timeoutMs) { operation ->
      client.queryProductDetailsAsync(params) { result, queryResult ->
        operation.complete(runCatching {
          requireOk(result)
          queryResult.productDetailsList
        })
      }
    }
  }

  @Throws(InterruptedException::class, JSONException::class)
  private fun queryAndCollectPurchases(
    client: BillingClient,
    productType: String,
    output: JSONArray
  ) {
    val params = QueryPurchasesParams.newBuilder().setProductType(productType).build()
    val purchases = request<List<Purchase>>(queryOperations, 10_000) { operation ->
      client.queryPurchasesAsync(params) { result, purchasesList ->
        operation.complete(runCatching {
          requireOk(result)
          purchasesList
        })
      }
    }
    // Pending and other non-PURCHASED states are left out of the restore list.
    purchases
      .filter { purchase -> purchase.purchaseState == Purchase.PurchaseState.PURCHASED }
      .forEach { purchase ->
        output.put(
          JSONObject().apply {
            put("productId", purchase.products.firstOrNull().orEmpty())
            put("transactionId", purchase.orderId.orEmpty())
            put("purchasedAt", purchase.purchaseTime)
            put("receipt", purchase.originalJson)
          }
        )
      }
  }

  private fun mapProductDetails(details: ProductDetails): JSONObject {
    return JSONObject().apply {
      put("productId", details.productId)
      val offers = details.subscriptionOfferDetails
      if (!offers.isNullOrEmpty()) {
        put("type", "auto_renewable_subscription")
        // Prices come from the last pricing phase of the last offer. For example,
        // priceAmountMicros of 4 990 000 becomes a price of 4.99.
        offers.last().pricingPhases.pricingPhaseList.lastOrNull()?.let { phase ->
          put("displayPrice", phase.formattedPrice)
          put("price", phase.priceAmountMicros / 1_000_000.0)
          put("currencyCode", phase.priceCurrencyCode)
          parseBillingPeriod(phase.billingPeriod, this)
        }
      } else {
        // Any product without subscription offers is labelled consumable. Without a one-time
        // offer, it gets an empty display price, price 0 and no currency.
        put("type", "consumable")
        details.oneTimePurchaseOfferDetails?.let { offer ->
          put("type", "consumable")
          put("displayPrice", offer.formattedPrice)
          put("price", offer.priceAmountMicros / 1_000_000.0)
          put("currencyCode", offer.priceCurrencyCode)
        } ?: run {
          put("displayPrice", "")
          put("price", 0)
          put("currencyCode", "")
        }
      }
      put("displayName", details.title)
      put("description", details.description)
    }
  }

  private fun parseBillingPeriod(period: String, target: JSONObject) {
    // Reads only the first number and unit of an ISO 8601 period. "P1M" gives month and 1, while
    // "P1Y6M" gives year and 1. Without a match, both fields are omitted.
    val match = Regex("""P(\d+)([YMWD])""").find(period) ?: return
    val value = match.groupValues[1].toIntOrNull() ?: return
    val unit = when (match.groupValues[2]) {
      "D" -> "day"
      "W" -> "week"
      "M" -> "month"
      "Y" -> "year"
      else -> return
    }
    target.put("subscriptionPeriodUnit", unit)
    target.put("subscriptionPeriodValue", value)
  }

  @Throws(InterruptedException::class)
  private fun <T> request(
    pool: IAPOperationPool,
    timeoutMs: Long,
    block: (IAPOperation<T>) -> Unit
  ): T {
    // Begun before block runs, so callbacks that fire right away can complete it. A throw from
    // block is recorded in the operation instead of escaping before await.
    val operation = pool.begin<T>()
    try {
      block(operation)
    } catch (error: Exception) {
      operation.complete(Result.failure(error))
    }
    return operation.await(timeoutMs)
  }

  private fun settlePurchase(
    pending: PendingPurchase,
    result: Result<String>
  ) {
    // Clears the slot only while it still holds this purchase, then completes the operation either
    // way.
    while (true) {
      if (pendingPurchase.compareAndSet(pending, null)) break
      if (pendingPurchase.get() != pending) break
    }
    pending.operation.complete(result)
  }

  private fun requireOk(result: com.android.billingclient.api.BillingResult) {
    if (result.responseCode != BillingResponseCode.OK) {
      // Carries Play's code and debug message in the BillingFailure.
      throw BillingFailure(result.responseCode, result.debugMessage!!)
    }
  }
}
