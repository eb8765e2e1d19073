// Stand-in for a payment provider that the host hands in (none is here): the user never pays, so every
// request answers 700607 "Payment not completed." through fail, then complete.
package uts.sdk.modules.standInPayment

import uts.sdk.modules.DCloudUniPayment.RequestPaymentFailImpl
import uts.sdk.modules.DCloudUniPayment.RequestPaymentOptions
import uts.sdk.modules.DCloudUniPayment.UniPaymentProvider

data class StandInPaymentProvider(override val id: String = "standin") : UniPaymentProvider {
  override fun requestPayment(options: RequestPaymentOptions) {
    val unpaid = RequestPaymentFailImpl(700607)
    options.fail?.invoke(unpaid)
    options.complete?.invoke(unpaid)
  }
}
