/*
 * Starts a payment by finding the provider registered under the payment service with the caller's
 * provider id and handing it the options unchanged. Only a missing provider is reported here, as
 * error 700605 with subject and message filled from the tables; everything after the handoff
 * belongs to the provider's requestPayment.
 */
package uts.sdk.modules.DCloudUniPayment

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UniProvider
import io.dcloud.uts._uA
import io.dcloud.uts.getProvider

val RequestPaymentUniErrorSubject: String = "uni-requestPayment";

val RequestPaymentUniErrors: Map<Number, String> = Map(_uA(_uA(700600, "The payment result is unknown (it may have been successfully paid). Please check the payment status of the order in the merchant order list."), _uA(701100, "Order payment failure."), _uA(701110, "Repeat the request."), _uA(700601, "The user canceled midway."), _uA(700602, "Network connection error."), _uA(700603, "Payment result unknown (may have been successfully paid), please check the payment status of the order in the merchant order list."), _uA(700607, "Payment not completed."), _uA(700608, "Parameter error."), _uA(700000, "Other payment errors."), _uA(700604, "Wechat is not installed."), _uA(700605, "Failed to get provider."), _uA(700800, "URL Scheme is not configured."), _uA(700801, "Universal Link is not configured.")));

/**
 * 调起支付。
 */
val requestPayment: (options: RequestPaymentOptions) -> Unit = fun(options: RequestPaymentOptions) {
    val provider = UTSAndroid.getProvider("payment", options.provider) as UniPaymentProvider?;
    // Fail and then complete receive the same error object, and the early return keeps a null
    // provider from being called.
    if (provider == null) {
        val impl = RequestPaymentFailImpl(700605);
        (options.fail)?.invoke(impl);
        (options.complete)?.invoke(impl);
        return
    }
    provider.requestPayment(options)
}

open class RequestPaymentOptions(
    open var provider: String,
    open var orderInfo: String,
    open var fail: ((result: RequestPaymentFailImpl) -> Unit)? = null,
    open var complete: ((result: Any) -> Unit)? = null,
)

data class RequestPaymentFailImpl(
    var errCode: Number,
    var errSubject: String = RequestPaymentUniErrorSubject,
    var errMsg: String = RequestPaymentUniErrors.get(errCode) ?: "",
)

interface UniPaymentProvider : UniProvider {
    fun requestPayment(options: RequestPaymentOptions)
}
