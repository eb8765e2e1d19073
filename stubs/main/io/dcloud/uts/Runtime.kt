// Stand-in for the uni-app X Android runtime (io.dcloud.uts, not served by any registry): only the members
// that the modules call, plus UTSBridge.call and the activity and provider settings, by which the host reaches them.
package io.dcloud.uts

import android.app.Activity

open class UTSError(message: String) : RuntimeException(message)

/** The host's wrapper of a script function; fnJS caches the Kotlin function built around it. */
class UTSCallback(private val function: (List<Any?>) -> Unit) {
  var fnJS: Any? = null
  fun invoke(vararg args: Any?) = function(args.toList())
}

object UTSBridge {
  private val modules = HashMap<String, (Number, Array<Any>) -> Any?>()

  fun registerUTSMethod(moduleId: String, method: (Number, Array<Any>) -> Any?) {
    modules[moduleId] = method
  }

  /** Routes a call from the app's script to a registered module. */
  fun call(moduleId: String, methodId: Number, args: Array<Any>): Any? =
    (modules[moduleId] ?: throw UTSError("module $moduleId not found"))(methodId, args)
}

fun numberEquals(first: Number, second: Number): Boolean = first.toDouble() == second.toDouble()

fun Number.toString(radix: Int): String =
  if (toDouble() % 1.0 == 0.0) java.lang.Long.toString(toLong(), radix) else toDouble().toString()

class UTSArray<T> : ArrayList<T>() {
  fun includes(item: T): Boolean = contains(item)
  fun <R> map(transform: (T) -> R): UTSArray<R> = UTSArray<R>().also { result -> forEach { result.add(transform(it)) } }
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray<T>().also { it.addAll(items) }

class UTSJSONObject : LinkedHashMap<String, Any?>()

fun _uO(): UTSJSONObject = UTSJSONObject()

/** Built from [key, value] pairs, as a script Map is. */
class Map<K, V>(entries: List<List<Any?>>) : LinkedHashMap<K, V>() {
  init {
    @Suppress("UNCHECKED_CAST")
    entries.forEach { put(it[0] as K, it[1] as V) }
  }
}

interface UniProvider {
  val id: String
}

object UTSAndroid {
  /** The activity the host runs the app in. */
  var activity: Activity? = null
  /** The providers the host offers, by service. */
  val providers = HashMap<String, UTSArray<UniProvider>>()

  fun getUniActivity(): Activity? = activity
}

fun UTSAndroid.getProviders(service: String): UTSArray<UniProvider> = providers[service] ?: UTSArray()

fun UTSAndroid.getProvider(service: String, provider: String): UniProvider? =
  getProviders(service).firstOrNull { it.id == provider }
