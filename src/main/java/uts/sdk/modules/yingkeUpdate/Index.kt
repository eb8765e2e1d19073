/*
 * Entry points that hand update requests, progress and snapshot queries to AppUpdates, answering
 * UPDATE_UNAVAILABLE when no activity exists.
 */
package uts.sdk.modules.yingkeUpdate

import io.dcloud.uts.UTSAndroid

val updateCall: (String, (String) -> Unit) -> Unit = { request, callback ->
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) {
    callback("{\"error\":\"UPDATE_UNAVAILABLE\"}")
  } else {
    AppUpdates.call(activity, request, callback)
  }
}

fun updateProgress(): Number = AppUpdates.progress()
fun updateSnapshot(): String = AppUpdates.snapshot()
