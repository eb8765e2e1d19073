/*
 * Exposes the store platform name and a JSON-string store call that fails at once when no activity
 * exists.
 */
package uts.sdk.modules.yingkeStore

import io.dcloud.uts.UTSAndroid

val storePlatform = { "google_play" }

val storeCall: (request: String, callback: (result: String) -> Unit) -> Unit = { request, callback ->
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) callback("{\"error\":\"STORE_UNAVAILABLE\"}")
  else StorePurchases.call(activity, request, callback)
}
