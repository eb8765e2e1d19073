/*
 * Registers the events module's two methods with the UTS bridge, so a bridge call by module id and
 * numeric method id reaches startGroupEvents or stopGroupEvents. The bridge passes an untyped
 * argument array. The lambda checks the array's length, casts each element to the declared type,
 * and wraps each UTSCallback in a Kotlin function that is cached on the callback itself. Bridge
 * calls to this module id only reach this code after registerUTSMethod has run.
 */
package uts.sdk.modules.hulahoopEvents

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

@Suppress("UNCHECKED_CAST", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
public open class UniUTSMethodRegister {
    companion object {
        fun registerUTSMethod(){
            // Method ids map to 0 startGroupEvents and 1 stopGroupEvents. Each checks its argument
            // count first and throws UTSError on a mismatch, as does an unknown id.
            UTSBridge.registerUTSMethod("hulahoop-events") { methodId, args ->
                when{
                    (numberEquals(methodId, 0)) -> {
                        // The five arguments are three strings (id, URL and token, in the order
                        // EventsTest passes them) and then the chunk and end callbacks. A wrongly
                        // typed element fails its cast with ClassCastException, not UTSError.
                        if (args.size != 5) {
                            throw UTSError("startGroupEvents parameters length error, got " + args.size + " parameters")
                        }
                        // Reuse the cached JS function of each callback, creating it on first use
                        var onChunk = (args[3] as UTSCallback).fnJS
                        // On a callback seen for the first time, fnJS is null, so a wrapper is
                        // stored that forwards each text chunk. Passing the same UTSCallback again
                        // reuses that wrapper.
                        if (onChunk == null) {
                            onChunk = { text: String -> (args[3] as UTSCallback).invoke(text) }
                            (args[3] as UTSCallback).fnJS = onChunk
                        }
                        var onEnd = (args[4] as UTSCallback).fnJS
                        if (onEnd == null) {
                            // The end value arrives as a Number, which EventsTest reads back as a
                            // Double such as 200.0.
                            onEnd = { status: Number -> (args[4] as UTSCallback).invoke(status) }
                            (args[4] as UTSCallback).fnJS = onEnd
                        }
                        startGroupEvents(args[0] as String, args[1] as String, args[2] as String, onChunk as (String) -> Unit, onEnd as (Number) -> Unit)
                    }
                    (numberEquals(methodId, 1)) -> {
                        if (args.size != 1) {
                            throw UTSError("stopGroupEvents parameters length error, got " + args.size + " parameters")
                        }
                        stopGroupEvents(args[0] as String)
                    }
                    else -> {
                        // toString(10) writes the id in base 10, so id 2 yields "methodId 2 not
                        // found in module hulahoop-events", exactly as ModulesTest expects.
                        throw UTSError("methodId " + methodId.toString(10) + " not found in module hulahoop-events")
                    }
                }
            }
        }
    }
}
