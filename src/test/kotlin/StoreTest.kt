import com.android.billingclient.api.AccountIdentifiers
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import com.android.billingclient.api.StandInPlayStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest : HostTest() {
  /**
   * A 64-character lowercase hex token, the only form accountTokenIs64LowercaseHex shows purchase
   * accepting.
   */
  private val account = "0123456789abcdef".repeat(4)

  private fun store(request: String) = JSONObject(answer("yingke-store", 1, request))

  private fun purchase(sku: String, accountToken: String = account) =
    store("""{"op":"purchase","sku":"$sku","accountToken":"$accountToken","intentId":"i1"}""")

  private fun restore(cursor: Int = 0) = store("""{"op":"restore","accountToken":"$account","cursor":$cursor}""")

  /**
   * Order id and token number both come from the count of purchases already recorded. The
   * twenty-first purchase added therefore gets "order-020" and "token-coins_100-20", which the
   * restore test looks for.
   */
  private fun bought(sku: String, state: Int = PurchaseState.PURCHASED, quantity: Int = 1, accountToken: String = account) =
    Purchase(listOf(sku), quantity, state, AccountIdentifiers(accountToken, "i1"), "order-%03d".format(StandInPlayStore.purchases.size), "token-$sku-${StandInPlayStore.purchases.size}")

  /** The user pays on the sheet, among the tests alone: what is bought may be set, else one unit of what was asked. */
  private fun pay(purchase: Purchase? = null) {
    StandInPlayStore.sheet = { flow ->
      purchase ?: Purchase(flow.productDetailsParamsList.map { it.productDetails.productId }, 1, PurchaseState.PURCHASED,
        AccountIdentifiers(flow.obfuscatedAccountId, flow.obfuscatedProfileId), "order-paid", "token-paid")
    }
  }

  @After
  fun closeStore() {
    StandInPlayStore.purchases.clear()
    // A sheet returning null stands for a user who never pays, which purchaseLeftUnpaidIsCancelled
    // shows ends as STORE_CANCELLED.
    StandInPlayStore.sheet = { null }
  }

  @Test
  fun productsListsTheCatalogue() {
    // The unknown sku is dropped without an error, and the order of the requested skus is kept.
    val products = store("""{"op":"products","skus":["coins_100","coins_550","unknown"]}""").getJSONArray("products")
    assertEquals("""[{"sku":"coins_100","title":"100 Coins","displayPrice":"$0.99"},{"sku":"coins_550","title":"550 Coins","displayPrice":"$4.99"}]""", products.toString())
    assertEquals("[]", store("""{"op":"products","skus":[]}""").getJSONArray("products").toString())
  }

  @Test
  fun purchaseLeftUnpaidIsCancelled() {
    assertEquals("STORE_CANCELLED", purchase("coins_100").getString("error"))
    assertEquals(0, restore().getJSONArray("purchases").length())
  }

  @Test
  fun paidPurchaseIsRestoredThenFinished() {
    pay()
    val receipt = purchase("coins_100").getJSONObject("purchase")
    // The receipt holds the purchase token as "reference", the sku and the account token. restore
    // and pending return the same object.
    assertEquals("""{"reference":"token-paid","sku":"coins_100","accountToken":"$account"}""", receipt.toString())
    assertEquals(receipt.toString(), restore().getJSONArray("purchases").getJSONObject(0).toString())
    assertEquals(receipt.toString(), store("""{"op":"pending","accountToken":"$account"}""").getJSONArray("purchases").getJSONObject(0).toString())
    assertEquals(true, store("""{"op":"finish"}""").getBoolean("ok"))
  }

  @Test
  fun onlyASinglePlainPricedOfferSells() {
    // Each variant differs from a plain offer in one field: an offer id, a zero price, or a rental
    // or preorder object.
    fun offer(id: String, micros: Long = 990_000, offerId: String? = null, rental: JSONObject? = null, preorder: JSONObject? = null) =
      OneTimePurchaseOfferDetails("$0.99", micros, "$id-token", offerId, rental, preorder)
    StandInPlayStore.catalogue += listOf(
      ProductDetails("plain", "Plain", listOf(offer("plain"), offer("plain-offer", offerId = "sale"), offer("plain-free", 0))),
      ProductDetails("rental", "Rental", listOf(offer("rental", rental = JSONObject()))),
      ProductDetails("preorder", "Preorder", listOf(offer("preorder", preorder = JSONObject()))),
      ProductDetails("offer", "Offer", listOf(offer("offer", offerId = "sale"))),
      ProductDetails("free", "Free", listOf(offer("free", 0))),
      ProductDetails("two", "Two", listOf(offer("two"), offer("two-again"))),
      ProductDetails("none", "None", null),
    )
    val products = store("""{"op":"products","skus":["plain","rental","preorder","offer","free","two","none"]}""").getJSONArray("products")
    // Only "plain" is listed: of its three offers, exactly one has a price and no offer id. "two"
    // has two such offers and is refused, as is "none" with no offers, so buying "two" fails like
    // an unknown sku.
    assertEquals(1, products.length())
    assertEquals("plain", products.getJSONObject(0).getString("sku"))
    assertEquals("STORE_PRODUCTS_UNAVAILABLE", purchase("two").getString("error"))
    assertEquals("STORE_PRODUCTS_UNAVAILABLE", purchase("unknown").getString("error"))
  }

  @Test
  fun accountTokenIs64LowercaseHex() {
    pay()
    // The uppercase, 63-character, empty and 65-character tokens each fail before the sheet
    // records any purchase.
    for (token in listOf(account.uppercase(), account.drop(1), "", account + "0")) {
      assertEquals("STORE_ACCOUNT_REQUIRED", purchase("coins_100", token).getString("error"))
    }
    assertEquals(0, StandInPlayStore.purchases.size)
  }

  @Test
  fun purchaseOfAnotherProductOrQuantityIsInvalid() {
    // The sheet returns first another sku and then two units of the right one, and both are
    // refused.
    pay(bought("coins_550"))
    assertEquals("STORE_PURCHASE_INVALID", purchase("coins_100").getString("error"))
    pay(bought("coins_100", quantity = 2))
    assertEquals("STORE_PURCHASE_INVALID", purchase("coins_100").getString("error"))
  }

  @Test
  fun pendingPurchaseIsReportedAndNotRestored() {
    pay(bought("coins_100", PurchaseState.PENDING))
    assertEquals("STORE_PENDING", purchase("coins_100").getString("error"))
    assertEquals(0, restore().getJSONArray("purchases").length())
  }

  @Test
  fun restoreGivesPagesOfTwentyOfThisAccount() {
    // Of the 47 purchases, 45 belong to this account with quantity 1. From cursors 0, 20 and 40,
    // pages of 20 hold 20, 20 and 5, and nextCursor 0 marks the last page. Cursor 99 lies past the
    // end and gets the same page as cursor 0.
    repeat(45) { StandInPlayStore.purchases += bought("coins_100") }
    StandInPlayStore.purchases += bought("coins_100", accountToken = "f".repeat(64))
    StandInPlayStore.purchases += bought("coins_100", quantity = 2)
    for ((cursor, size, next) in listOf(Triple(0, 20, 20), Triple(20, 20, 40), Triple(40, 5, 0), Triple(99, 20, 20))) {
      val page = restore(cursor)
      assertEquals(size, page.getJSONArray("purchases").length())
      assertEquals(next, page.getInt("nextCursor"))
    }
    assertEquals("token-coins_100-20", restore(20).getJSONArray("purchases").getJSONObject(0).getString("reference"))
  }

  @Test
  fun requestThatIsNotJsonOrNamesNoOpIsRefused() {
    // Text that is not JSON is refused as STORE_UNAVAILABLE, while valid JSON with an unknown op
    // is refused as STORE_REQUEST_INVALID.
    assertEquals("STORE_UNAVAILABLE", store("not json").getString("error"))
    assertEquals("STORE_REQUEST_INVALID", store("""{"op":"refund"}""").getString("error"))
  }
}
