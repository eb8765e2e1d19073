// The host's part, under Robolectric: it makes an Activity the uni activity, registers the payment provider
// stand-in, calls every module's auto-register entry as the uni-app X runtime does at start-up, then runs the
// calls in the file named by -Dcalls, printing every return and callback value. It also does the system's
// part that Robolectric leaves undone: it runs the services that the app starts and stops, shows the
// notifications and activities started, and gives the app the signer named by -Dcertificate.
// Lines: `<module id> <method id> <JSON array>` ("callback" stands for a UTSCallback),
// `getProvider <service>`, `getProviderSync <service>`, `requestPayment <provider> <orderInfo>`,
// `wait <ms>`, `limit <ms>` (how long a line waits for its last callback), `allowInstalls <true|false>`,
// `poll <ms> <module id> <method id> <JSON array>` (calls it again and again for that long, printing each new
// return value). `@files@` stands for the app's files folder.
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import io.dcloud.uts.generated.module.UtsSdkModulesHulahoopEventsAutoRegister
import io.dcloud.uts.generated.module.UtsSdkModulesYingkeCheckoutAutoRegister
import io.dcloud.uts.generated.module.UtsSdkModulesYingkeSecureStoreAutoRegister
import io.dcloud.uts.generated.module.UtsSdkModulesYingkeStoreAutoRegister
import io.dcloud.uts.generated.module.UtsSdkModulesYingkeUpdateAutoRegister
import java.io.File
import java.security.cert.CertificateFactory
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import uts.sdk.modules.DCloudUniGetProvider.GetProviderOptions
import uts.sdk.modules.DCloudUniGetProvider.GetProviderSyncOptions
import uts.sdk.modules.DCloudUniGetProvider.getProvider
import uts.sdk.modules.DCloudUniGetProvider.getProviderSync
import uts.sdk.modules.DCloudUniPayment.RequestPaymentOptions
import uts.sdk.modules.DCloudUniPayment.requestPayment
import uts.sdk.modules.standInPayment.StandInPaymentProvider
import uts.sdk.modules.yingkeUpdate.UpdateDownloadService

@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's TLS reaches the update server
@RunWith(RobolectricTestRunner::class)
class HostExample {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var activity: Activity
  private var service: ServiceController<UpdateDownloadService>? = null
  private var shown = listOf<String>()

  @Test
  fun run() {
    activity = startHost()
    System.getProperty("certificate")?.let { sign(app, File(it)) }
    var limit = 20_000L
    for ((number, text) in File(System.getProperty("calls")).readLines().withIndex().filter { it.value.isNotBlank() }) {
      println("> $text")
      val line = text.trim().replace("@files@", app.filesDir.absolutePath)
      val words = line.split(Regex("\\s+"), limit = 3)
      var last: Answer? = null
      /** The arguments of a module call, each "callback" a callback that prints what it gets. */
      fun args(json: JSONArray) = Array<Any>(json.length()) {
        val value = json.get(it)
        if (value == "callback") Answer("line ${number + 1} callback $it").also { answer -> last = answer }.callback else value
      }
      try {
        when (words[0]) {
          "wait" -> { run(words[1].toLong()) { false }; continue }
          "limit" -> { limit = words[1].toLong(); continue }
          "allowInstalls" -> { shadowOf(app.packageManager).setCanRequestPackageInstalls(words[1].toBoolean()); continue }
          "getProviderSync" -> println("return: " + getProviderSync(GetProviderSyncOptions(words[1])))
          "getProvider" -> {
            val answers = List(3) { Answer(listOf("success", "fail", "complete")[it]) }
            getProvider(GetProviderOptions(words[1], answers[0]::invoke, answers[1]::invoke, answers[2]::invoke))
            last = answers[2]
          }
          "requestPayment" -> {
            val answers = List(2) { Answer(listOf("fail", "complete")[it]) }
            requestPayment(RequestPaymentOptions(words[1], words[2], answers[0]::invoke, answers[1]::invoke))
            last = answers[1]
          }
          "poll" -> {
            val call = line.split(Regex("\\s+"), limit = 5)
            var previous: Any? = null
            run(call[1].toLong()) {
              UTSBridge.call(call[2], call[3].toDouble(), args(JSONArray(call[4]))).let { if (it != previous) println("return: " + show(it)); previous = it }
              false
            }
          }
          else -> println("return: " + show(UTSBridge.call(words[0], words[1].toDouble(), args(JSONArray(words[2])))))
        }
      } catch (error: Exception) {
        println("error: $error")
      }
      run(limit) { (last?.calls ?: 1) > 0 }
    }
  }

  /** One callback of a call: it prints each value it gets. */
  private class Answer(val name: String) {
    var calls = 0
    val callback = UTSCallback { invoke(*it.toTypedArray()) }
    fun invoke(vararg values: Any?) {
      calls++
      println("$name: " + values.joinToString(", ") { show(it) })
    }
  }

  /** Runs the main looper and the system's part until done or the time is up. */
  private fun run(millis: Long, done: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (!done() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      system()
      Thread.sleep(5)
    }
    shadowOf(Looper.getMainLooper()).idle()
    system()
  }

  private fun system() {
    val shadowApp = shadowOf(app)
    shadowApp.nextStartedService?.let { intent ->
      println("service started: ${intent.component?.className}")
      val running = service?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
      if (running == null) service?.destroy()
      service = (running ?: Robolectric.buildService(UpdateDownloadService::class.java, intent).create()).startCommand(0, 1)
    }
    shadowApp.nextStoppedService?.let { service?.destroy(); service = null }
    shadowOf(activity).nextStartedActivity?.let {
      println("activity started: ${it.action} ${it.data} ${it.type} flags ${it.flags} clip ${it.clipData?.getItemAt(0)?.uri}")
    }
    val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val texts = shadowOf(manager).allNotifications.map { "${it.extras.get(Notification.EXTRA_TITLE)}: ${it.extras.get(Notification.EXTRA_TEXT)}" }
    if (texts != shown) texts.forEach { println("notification: $it") }
    shown = texts
  }

  companion object {
    /** The host's start-up: an Activity becomes the uni activity, the payment provider is registered, and each module's entry is called. */
    fun startHost(): Activity {
      UTSAndroid.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
      UTSAndroid.providers["payment"] = _uA(StandInPaymentProvider())
      listOf(
        UtsSdkModulesHulahoopEventsAutoRegister, UtsSdkModulesYingkeCheckoutAutoRegister,
        UtsSdkModulesYingkeSecureStoreAutoRegister, UtsSdkModulesYingkeStoreAutoRegister,
        UtsSdkModulesYingkeUpdateAutoRegister,
      ).forEach { it.registerMethods(); it.registerComponents() }
      return UTSAndroid.activity!!
    }

    /** The system knows an installed app's signer: here it is the certificate in the file. */
    fun sign(app: Application, file: File) {
      val certificate = CertificateFactory.getInstance("X.509").generateCertificate(file.inputStream())
      val info = ReflectionHelpers.callConstructor(SigningInfo::class.java)
      shadowOf(info).setSignatures(arrayOf(Signature(certificate.encoded)))
      shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = info
    }

    /** Whole numbers print as the script shows them. */
    fun show(value: Any?): String = if (value is Double && value % 1.0 == 0.0) value.toLong().toString() else "$value".replace("\n", "\\n")
  }
}
