package uts.sdk.modules.yingkeCheckout

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.toString

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
public open class UniUTSMethodRegister {
    companion object {
        fun registerUTSMethod(){
            // The module is registered with the bridge, but it declares no method, so every id is
            // rejected.
            UTSBridge.registerUTSMethod("yingke-checkout") { methodId, args ->
                throw UTSError("methodId " + methodId.toString(10) + " not found in module yingke-checkout")
            }
        }
    }
}
