import android.app.Activity
import android.os.Looper
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** The host started as the example starts it, and its calls to the modules through the bridge. */
abstract class HostTest {
  lateinit var activity: Activity

  @Before
  fun startHost() {
    activity = HostExample.startHost()
  }

  /** Runs the main looper until done or the time is up. */
  fun loopUntil(millis: Long = 10_000, done: () -> Boolean = { false }) {
    val end = System.currentTimeMillis() + millis
    while (!done() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
  }

  /** Calls a module's method (request, callback) and returns the one answer of its callback. */
  fun answer(module: String, method: Int, request: String): String {
    var result: String? = null
    UTSBridge.call(module, method, arrayOf(request, UTSCallback { result = it.single() as String }))
    loopUntil { result != null }
    return result!!
  }
}
