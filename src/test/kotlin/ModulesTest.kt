import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.DCloudUniGetProvider.GetProviderFailImpl
import uts.sdk.modules.DCloudUniGetProvider.GetProviderOptions
import uts.sdk.modules.DCloudUniGetProvider.GetProviderSuccess
import uts.sdk.modules.DCloudUniGetProvider.GetProviderSyncOptions
import uts.sdk.modules.DCloudUniGetProvider.getProvider
import uts.sdk.modules.DCloudUniGetProvider.getProviderSync
import uts.sdk.modules.DCloudUniPayment.RequestPaymentFailImpl
import uts.sdk.modules.DCloudUniPayment.RequestPaymentOptions
import uts.sdk.modules.DCloudUniPayment.requestPayment

@RunWith(RobolectricTestRunner::class)
class ModulesTest : HostTest() {
  @Test
  fun registeredModulesCheckArgumentCountsAndMethodIds() {
    // Store method 0 takes no arguments, so an empty array is the right count and the call returns
    // a value directly.
    assertEquals("google_play", UTSBridge.call("yingke-store", 0, arrayOf()))
    val wrongCounts = listOf("yingke-store" to 0, "yingke-store" to 1, "yingke-update" to 0, "yingke-update" to 1,
      "yingke-update" to 2, "hulahoop-events" to 0, "hulahoop-events" to 1)
    for ((module, method) in wrongCounts) {
      // Three arguments is a wrong count for every listed method, so each must fail its length
      // check before any cast.
      val error = assertThrows(UTSError::class.java) { UTSBridge.call(module, method, arrayOf("a", "b", "c")) }
      assertTrue(error.message, error.message!!.endsWith("parameters length error, got 3 parameters"))
    }
    // Each id is one past the module's last method. The two modules that declare no method reject
    // any id, here 0 and 1.
    for ((module, method) in listOf("yingke-store" to 2, "yingke-update" to 3, "hulahoop-events" to 2, "yingke-checkout" to 0, "yingke-secure-store" to 1)) {
      val error = assertThrows(UTSError::class.java) { UTSBridge.call(module, method, arrayOf()) }
      assertEquals("methodId $method not found in module $module", error.message)
    }
  }

  @Test
  fun getProviderAnswersOnceOnEachBranch() {
    val answers = mutableListOf<Any>()
    getProvider(GetProviderOptions("payment", { answers.add(it) }, { answers.add(it) }, { answers.add(it) }))
    val success = answers[0] as GetProviderSuccess
    assertEquals(listOf("standin"), success.provider)
    assertEquals(listOf("standin"), success.providers.map { it.id })
    assertEquals(2, answers.size)
    answers.clear()
    getProvider(GetProviderOptions("bogus", { answers.add(it) }, { answers.add(it) }, { answers.add(it) }))
    // An unknown service sends equal fail values to fail and to complete, both with code 110600.
    assertEquals(listOf(GetProviderFailImpl(110600), GetProviderFailImpl(110600)), answers)
    assertEquals("Parameter service invalid.", (answers[0] as GetProviderFailImpl).errMsg)
    assertEquals(listOf("standin"), getProviderSync(GetProviderSyncOptions("payment")).provider)
    // The synchronous form does not fail on an unknown service and returns an empty provider list
    // instead.
    assertEquals(0, getProviderSync(GetProviderSyncOptions("bogus")).providers.size)
  }

  @Test
  fun requestPaymentGoesToTheProviderOrFails() {
    val answers = mutableListOf<Any>()
    requestPayment(RequestPaymentOptions("standin", "order-1", { answers.add(it) }, { answers.add(it) }))
    assertEquals(listOf(RequestPaymentFailImpl(700607), RequestPaymentFailImpl(700607)), answers)
    answers.clear()
    requestPayment(RequestPaymentOptions("nothere", "order-2", { answers.add(it) }, { answers.add(it) }))
    assertEquals(listOf(RequestPaymentFailImpl(700605), RequestPaymentFailImpl(700605)), answers)
    assertEquals("Failed to get provider.", (answers[0] as RequestPaymentFailImpl).errMsg)
  }
}
