/*
 * Looks up the providers registered for a service, either through success, fail and complete
 * callbacks or as a returned value. Both forms accept only the five services in
 * SupportedProviderServiceList, then pair the list from UTSAndroid.getProviders with the ids taken
 * from it. An unsupported service becomes error 110600 in the callback form and two empty lists in
 * the sync form.
 */
package uts.sdk.modules.DCloudUniGetProvider

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UniProvider
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.getProviders

val ProviderUniErrorSubject: String = "uni-Provider";

val ProviderUniErrors: Map<Number, String> = Map(_uA(_uA(110600, "Parameter service invalid.")));

val SupportedProviderServiceList: UTSArray<String> = _uA("oauth", "share", "payment", "push", "location");

/**
 * 获取服务供应商
 */
val getProvider: (options: GetProviderOptions) -> Unit = fun(options: GetProviderOptions) {
    // Fail and complete get the error only when fail is set; otherwise control falls through and
    // complete receives an empty object.
    if (SupportedProviderServiceList.includes(options.service) == false) {
        if (options.fail != null) {
            val impl = GetProviderFailImpl(110600)
            options.fail?.invoke(impl)
            options.complete?.invoke(impl)
            return
        }
    } else {
        val result = UTSAndroid.getProviders(options.service);
        if (options.success != null) {
            // provider lists each UniProvider's id in the same order as providers.
            val success = GetProviderSuccess(options.service, result.map(fun(item: UniProvider): String {
                return item.id;
            }), result)
            options.success?.invoke(success)
        }
    }
    options.complete?.invoke(_uO())
}

/**
 * 获取服务供应商
 */
val getProviderSync: (options: GetProviderSyncOptions) -> GetProviderSyncSuccess = fun(options: GetProviderSyncOptions): GetProviderSyncSuccess {
    if (SupportedProviderServiceList.includes(options.service) == false) {
        return GetProviderSyncSuccess(options.service, UTSArray(), UTSArray())
    }
    val result = UTSAndroid.getProviders(options.service);
    return GetProviderSyncSuccess(options.service, result.map(fun(item: UniProvider): String {
        return item.id;
    }), result);
}

open class GetProviderOptions(
    open var service: String,
    open var success: ((result: GetProviderSuccess) -> Unit)? = null,
    open var fail: ((result: GetProviderFailImpl) -> Unit)? = null,
    open var complete: ((result: Any) -> Unit)? = null,
)

data class GetProviderSuccess(var service: String, var provider: UTSArray<String>, var providers: UTSArray<UniProvider>)

data class GetProviderFailImpl(
    var errCode: Number,
    var errSubject: String = ProviderUniErrorSubject,
    var errMsg: String = ProviderUniErrors.get(errCode) ?: "",
)

open class GetProviderSyncOptions(open var service: String)

data class GetProviderSyncSuccess(var service: String, var provider: UTSArray<String>, var providers: UTSArray<UniProvider>)
