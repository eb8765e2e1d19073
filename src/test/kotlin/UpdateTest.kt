/*
 * Tests the update module against an HTTPS update server run as a separate process, with releases
 * built by a shell script before the class starts. Each test signs the app with the releases'
 * signer and denies install permission. It then sends JSON built by request to method 0, reads
 * state as JSON through method 2, and starts UpdateDownloadService by hand whenever the app asks
 * for it, since Robolectric leaves that to the test. The server and the default socket factory are
 * shared by all tests of the class.
 */
import android.content.Intent
import android.provider.Settings
import io.dcloud.uts.UTSBridge
import java.io.File
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.android.controller.ServiceController
import uts.sdk.modules.yingkeUpdate.UpdateDownloadService

/** The JVM's TLS reaches the update server; Robolectric's Conscrypt provider lacks EC curves that it asks for. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class UpdateTest : HostTest() {
  companion object {
    /**
     * The folder is wiped at class start, so releases and keys from an earlier run cannot mix in.
     */
    private val folder = File("target/update-test/releases")
    private lateinit var server: Process
    private lateinit var good: Map<String, String>

    /** Makes a release with the project's script and reads the fields it prints. */
    private fun release(dir: File, version: Int = 2, packageName: String = "com.example.app"): Map<String, String> {
      // The script prints key=value lines, and each is split at its first '='. The apk path is
      // then added from releaseId. All output is read before waitFor, so a full pipe cannot block
      // the script, and a nonzero exit fails the check.
      val script = ProcessBuilder("bash", "stubs/make-release.sh", dir.path, "$version", packageName).redirectError(ProcessBuilder.Redirect.INHERIT).start()
      return script.inputStream.bufferedReader().readLines().associate { it.substringBefore('=') to it.substringAfter('=') }
        .let { it + ("apk" to File(dir, it["releaseId"] + ".apk").path) }.also { check(script.waitFor() == 0) }
    }

    @BeforeClass @JvmStatic
    fun startServer() {
      folder.deleteRecursively()
      good = release(folder)
      // Error output is merged into standard output, so reading up to the ready line blocks until
      // the server listens. If the process ends without that line, first throws
      // NoSuchElementException.
      server = ProcessBuilder("java", "stubs/servers/UpdateServer.java", folder.path, "100").redirectErrorStream(true).start()
      server.inputStream.bufferedReader().lineSequence().first { it.startsWith("update server on") }
      // Only certificates from the server's key store are trusted. Setting the default factory
      // affects every later HttpsURLConnection in this JVM that uses the default.
      val trust = TrustManagerFactory.getInstance("PKIX")
      trust.init(KeyStore.getInstance(File(folder, "localhost.p12"), "changeit".toCharArray()))
      HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
    }

    @AfterClass @JvmStatic
    fun stopServer() = server.destroy()
  }

  /**
   * Controller of the last service runService started, kept so finish can ask whether it stopped
   * itself.
   */
  private var service: ServiceController<UpdateDownloadService>? = null

  /** The app is signed by the releases' signer, and installs are not yet allowed. */
  @Before
  fun setUpDevice() {
    // The signer file comes from the release script, so the app's signer matches the releases'
    // certificate digest.
    HostExample.sign(activity.application, File(folder, "signer.pem"))
    shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
  }

  private fun update(request: JSONObject) = JSONObject(answer("yingke-update", 0, request.toString()))

  private fun snapshot() = JSONObject(UTSBridge.call("yingke-update", 2, arrayOf()) as String)

  /**
   * Size and digest follow the given release. certificateSha256 always comes from the good
   * release, and packageName and versionCode are fixed. The URL embeds the release id, the expiry
   * in epoch seconds (one hour ahead by default) and the digest. The target path lies under the
   * app's files folder.
   */
  private fun request(operation: String, release: Map<String, String> = good, expires: Long = System.currentTimeMillis() / 1000 + 3600) = JSONObject()
    .put("operation", operation).put("releaseId", release["releaseId"]).put("packageName", "com.example.app").put("versionCode", 2)
    .put("sizeBytes", release["sizeBytes"]!!.toLong()).put("sha256", release["sha256"]).put("certificateSha256", good["certificateSha256"])
    .put("downloadUrl", "https://localhost/app-downloads/${release["releaseId"]}/$expires/${release["sha256"]}")
    .put("path", File(activity.filesDir, "yingke-updates/${release["releaseId"]}.apk").path)

  /** The system's part: it runs a service that the app starts. */
  private fun runService() {
    // Each call takes at most one queued start and replaces the controller. nextStartedService is
    // null when nothing new was started.
    shadowOf(activity.application).nextStartedService?.let { service = Robolectric.buildService(UpdateDownloadService::class.java, it).create().startCommand(0, 1) }
  }

  /** Runs the download service until it has stopped itself. */
  private fun finish() = loopUntil { runService(); service?.let { shadowOf(it.get()).isStoppedBySelf } == true }

  @Test
  fun infoPermissionAndItsSettings() {
    assertEquals("""{"platform":"android","packageName":"com.example.app","versionCode":1,"versionName":"1.0","sdk":35}""", update(request("info")).toString())
    assertEquals(false, update(request("permission")).getBoolean("allowed"))
    assertEquals(true, update(request("permission-settings")).getBoolean("opened"))
    val settings = shadowOf(activity).nextStartedActivity
    // Opening the settings starts an activity for the app's own package, which the test reads from
    // the activity's shadow.
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:com.example.app", settings.action to settings.dataString)
    shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
    assertEquals(true, update(request("permission")).getBoolean("allowed"))
  }

  @Test
  fun downloadEndsVerifiedThenVerifiesAndInstalls() {
    assertEquals(true, update(request("download")).getBoolean("started"))
    finish()
    val downloaded = snapshot()
    assertEquals("downloaded" to true, downloaded.getString("phase") to downloaded.getBoolean("verified"))
    // Method 1 answers 100 once the download has finished.
    assertEquals(100, UTSBridge.call("yingke-update", 1, arrayOf()))
    assertEquals(true, update(request("download")).getBoolean("started"))
    // A second download of the same verified release answers started without queuing another
    // service start.
    assertNull(shadowOf(activity.application).nextStartedService)
    assertEquals(downloaded.getString("path"), update(request("verify")).getString("path"))
    assertEquals("UPDATE_INSTALL_PERMISSION", update(request("install")).getString("error"))
    shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
    // Install fails with UPDATE_INSTALL_PERMISSION until packages may be installed, then opens the
    // installer.
    assertEquals(true, update(request("install")).getBoolean("installerOpened"))
    val installer = shadowOf(activity).nextStartedActivity
    assertEquals("content://com.example.app.updates.files/updates/${good["releaseId"]}.apk", installer.dataString)
    // The installer intent grants only read access, and the same content URI is passed again as
    // clip data.
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.flags)
    assertEquals(installer.data, installer.clipData?.getItemAt(0)?.uri)
  }

  @Test
  fun expiredLinkAndCancelEndInTheirErrors() {
    // An expiry of 1_000_000_000 seconds lies far in the past, so the run ends with
    // UPDATE_LINK_EXPIRED.
    update(request("download", expires = 1_000_000_000))
    finish()
    assertEquals("UPDATE_LINK_EXPIRED", snapshot().getString("error"))
    update(request("download"))
    // The test waits for progress above zero so that the cancel reaches a running download.
    loopUntil { runService(); snapshot().getInt("progress") > 0 }
    assertEquals(true, update(request("cancel")).getBoolean("cancelled"))
    finish()
    assertEquals("error" to "UPDATE_CANCELLED", snapshot().getString("phase") to snapshot().getString("error"))
  }

  @Test
  fun sameRequestIsNotRestartedAndAnotherIsBusy() {
    update(request("download"))
    loopUntil { runService(); snapshot().getInt("progress") > 0 }
    // A repeated request for the running release answers started without another service start. A
    // different release id is refused as UPDATE_BUSY.
    assertEquals(true, update(request("download")).getBoolean("started"))
    assertNull(shadowOf(activity.application).nextStartedService)
    val other = good + ("releaseId" to UUID.randomUUID().toString())
    assertEquals("UPDATE_BUSY", update(request("download", other)).getString("error"))
    finish()
    assertEquals("downloaded", snapshot().getString("phase"))
  }

  @Test
  fun requestsOutsideTheRulesAreInvalid() {
    val url = request("download").getString("downloadUrl")
    // Each pair changes one field of a valid request: the release id, a size of 99 or one byte
    // over 64 MiB, an uppercase digest, two other certificate digests, another package, version 1,
    // or URLs using http, an explicit port, user info, a query, a fragment, another path prefix or
    // another release id.
    val wrong = listOf("releaseId" to "release-1", "sizeBytes" to 99, "sizeBytes" to 67_108_865, "sha256" to "A".repeat(64),
      "certificateSha256" to "x", "certificateSha256" to "0".repeat(64), "packageName" to "com.other.app", "versionCode" to 1,
      "downloadUrl" to url.replace("https:", "http:"), "downloadUrl" to url.replace("localhost/", "localhost:8443/"),
      "downloadUrl" to url.replace("//", "//user@"), "downloadUrl" to "$url?a=1", "downloadUrl" to "$url#a",
      "downloadUrl" to url.replace("/app-downloads/", "/downloads/"), "downloadUrl" to url.replace(good["releaseId"]!!, UUID.randomUUID().toString()))
    // The assertion message names the field and value, so a failure shows which case was accepted.
    for ((field, value) in wrong) assertEquals("$field $value", "UPDATE_INVALID", update(request("download").put(field, value)).getString("error"))
    assertEquals("UPDATE_INVALID", JSONObject(answer("yingke-update", 0, "not json")).getString("error"))
  }

  @Test
  fun snapshotOfADownloadThatNoLongerRunsIsInterrupted() {
    update(request("permission"))
    // The test writes a downloading state at 40 straight into the module's preferences. With no
    // service running, the snapshot reports it as UPDATE_INTERRUPTED and keeps the progress.
    activity.getSharedPreferences("yingke-update-state", 0).edit().putString("state", request("download").put("phase", "downloading").put("progress", 40).toString()).commit()
    val interrupted = snapshot()
    assertEquals(listOf("error", "UPDATE_INTERRUPTED", 40), listOf(interrupted.get("phase"), interrupted.get("error"), interrupted.get("progress")))
  }

  @Test
  fun verifyFailsOnSizeDigestPackageVersionOrSigner() {
    // Each case copies a real apk to the request's path. The good apk fails on a size one too
    // large or a zero digest. The other three carry their own correct size and digest, so only
    // their package, version 3, or other signer can fail them against the fixed request fields.
    val cases = listOf(good to request("verify").put("sizeBytes", good["sizeBytes"]!!.toLong() + 1),
      good to request("verify").put("sha256", "0".repeat(64))) +
      listOf(release(folder, 2, "com.other.app"), release(folder, 3), release(File(folder.parentFile, "other-signer"))).map { it to request("verify", it) }
    for ((release, verify) in cases) {
      File(release["apk"]!!).copyTo(File(verify.getString("path")), overwrite = true)
      assertEquals(verify.toString(), "UPDATE_VERIFY_FAILED", update(verify).getString("error"))
    }
  }
}
