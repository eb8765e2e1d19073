/*
 * Checks a JSON update request against the installed app, downloads the APK through
 * UpdateDownloadService, then verifies it and opens the system installer. call is the UI entry
 * point, and runDownload performs the transfer for the service. The two share the atomics and
 * volatile fields here, plus one JSON progress record in shared preferences that snapshot reads
 * and repairs. busy allows one download at a time. The generation counter lets a cancel, a timeout
 * or a newer start mark a running download as superseded.
 */
package uts.sdk.modules.yingkeUpdate

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.JvmStatic
import org.json.JSONObject

object AppUpdates {
  /**
   * Milliseconds on the SystemClock.elapsedRealtime scale, so 900,000 gives a download 15 minutes
   * from its start.
   */
  const val maxDuration = 900_000L
  /**
   * Taken by compareAndSet in the download branch of call. It is released in runDownload's finally
   * block, in startupFailed, or when the service fails to start.
   */
  private val busy = AtomicBoolean(false)
  // Bumped on every start or interrupt so a running download can tell it has been superseded.
  private val generation = AtomicInteger(0)
  /**
   * Set by every call. While it is still null, snapshot returns "{}" and interrupt only bumps the
   * generation.
   */
  @Volatile private var context: Context? = null
  /**
   * Filled in by UpdateTransfer through a callback, so that interrupt, running on another thread,
   * can disconnect the live transfer.
   */
  @Volatile private var connection: HttpURLConnection? = null
  @Volatile private var deadline = 0L
  /**
   * Accepts only lowercase hex in the 8-4-4-4-12 layout; uppercase ids fail validation.
   */
  private val uuid = Regex("^[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}$")
  /**
   * Matches the 64 lowercase hex characters that hex() produces for a SHA-256 digest.
   */
  private val hash = Regex("^[a-f0-9]{64}$")
  /**
   * The fields copied into every saved record, and compared by same to tell whether a request
   * repeats the saved one.
   */
  private val metadataFields = listOf("releaseId", "packageName", "versionCode", "sizeBytes", "sha256", "certificateSha256")

  private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("yingke-update-state", Context.MODE_PRIVATE)

  private fun directory(context: Context): File {
    val result = File(context.filesDir, "yingke-updates")
    // mkdirs returns false when the directory already exists, so isDirectory covers that case. Any
    // other failure throws IllegalStateException.
    check(result.mkdirs() || result.isDirectory)
    return result
  }

  /**
   * The mask turns a signed byte such as -1 into 255, giving "ff" rather than a negative number.
   */
  private fun hex(bytes: ByteArray): String = bytes.joinToString("") {
    "%02x".format(it.toInt() and 255)
  }

  private fun code(info: PackageInfo): Long = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()

  private fun flags(): Int = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else {
    @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
  }

  private fun certificate(info: PackageInfo): String {
    val certificates = if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners else {
      @Suppress("DEPRECATION") info.signatures
    }
    // Exactly one signer is required; packages with no signer or several signers throw
    // IllegalArgumentException.
    require(certificates != null && certificates.size == 1)
    return hex(MessageDigest.getInstance("SHA-256").digest(certificates[0].toByteArray()))
  }

  private fun metadata(request: JSONObject) = JSONObject().also { result ->
    for (field in metadataFields) {
      // get throws JSONException when a field is missing, so a record can only be built from a
      // complete request.
      result.put(field, request.get(field))
    }
  }

  private fun same(first: JSONObject, second: JSONObject): Boolean {
    for (field in metadataFields) {
      // Compares string forms, so versionCode 42 and "42" are equal, and a field missing on both
      // sides counts as equal ("").
      if (first.optString(field) != second.optString(field)) {
        return false
      }
    }
    return true
  }

  private fun saved(context: Context): JSONObject = try {
    JSONObject(prefs(context).getString("state", "{}") ?: "{}")
  } catch (_: Exception) {
    JSONObject()
  }

  private fun save(context: Context, result: JSONObject) {
    // commit writes synchronously, so a later saved() sees this record at once.
    prefs(context).edit().putString("state", result.toString()).commit()
  }

