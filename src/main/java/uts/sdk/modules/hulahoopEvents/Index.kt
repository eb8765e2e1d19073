/*
 * Exposes GroupEvents start and stop by id, handing onEnd the Int status converted to a Double.
 */
package uts.sdk.modules.hulahoopEvents

val startGroupEvents = fun(
    id: String,
    url: String,
    accessToken: String,
    onChunk: (String) -> Unit,
    onEnd: (Number) -> Unit,
) = GroupEvents.start(id, url, accessToken, onChunk) { onEnd(it.toDouble()) }

val stopGroupEvents = fun(id: String) = GroupEvents.stop(id)
