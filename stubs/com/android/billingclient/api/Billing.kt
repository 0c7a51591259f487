// Stand-in for Google Play Billing (a billing service, not served here): only the members the IAP bridge calls.
// It answers unpaid: the store holds no product and no purchase, and a purchase flow ends not purchased
// (the user cancelled). Only a test's own call to PlayStore may put a product or a purchase in it.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import org.json.JSONObject

/** The billing service's side: what the store sells and what this user owns, by product type. */
object PlayStore {
  @JvmField val products = mutableListOf<ProductDetails>()
  @JvmField val purchases = mutableMapOf<String, MutableList<Purchase>>()

  @JvmStatic fun addProduct(json: String) { products.add(ProductDetails(json)) }

  @JvmStatic fun addPurchase(productType: String, json: String) {
    purchases.getOrPut(productType) { mutableListOf() }.add(Purchase(json, ""))
  }

  @JvmStatic fun clear() { products.clear(); purchases.clear() }
}

class BillingResult internal constructor(val responseCode: Int, val debugMessage: String)

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
  object BillingResponseCode {
    const val OK = 0
    const val USER_CANCELED = 1
    const val ITEM_NOT_OWNED = 8
  }

  object ProductType {
    const val INAPP = "inapp"
    const val SUBS = "subs"
  }

  class Builder internal constructor() {
    private var listener: PurchasesUpdatedListener? = null
    fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
    fun enablePendingPurchases(params: PendingPurchasesParams) = this
    fun enableAutoServiceReconnection() = this
    /**
     * build here accepts a client with no listener or without enablePendingPurchases; the
     * library's build throws IllegalArgumentException in either case.
     */
    fun build() = BillingClient(listener)
  }

  @Volatile var isReady = false
    private set

  fun startConnection(listener: BillingClientStateListener) {
    isReady = true
    // The listener is called at once on the caller's thread, inside startConnection, and the
    // client never reports a disconnect; the library reports setup later, once its service
    // connection is made.
    listener.onBillingSetupFinished(ok())
  }

  fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
    val found = synchronized(PlayStore) {
      params.products.flatMap { wanted ->
        PlayStore.products.filter { it.productId == wanted.productId && it.productType == wanted.productType }
      }
    }
    // As with setup, the answer arrives before this method returns, where the library delivers it
    // later, after the call has returned.
    listener.onProductDetailsResponse(ok(), QueryProductDetailsResult(found))
  }

  fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
    listener.onQueryPurchasesResponse(ok(), synchronized(PlayStore) { PlayStore.purchases[params.productType].orEmpty().toList() })
  }

  /** Opens no billing UI: the flow ends as the user cancelling it. */
  fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
    listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "Purchase cancelled"), null)
    return ok()
  }

  /** Consumes an owned one-time product. */
  fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
    val owned = PlayStore.purchases[ProductType.INAPP]
    val consumed = synchronized(PlayStore) { owned?.removeIf { it.purchaseToken == params.purchaseToken } == true }
    listener.onConsumeResponse(if (consumed) ok() else notOwned(), params.purchaseToken)
  }

  fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
    val owned = synchronized(PlayStore) { PlayStore.purchases.values.flatten().any { it.purchaseToken == params.purchaseToken } }
    // Only ownership is checked: the purchase is not marked acknowledged, and this Purchase has no
    // isAcknowledged, which the library's Purchase has.
    listener.onAcknowledgePurchaseResponse(if (owned) ok() else notOwned())
  }

  private fun ok() = BillingResult(BillingResponseCode.OK, "")

  private fun notOwned() = BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned")

  companion object {
    @JvmStatic fun newBuilder(context: Context) = Builder()
  }
}

fun interface PurchasesUpdatedListener { fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) }

interface BillingClientStateListener {
  fun onBillingServiceDisconnected()
  fun onBillingSetupFinished(result: BillingResult)
}

fun interface ProductDetailsResponseListener { fun onProductDetailsResponse(result: BillingResult, queryResult: QueryProductDetailsResult) }

fun interface PurchasesResponseListener { fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>) }

fun interface ConsumeResponseListener { fun onConsumeResponse(result: BillingResult, purchaseToken: String) }

fun interface AcknowledgePurchaseResponseListener { fun onAcknowledgePurchaseResponse(result: BillingResult) }

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)

class PendingPurchasesParams private constructor() {
  class Builder {
    fun enableOneTimeProducts() = this
    fun build() = PendingPurchasesParams()
  }

  companion object { @JvmStatic fun newBuilder() = Builder() }
}

class QueryProductDetailsParams private constructor(internal val products: List<Product>) {
  class Product private constructor(internal val productId: String, internal val productType: String) {
    class Builder {
      private var productId = ""
      private var productType = ""
      fun setProductId(productId: String) = apply { this.productId = productId }
      fun setProductType(productType: String) = apply { this.productType = productType }
      fun build() = Product(productId, productType)
    }

    companion object { @JvmStatic fun newBuilder() = Builder() }
  }

  class Builder {
    private var products = listOf<Product>()

    /** As Play Billing does, one query takes products of one type only. */
    fun setProductList(products: List<Product>) = apply {
      require(products.map { it.productType }.distinct().size <= 1) { "All products should be of the same product type." }
      this.products = products
    }