  /**
   * Replaces the whole record. Fields not rebuilt here, such as an old path, are dropped.
   */
  private fun state(context: Context, phase: String, progress: Int, request: JSONObject, error: String? = null) {
    val result = metadata(request).put("phase", phase).put("progress", progress)
    if (error != null) {
      result.put("error", error)
    }
    if (phase == "downloaded") {
      result.put("path", File(directory(context), request.getString("releaseId") + ".apk").absolutePath)
        .put("verified", true)
    }
    save(context, result)
  }

  private fun validate(context: Context, request: JSONObject) {
    require(uuid.matches(request.getString("releaseId")))
    // 67,108,864 bytes is 64 MiB, so sizes from 100 bytes up to 64 MiB are accepted.
    require(request.getLong("sizeBytes") in 100L..67_108_864L)
    require(hash.matches(request.getString("sha256")))
    require(hash.matches(request.getString("certificateSha256")))
    val current = context.packageManager.getPackageInfo(context.packageName, flags())
    // The new version must be strictly higher: with 41 installed, only 42 or more passes.
    require(
      request.getString("packageName") == context.packageName &&
      request.getLong("versionCode") > code(current)
    )
    require(request.getString("certificateSha256") == certificate(current))
  }

  private fun verifyFile(context: Context, file: File, request: JSONObject) {
    // Request checks are re-run against the package installed now, not the one seen at download
    // time.
    validate(context, request)
    // A wrong size fails here before the whole file is hashed.
    require(file.length() == request.getLong("sizeBytes"))
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(65_536)
      while (true) {
        val length = input.read(buffer)
        if (length < 0) {
          break
        }
        digest.update(buffer, 0, length)
      }
    }
    require(hex(digest.digest()) == request.getString("sha256"))
    // An unparsable archive yields null and fails as IllegalStateException("INVALID_APK").
    val archive = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags()) ?: error("INVALID_APK")
    // Unlike validate, the archive's version must equal the requested versionCode exactly.
    require(
      archive.packageName == context.packageName &&
      code(archive) == request.getLong("versionCode")
    )
    require(certificate(archive) == request.getString("certificateSha256"))
  }

  private fun verifiedPath(context: Context, request: JSONObject): File {
    validate(context, request)
    val file = File(directory(context), request.getString("releaseId") + ".apk")
    // The caller's path must equal the expected file, and its canonical parent must be the update
    // directory. This rejects a link that resolves elsewhere.
    require(
      request.getString("path") == file.absolutePath &&
      file.canonicalFile.parentFile == directory(context).canonicalFile
    )
    verifyFile(context, file, request)
    return file
  }

  private fun canInstall(context: Context): Boolean =
    Build.VERSION.SDK_INT < 26 || context.packageManager.canRequestPackageInstalls()

  @JvmStatic
  fun snapshot(): String {
    val current = context ?: return "{}"
    var result = saved(current)
    // busy lives only in memory, so an in-progress record with busy false (for example after a
    // process restart) is marked UPDATE_INTERRUPTED. A busy download past its deadline is
    // interrupted as a timeout.
    if (result.optString("phase") in listOf("downloading", "verifying")) {
      if (!busy.get()) {
        state(current, "error", result.optInt("progress"), result, "UPDATE_INTERRUPTED")
        result = saved(current)
      } else if (SystemClock.elapsedRealtime() > deadline) {
        interrupt("UPDATE_DOWNLOAD_TIMEOUT")
        result = saved(current)
      }
    }
    return result.toString()
  }

  @JvmStatic
  fun progress(): Int = try {
    // Any parse failure reports 0.
    JSONObject(snapshot()).optInt("progress")
  } catch (_: Exception) {
    0
  }

  fun interrupt(error: String) {
    // The increment comes first, so the download's generation check fails before its connection is
    // cut. busy is left set; runDownload's finally block clears it.
    generation.incrementAndGet()
    connection?.disconnect()
    val current = context ?: return
    val result = saved(current)
    // Only in-progress records become errors; a downloaded or already failed record is left as it
    // is.
    if (result.has("releaseId") && result.optString("phase") in listOf("downloading", "verifying")) {
      state(current, "error", result.optInt("progress"), result, error)
    }
  }

  fun startupFailed() {
    // The service never reached runDownload, so busy must be released here.
    interrupt("UPDATE_BACKGROUND_UNAVAILABLE")
    busy.set(false)
  }

  @JvmStatic
  fun call(activity: Activity, raw: String, callback: (String) -> Unit) {
    // Results are always delivered on the UI thread.
    fun send(result: JSONObject) {
      activity.runOnUiThread { callback(result.toString()) }
    }

    val current = activity.applicationContext
    // The application context is kept for snapshot and interrupt, which receive no context
    // themselves.
    context = current
    val request = try {
      JSONObject(raw)
    } catch (_: Exception) {
      send(JSONObject().put("error", "UPDATE_INVALID"))
      return
    }
    when (request.optString("operation")) {
      "info" -> try {
        val info = current.packageManager.getPackageInfo(current.packageName, flags())
        send(JSONObject()
          .put("platform", "android")
          .put("packageName", current.packageName)
          .put("versionCode", code(info))
          .put("versionName", info.versionName)
          .put("sdk", Build.VERSION.SDK_INT))
      } catch (_: Exception) {
        send(JSONObject().put("error", "UPDATE_UNAVAILABLE"))
      }
      "download" -> try {
        validate(current, request)
        val previous = saved(current)
        val sameRequest = same(previous, request)
        // A repeat of the saved request is answered as started without a new download when it is
        // still running, or when it finished and its APK exists. && binds tighter than ||.
        if (
          sameRequest &&
          (busy.get() && previous.optString("phase") in listOf("downloading", "verifying") ||
            previous.optString("phase") == "downloaded" && File(directory(current), request.getString("releaseId") + ".apk").isFile)
        ) {
          send(JSONObject().put("started", true))
          return
        }
        val source = URL(request.getString("downloadUrl"))
        require(
          source.protocol == "https" &&
          source.userInfo == null &&
          source.ref == null &&
          source.port in listOf(-1, 443) &&
          Regex("^/app-downloads/${request.getString("releaseId")}/[0-9]{10}/[a-f0-9]{64}$").matches(source.path) &&
          source.query == null
        )
        if (!busy.compareAndSet(false, true)) {
          send(JSONObject().put("error", "UPDATE_BUSY"))
          return
        }
        // runDownload captures this new value, so any earlier download sees a mismatch and stops.
        generation.incrementAndGet()
        deadline = SystemClock.elapsedRealtime() + maxDuration
        try {
          if (!sameRequest) {
            // A different request wipes every file in the update directory, including older APKs.
            // A repeat keeps existing files.
            directory(current).listFiles()?.forEach { it.delete() }
          }
          // Recorded before the service starts, so snapshot already reports downloading.
          state(current, "downloading", 0, request)
          // The result of the notification permission request is not awaited, and failures are
          // ignored; the download starts either way.
          if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            try {
              @Suppress("DEPRECATION")
              activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 30_110)
            } catch (_: Exception) {
            }
          }
          val intent = Intent(current, UpdateDownloadService::class.java).putExtra("request", request.toString())
          if (Build.VERSION.SDK_INT >= 26) {
            current.startForegroundService(intent)
          } else {
            current.startService(intent)
          }
          send(JSONObject().put("started", true))
        } catch (_: Exception) {
          // busy is released and an error recorded so that a later download attempt can start.
          busy.set(false)
          state(current, "error", 0, request, "UPDATE_BACKGROUND_UNAVAILABLE")
          send(JSONObject().put("error", "UPDATE_BACKGROUND_UNAVAILABLE"))
        }
      } catch (_: Exception) {
        // Validation and URL failures land here before busy is taken.
        send(JSONObject().put("error", "UPDATE_INVALID"))
      }
      "cancel" -> {
        // Replies cancelled even when nothing was running.
        interrupt("UPDATE_CANCELLED")
        current.stopService(Intent(current, UpdateDownloadService::class.java))
        send(JSONObject().put("cancelled", true))
      }
      "permission" -> send(JSONObject().put("allowed", canInstall(current)))
      "permission-settings" -> {
        try {
          // Settings open only when permission is missing, but the reply is opened:true either
          // way.
          if (Build.VERSION.SDK_INT >= 26 && !canInstall(current)) {
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${current.packageName}")))
          }
          send(JSONObject().put("opened", true))
        } catch (_: Exception) {
          send(JSONObject().put("error", "UPDATE_INSTALL_SETTINGS"))
        }
      }
      "verify", "install" -> Thread {
        val verifiedFile = try {
          verifiedPath(current, request)
        } catch (_: Exception) {
          send(JSONObject().put("error", "UPDATE_VERIFY_FAILED"))
          return@Thread
        }
        if (request.optString("operation") == "verify") {
          send(JSONObject().put("verified", true).put("path", verifiedFile.absolutePath))
          return@Thread
        }
        // The permission check and the installer launch run on the UI thread.
        activity.runOnUiThread {
          if (!canInstall(current)) {
            send(JSONObject().put("error", "UPDATE_INSTALL_PERMISSION"))
            return@runOnUiThread
          }
          try {
            // getUriForFile throws when no provider with this authority covers the file, which is
            // reported as UPDATE_INSTALL_FAILED.
            val uri = FileProvider.getUriForFile(current, "${current.packageName}.updates.files", verifiedFile)
            val intent = Intent(Intent.ACTION_VIEW)
              .setDataAndType(uri, "application/vnd.android.package-archive")
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Setting clipData carries the read grant with the intent to the installer.
            intent.clipData = ClipData.newRawUri("APK update", uri)
            activity.startActivity(intent)
            send(JSONObject().put("installerOpened", true))
          } catch (_: Exception) {
            send(JSONObject().put("error", "UPDATE_INSTALL_FAILED"))
          }
        }
      }.start()
      else -> send(JSONObject().put("error", "UPDATE_INVALID"))
    }
  }

  fun runDownload(service: UpdateDownloadService, raw: String) {
    val current = service.applicationContext
    // Compared after each stage; a different value means cancel, timeout or a newer start happened
    // meanwhile.
    val operation = generation.get()
    var request: JSONObject? = null
    var errorCode = "UPDATE_DOWNLOAD_FAILED"
    try {
      request = JSONObject(raw)
      validate(current, request)
      val releaseId = request.getString("releaseId")
      val partial = File(directory(current), "$releaseId.part")
      val destination = File(directory(current), "$releaseId.apk")
      // Receives the shared deadline, a clock, a predicate that stays true while this download is
      // current, a sink for the live connection, and a progress callback.
      UpdateTransfer.download(
        URL(request.getString("downloadUrl")),
        partial,
        request.getLong("sizeBytes"),
        deadline,
        { SystemClock.elapsedRealtime() },
        { generation.get() == operation },
        { connection = it },
        {
          state(current, "downloading", it, request!!)
          service.showProgress(it)
        },
      )
      // A superseded download stops here before any verification.
      require(generation.get() == operation)
      // From here on, unexpected failures are reported as verification failures.
      errorCode = "UPDATE_VERIFY_FAILED"
      state(current, "verifying", 100, request)
      try {
        verifyFile(current, partial, request)
      } catch (error: Exception) {
        // A partial file that fails verification is removed, so a later attempt does not reuse it.
        partial.delete()
        throw error
      }
      require(generation.get() == operation)
      // An older APK for the same release is replaced; rename fails if it cannot be deleted.
      require(!destination.exists() || destination.delete())
      require(partial.renameTo(destination))
      state(current, "downloaded", 100, request)
    } catch (error: Exception) {
      if (request != null && request.has("releaseId")) {
        errorCode = when {
          // A superseded run keeps the error that interrupt already stored, falling back to
          // UPDATE_CANCELLED.
          generation.get() != operation -> saved(current).optString("error", "UPDATE_CANCELLED")
          error is UpdateTransfer.LinkExpired -> "UPDATE_LINK_EXPIRED"
          error is SocketTimeoutException -> "UPDATE_DOWNLOAD_TIMEOUT"
          else -> errorCode
        }
        // Keeps the last saved progress so the error record shows how far the download got.
        state(current, "error", saved(current).optInt("progress"), request, errorCode)
      }
    } finally {
      // Runs on success and failure alike, so the connection, busy and the service are always
      // released.
      connection?.disconnect()
      connection = null
      busy.set(false)
      service.finishDownload()
    }
  }
}
