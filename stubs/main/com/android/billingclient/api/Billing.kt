// Stand-in for Google Play Billing (com.android.billingclient), whose service is not here: only the members
// that StorePurchases calls. Setup succeeds, products come from stubs/data/billing-catalogue.json, the
// purchase sheet is left unpaid unless a test sets StandInPlayStore.sheet, and purchases made are kept.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

/** What the Play service knows: its catalogue, the purchases made, and the user's answer to a purchase sheet. */
object StandInPlayStore {
  val catalogue: MutableList<ProductDetails> by lazy {
    val text = StandInPlayStore::class.java.getResourceAsStream("/billing-catalogue.json")!!.reader().readText()
    val products = JSONArray(text)
    MutableList(products.length()) { index ->
      val product = products.getJSONObject(index)
      val offers = product.getJSONArray("offers")
      ProductDetails(product.getString("productId"), product.getString("name"), List(offers.length()) {
        val offer = offers.getJSONObject(it)
        ProductDetails.OneTimePurchaseOfferDetails(
          offer.getString("formattedPrice"), offer.getLong("priceAmountMicros"), offer.getString("offerToken"),
          offer.optString("offerId").ifEmpty { null }, offer.optJSONObject("rental"), offer.optJSONObject("preorder"),
        )
      })
    }
  }
  val purchases = mutableListOf<Purchase>()
  /** The user leaves the sheet without paying (null) unless a test answers it. */
  var sheet: (BillingFlowParams) -> Purchase? = { null }
}

class BillingResult(val responseCode: Int)

interface BillingClientStateListener {
  fun onBillingServiceDisconnected()
  fun onBillingSetupFinished(result: BillingResult)
}

interface PurchasesUpdatedListener {
  fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?)
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
  object BillingResponseCode {
    const val OK = 0
    const val USER_CANCELED = 1
    const val ITEM_ALREADY_OWNED = 7
  }

  object ProductType {
    const val INAPP = "inapp"
  }

  class Builder {
    private var listener: PurchasesUpdatedListener? = null
    fun setListener(value: PurchasesUpdatedListener) = apply { listener = value }
    fun enablePendingPurchases(params: PendingPurchasesParams) = this
    /**
     * A missing listener fails here with a NullPointerException, unlike Play Billing, whose build
     * throws IllegalArgumentException.
     */
    fun build() = BillingClient(listener!!)
  }

  private val main = Handler(Looper.getMainLooper())
  private val ok = BillingResult(BillingResponseCode.OK)

  fun startConnection(listener: BillingClientStateListener) { main.post { listener.onBillingSetupFinished(ok) } }

  /**
   * Does nothing in this stub, unlike Play Billing, where it closes the service connection and
   * releases the client's resources.
   */
  fun endConnection() {}

  fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: (BillingResult, QueryProductDetailsResult) -> Unit) {
    val ids = params.productList.map { it.productId }
    main.post { listener(ok, QueryProductDetailsResult(StandInPlayStore.catalogue.filter { it.productId in ids })) }
  }

  fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
    main.post {
      val purchase = StandInPlayStore.sheet(params)
      if (purchase == null) listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
      else {
        StandInPlayStore.purchases.add(purchase)
        listener.onPurchasesUpdated(ok, mutableListOf(purchase))
      }
    }
    return ok
  }

  /**
   * Hands back every purchase in StandInPlayStore.purchases, whatever product type the params ask
   * for, since this stub ignores it; Play Billing returns only the user's owned purchases of that
   * type.
   */
  fun queryPurchasesAsync(params: QueryPurchasesParams, listener: (BillingResult, List<Purchase>) -> Unit) {
    main.post { listener(ok, StandInPlayStore.purchases.toList()) }
  }

  companion object {
    fun newBuilder(context: Context) = Builder()
  }
}

class PendingPurchasesParams {
  class Builder {
    fun enableOneTimeProducts() = this
    fun build() = PendingPurchasesParams()
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class ProductDetails(val productId: String, val name: String, val oneTimePurchaseOfferDetailsList: List<OneTimePurchaseOfferDetails>?) {
  class OneTimePurchaseOfferDetails(
    val formattedPrice: String,
    val priceAmountMicros: Long,
    val offerToken: String,
    val offerId: String?,
    val rentalDetails: JSONObject?,
    val preorderDetails: JSONObject?,
  )
}

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)

class QueryProductDetailsParams(val productList: List<Product>) {
  class Product(val productId: String) {
    class Builder {
      private var productId = ""
      fun setProductId(value: String) = apply { productId = value }
      /**
       * The product type is ignored and an unset id stays empty, whereas Play Billing's build
       * throws IllegalArgumentException for a missing id or type.
       */
      fun setProductType(value: String) = this
      fun build() = Product(productId)
    }

    companion object {
      fun newBuilder() = Builder()
    }
  }

  class Builder {
    private var productList = listOf<Product>()
    fun setProductList(value: List<Product>) = apply { productList = value }
    fun build() = QueryProductDetailsParams(productList)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class QueryPurchasesParams {
  class Builder {
    fun setProductType(value: String) = this
    fun build() = QueryPurchasesParams()
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class BillingFlowParams(val productDetailsParamsList: List<ProductDetailsParams>, val obfuscatedAccountId: String?, val obfuscatedProfileId: String?) {
  class ProductDetailsParams(val productDetails: ProductDetails, val offerToken: String?) {
    class Builder {
      private var productDetails: ProductDetails? = null
      private var offerToken: String? = null
      fun setProductDetails(value: ProductDetails) = apply { productDetails = value }
      fun setOfferToken(value: String) = apply { offerToken = value }
      fun build() = ProductDetailsParams(productDetails!!, offerToken)
    }

    companion object {
      fun newBuilder() = Builder()
    }
  }

  class Builder {
    private var list = listOf<ProductDetailsParams>()
    private var accountId: String? = null
    private var profileId: String? = null
    fun setProductDetailsParamsList(value: List<ProductDetailsParams>) = apply { list = value }
    fun setObfuscatedAccountId(value: String) = apply { accountId = value }
    fun setObfuscatedProfileId(value: String) = apply { profileId = value }
    fun build() = BillingFlowParams(list, accountId, profileId)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class AccountIdentifiers(val obfuscatedAccountId: String?, val obfuscatedProfileId: String?)

class Purchase(
  val products: List<String>,
  val quantity: Int,
  val purchaseState: Int,
  val accountIdentifiers: AccountIdentifiers?,
  val orderId: String?,
  val purchaseToken: String,
) {
  object PurchaseState {
    const val PURCHASED = 1
    const val PENDING = 2
  }
}
