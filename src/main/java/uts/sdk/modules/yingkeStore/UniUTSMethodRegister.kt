/*
 * Registers the yingke-store module with the UTS bridge, mapping method id 0 to storePlatform and
 * id 1 to storeCall after checking each call's argument count.
 */
package uts.sdk.modules.yingkeStore

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * @uniModuleId yingke-store
 */
@Suppress(
    "INVISIBLE_MEMBER",
    "UNUSED_PARAMETER",
    "UNUSED_ANONYMOUS_PARAMETER"
)
open class UniUTSMethodRegister {
    companion object {
        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod("yingke-store") { methodId: Number, params: Array<Any> ->
                if (numberEquals(methodId, 0)) {
                    if (params.size != 0) {
                        throw UTSError("storePlatform parameters length error, got ${params.size} parameters")
                    }
                    return@registerUTSMethod storePlatform()
                } else if (numberEquals(methodId, 1)) {
                    if (params.size != 2) {
                        throw UTSError("storeCall parameters length error, got ${params.size} parameters")
                    }
                    // The request is passed on as the raw JSON string and is parsed later in
                    // StorePurchases.call.
                    val request = params.get(0) as String
                    // Reuse the callback wrapper cached on the UTSCallback, creating it on first use
                    var callback = (params.get(1) as UTSCallback).fnJS
                    if (callback == null) {
                        callback = { result: String ->
                            (params.get(1) as UTSCallback).invoke(result)
                        }
                        (params.get(1) as UTSCallback).fnJS = callback
                    }
                    storeCall(request, callback as (result: String) -> Unit)
                    // Returns at once; the store result arrives later through the callback, after
                    // as long as the 120-second timeout.
                    return@registerUTSMethod Unit
                }
                // Reached for any method id other than 0 or 1.
                throw UTSError("methodId ${methodId.toString(10)} not found in module yingke-store")
            }
        }
    }
}
