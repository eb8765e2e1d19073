/*
 * Registers one dispatcher with UTSBridge under "yingke-update" that maps numeric method ids to
 * updateCall (0), updateProgress (1) and updateSnapshot (2). Each branch checks the argument count
 * first and throws UTSError on a mismatch. An id outside these three also throws UTSError. Script
 * calls reach these functions only after registerUTSMethod has run.
 */
package uts.sdk.modules.yingkeUpdate

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

@Suppress("UNCHECKED_CAST", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
public open class UniUTSMethodRegister {
    companion object {
        fun registerUTSMethod(){
            UTSBridge.registerUTSMethod("yingke-update") { methodId, args ->
                when{
                    (numberEquals(methodId, 0)) -> {
                        if (args.size != 2) {
                            throw UTSError("updateCall parameters length error, got " + args.size + " parameters")
                        }
                        // A first argument that is not a String fails this cast with
                        // ClassCastException, not UTSError.
                        val request = args[0] as String
                        // Reuse the cached JS function of the callback, creating it on first use
                        var fnJS = (args[1] as UTSCallback).fnJS
                        if (fnJS == null) {
                            fnJS = { result: String -> (args[1] as UTSCallback).invoke(result) }
                            (args[1] as UTSCallback).fnJS = fnJS
                        }
                        // The result reaches the script only through the callback, possibly later;
                        // this branch returns no value of its own.
                        updateCall(request, fnJS as (String) -> Unit)
                    }
                    (numberEquals(methodId, 1)) -> {
                        if (args.size != 0) {
                            throw UTSError("updateProgress parameters length error, got " + args.size + " parameters")
                        }
                        return@registerUTSMethod updateProgress()
                    }
                    (numberEquals(methodId, 2)) -> {
                        if (args.size != 0) {
                            throw UTSError("updateSnapshot parameters length error, got " + args.size + " parameters")
                        }
                        return@registerUTSMethod updateSnapshot()
                    }
                    else -> {
                        // toString(10) writes the unknown id in base ten for the message.
                        throw UTSError("methodId " + methodId.toString(10) + " not found in module yingke-update")
                    }
                }
            }
        }
    }
}