    fun build() = QueryProductDetailsParams(products)
  }

  companion object { @JvmStatic fun newBuilder() = Builder() }
}

class QueryPurchasesParams private constructor(internal val productType: String) {
  class Builder {
    private var productType = ""
    fun setProductType(productType: String) = apply { this.productType = productType }
    fun build() = QueryPurchasesParams(productType)
  }

  companion object { @JvmStatic fun newBuilder() = Builder() }
}

class ConsumeParams private constructor(val purchaseToken: String) {
  class Builder {
    private var token = ""
    fun setPurchaseToken(token: String) = apply { this.token = token }
    fun build() = ConsumeParams(token)
  }

  companion object { @JvmStatic fun newBuilder() = Builder() }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
  class Builder {
    private var token = ""
    fun setPurchaseToken(token: String) = apply { this.token = token }
    fun build() = AcknowledgePurchaseParams(token)
  }

  companion object { @JvmStatic fun newBuilder() = Builder() }
}

class BillingFlowParams private constructor(internal val products: List<ProductDetailsParams>, internal val update: SubscriptionUpdateParams?) {
  class ProductDetailsParams private constructor(internal val details: ProductDetails?, internal val offerToken: String?) {
    class Builder {
      private var details: ProductDetails? = null
      private var offerToken: String? = null
      fun setProductDetails(details: ProductDetails) = apply { this.details = details }
      fun setOfferToken(offerToken: String) = apply { this.offerToken = offerToken }
      fun build() = ProductDetailsParams(details, offerToken)
    }

    companion object { @JvmStatic fun newBuilder() = Builder() }
  }

  class SubscriptionUpdateParams private constructor(internal val oldPurchaseToken: String, internal val replacementMode: Int) {
    object ReplacementMode { const val WITH_TIME_PRORATION = 1 }

    class Builder {
      private var token = ""
      private var mode = ReplacementMode.WITH_TIME_PRORATION
      fun setOldPurchaseToken(token: String) = apply { this.token = token }
      fun setSubscriptionReplacementMode(mode: Int) = apply { this.mode = mode }
      fun build() = SubscriptionUpdateParams(token, mode)
    }

    companion object { @JvmStatic fun newBuilder() = Builder() }
  }

  class Builder {
    private var products = listOf<ProductDetailsParams>()
    private var update: SubscriptionUpdateParams? = null
    fun setProductDetailsParamsList(products: List<ProductDetailsParams>) = apply { this.products = products }
    fun setSubscriptionUpdateParams(update: SubscriptionUpdateParams) = apply { this.update = update }
    fun build() = BillingFlowParams(products, update)
  }

  companion object { @JvmStatic fun newBuilder() = Builder() }
}

/** A product as the store describes it, read from its JSON as Play Billing does. */
class ProductDetails internal constructor(json: String) {
  private val data = JSONObject(json)
  val productId: String = data.getString("productId")
  val productType: String = data.getString("type")
  val title: String = data.optString("title")
  val description: String = data.optString("description")
  val oneTimePurchaseOfferDetails = data.optJSONObject("oneTimePurchaseOfferDetails")?.let { OneTimePurchaseOfferDetails(it) }
  val subscriptionOfferDetails = data.optJSONArray("subscriptionOfferDetails")?.let { offers ->
    (0 until offers.length()).map { SubscriptionOfferDetails(offers.getJSONObject(it)) }
  }

  class OneTimePurchaseOfferDetails internal constructor(data: JSONObject) {
    val formattedPrice: String = data.getString("formattedPrice")
    val priceAmountMicros: Long = data.getLong("priceAmountMicros")
    val priceCurrencyCode: String = data.getString("priceCurrencyCode")
  }

  class SubscriptionOfferDetails internal constructor(data: JSONObject) {
    val offerToken: String = data.getString("offerIdToken")
    val pricingPhases = PricingPhases(data.getJSONArray("pricingPhases").let { phases ->
      (0 until phases.length()).map { PricingPhase(phases.getJSONObject(it)) }
    })
  }

  class PricingPhases internal constructor(val pricingPhaseList: List<PricingPhase>)

  class PricingPhase internal constructor(data: JSONObject) {
    val formattedPrice: String = data.getString("formattedPrice")
    val priceAmountMicros: Long = data.getLong("priceAmountMicros")
    val priceCurrencyCode: String = data.getString("priceCurrencyCode")
    val billingPeriod: String = data.getString("billingPeriod")
  }
}

/** A purchase as the store signs it, read from its JSON as Play Billing does. */
class Purchase(val originalJson: String, val signature: String) {
  private val data = JSONObject(originalJson)
  val products: List<String> = listOf(data.getString("productId"))
  val orderId: String? = data.optString("orderId").ifEmpty { null }
  val purchaseTime: Long = data.optLong("purchaseTime")
  val purchaseToken: String = data.getString("purchaseToken")

  /** The store's state 4 is a pending purchase, any other a purchased one. */
  val purchaseState: Int = if (data.optInt("purchaseState") == 4) PurchaseState.PENDING else PurchaseState.PURCHASED

  object PurchaseState {
    const val PURCHASED = 1
    const val PENDING = 2
  }
}
