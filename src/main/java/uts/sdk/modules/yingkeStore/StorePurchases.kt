/*
 * Runs one Google Play Billing request per call: it takes a JSON request string and answers once
 * through a callback with a JSON string that holds either a result or an "error" code. call moves
 * to the UI thread and builds an Operation, which owns its own BillingClient. The Operation
 * connects, then routes on the request's "op" to a product lookup, a purchase launch, an
 * owned-purchase listing or a plain acknowledgement. Every exit goes through done, which uses the
 * completed flag so only the first outcome reaches the callback, cancels the timeout and closes
 * the client. A purchase ends later in onPurchasesUpdated, because a successful launch returns no
 * purchase.
 */
package uts.sdk.modules.yingkeStore

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import org.json.JSONArray
import org.json.JSONObject

object StorePurchases {
  @JvmStatic
  fun call(activity: Activity, request: String, callback: (String) -> Unit) {
    activity.runOnUiThread {
      // A malformed request string makes the JSONObject constructor throw, and that is reported as
      // STORE_UNAVAILABLE instead of propagating.
      try { Operation(activity, JSONObject(request), callback).start() }
      catch (error: Exception) { callback("{\"error\":\"STORE_UNAVAILABLE\"}") }
    }
  }

  private class Operation(
    val activity: Activity,
    val input: JSONObject,
    val callback: (String) -> Unit
  ) : PurchasesUpdatedListener {
    val handler = Handler(Looper.getMainLooper())
    /**
     * Fires only if nothing else has completed the operation within the delay that start posts.
     */
    val timeout = Runnable { fail("STORE_TIMEOUT") }
    val client = BillingClient.newBuilder(activity.applicationContext)
      .setListener(this)
      .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
      .build()
    /**
     * Set once by done; every later timeout, disconnect or late listener call sees it and does
     * nothing, so the callback runs at most once.
     */
    var completed = false

    fun done(value: JSONObject) {
      if (completed) return
      completed = true
      handler.removeCallbacks(timeout)
      client.endConnection()
      callback(value.toString())
    }

    fun fail(code: String) { done(JSONObject().put("error", code)) }

    fun start() {
      // Armed before connecting, so a connection or query that never answers still ends with
      // STORE_TIMEOUT after 120 seconds.
      handler.postDelayed(timeout, 120_000)
      client.startConnection(object : BillingClientStateListener {
        override fun onBillingServiceDisconnected() { fail("STORE_DISCONNECTED") }
        override fun onBillingSetupFinished(result: BillingResult) {
          if (result.responseCode != BillingResponseCode.OK) { fail("STORE_UNAVAILABLE"); return }
          // "purchase" and "products" share products(), which tells them apart by reading op
          // again; "finish" only confirms that the connection succeeded.
          when (input.optString("op")) {
            "purchase" -> products()
            "products" -> products()
            "pending", "restore" -> owned()
            "finish" -> done(JSONObject().put("ok", true))
            else -> fail("STORE_REQUEST_INVALID")
          }
        }
      })
    }

    fun products() {
      val single = input.optString("op") == "purchase"
      val skus = if (single) listOf(input.getString("sku")) else {
        val array = input.optJSONArray("skus") ?: JSONArray()
        (0 until array.length()).map { array.getString(it) }
      }
      // An empty list or more than 100 SKUs yields an empty product list without any query.
      if (skus.isEmpty() || skus.size > 100) { done(JSONObject().put("products", JSONArray())) ; return }
      val params = QueryProductDetailsParams.newBuilder()
        .setProductList(skus.distinct().map {
          QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(BillingClient.ProductType.INAPP).build()
        }).build()
      client.queryProductDetailsAsync(params) { result, queryResult ->
        if (completed) return@queryProductDetailsAsync
        if (result.responseCode != BillingResponseCode.OK) { fail("STORE_PRODUCTS_UNAVAILABLE"); return@queryProductDetailsAsync }
        if (single) {
          val product = queryResult.productDetailsList.firstOrNull { it.productId == input.optString("sku") }
          val offer = product?.let(::offer)
          if (product == null || offer == null) { fail("STORE_PRODUCTS_UNAVAILABLE"); return@queryProductDetailsAsync }
          val account = input.optString("accountToken")
          // The account token must be exactly 64 lowercase hex characters; owned() later matches
          // the same value to list this account's purchases.
          if (!Regex("^[a-f0-9]{64}$").matches(account)) { fail("STORE_ACCOUNT_REQUIRED"); return@queryProductDetailsAsync }
          val offerParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product)
          offer.offerToken?.let { offerParams.setOfferToken(it) }
          val flow = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(offerParams.build()))
            .setObfuscatedAccountId(account)
            .setObfuscatedProfileId(input.getString("intentId"))
            .build()
          // On success nothing is sent yet; the operation stays open until onPurchasesUpdated or
          // the timeout finishes it.
          val launch = client.launchBillingFlow(activity, flow)
          if (launch.responseCode != BillingResponseCode.OK) fail(if (launch.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) "STORE_ALREADY_OWNED" else "STORE_UNAVAILABLE")
        } else {
          val array = JSONArray()
          queryResult.productDetailsList.forEach { product ->
            val offer = offer(product) ?: return@forEach
            array.put(JSONObject().put("sku", product.productId).put("title", product.name).put("displayPrice", offer.formattedPrice))
          }
          done(JSONObject().put("products", array))
        }
      }
    }

    // The only plain, priced one-time offer (no rental, pre-order or special offer), if exactly one exists
    fun offer(product: ProductDetails): ProductDetails.OneTimePurchaseOfferDetails? =
      product.oneTimePurchaseOfferDetailsList.orEmpty().filter {
        it.rentalDetails == null && it.preorderDetails == null && it.offerId == null && it.priceAmountMicros > 0
      }.singleOrNull()

    fun owned() {
      client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()) { result, purchases ->
        if (result.responseCode != BillingResponseCode.OK) { fail("STORE_RESTORE_FAILED"); return@queryPurchasesAsync }
        // Keeps only single-unit, single-product completed purchases made under the requested
        // account token; sorting by orderId keeps page boundaries stable between calls.
        val purchased = purchases.filter {
          it.purchaseState == Purchase.PurchaseState.PURCHASED && it.quantity == 1 && it.products.size == 1 &&
            it.accountIdentifiers?.obfuscatedAccountId == input.optString("accountToken")
        }.sortedBy { it.orderId }
        // Pages of 20 purchases; an out-of-range cursor restarts at the beginning
        var cursor = input.optInt("cursor", 0).coerceAtLeast(0)
        if (cursor >= purchased.size) cursor = 0
        // Example: 45 matches and cursor 20 give items 20..39 and nextCursor 40; cursor 40 gives
        // items 40..44 and nextCursor 0, which marks the last page.
        val end = (cursor + 20).coerceAtMost(purchased.size)
        val array = JSONArray()
        purchased.subList(cursor, end).forEach { array.put(receipt(it)) }
        done(JSONObject().put("purchases", array).put("nextCursor", if (end < purchased.size) end else 0))
      }
    }

    /**
     * single() holds because both callers only pass purchases with exactly one product.
     */
    fun receipt(purchase: Purchase) = JSONObject()
      .put("reference", purchase.purchaseToken)
      .put("sku", purchase.products.single())
      .put("accountToken", purchase.accountIdentifiers?.obfuscatedAccountId ?: "")

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
      if (completed) return
      // Cancellation is checked before the generic non-OK case so that it gets its own code.
      if (result.responseCode == BillingResponseCode.USER_CANCELED) { fail("STORE_CANCELLED"); return }
      if (result.responseCode != BillingResponseCode.OK) { fail("STORE_PURCHASE_FAILED"); return }
      val purchase = purchases?.singleOrNull()
      // Only one purchase, of one unit of the requested SKU, is accepted; anything else is treated
      // as invalid.
      if (purchase == null || purchase.quantity != 1 || purchase.products.size != 1 || purchase.products.single() != input.optString("sku")) {
        fail("STORE_PURCHASE_INVALID")
        return
      }
      if (purchase.purchaseState == Purchase.PurchaseState.PENDING) { fail("STORE_PENDING"); return }
      if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) { fail("STORE_PURCHASE_FAILED"); return }
      done(JSONObject().put("purchase", receipt(purchase)))
    }
  }
}
