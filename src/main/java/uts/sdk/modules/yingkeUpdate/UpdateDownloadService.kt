package uts.sdk.modules.yingkeUpdate

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

/**
 * Foreground service that keeps the process running while AppUpdates downloads an update. A start
 * creates a low-importance progress notification and takes a partial wake lock. It then runs
 * AppUpdates.runDownload on a new thread with the request JSON from the intent and a reference to
 * the service. showProgress and finishDownload are public for code that holds that reference;
 * finishDownload releases the lock, removes the notification and stops the service. The started
 * and finished flags allow one run at a time, and destruction before finishDownload reports an
 * interruption to AppUpdates.
 */
class UpdateDownloadService : Service() {
  private val channel = "hulahoop-app-updates"
  /**
   * The same id is used by startForeground and notify, so progress updates replace the foreground
   * notification instead of adding another.
   */
  private val notificationId = 30110
  private var wakeLock: PowerManager.WakeLock? = null
  private var started = false
  private var finished = false
  private var activeStartId = 0

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A start while a download is still running is ignored. After finishDownload, a new start
    // begins a fresh run. START_NOT_STICKY means the system will not restart the service without a
    // request.
    // stopSelf(activeStartId) stops the service only when no later start has arrived since, so an
    // ignored start is recorded too.
    activeStartId = startId
    if (started && !finished) return Service.START_NOT_STICKY
    started = true
    finished = false
    try {
      // Notification channels exist only from API 26; older builders below take no channel id.
      if (Build.VERSION.SDK_INT >= 26) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
          NotificationChannel(channel, "应用更新", NotificationManager.IMPORTANCE_LOW),
        )
      }
      // The startForeground overload that takes a service type exists only from API 29.
      if (Build.VERSION.SDK_INT >= 29) {
        startForeground(notificationId, notification(0), android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
      } else {
        startForeground(notificationId, notification(0))
      }
      val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:apk-update").apply {
        setReferenceCounted(false)
        // The download's time limit plus 30 seconds. The lock is not reference counted, so one
        // release frees it.
        acquire(AppUpdates.maxDuration + 30_000L)
      }
    } catch (error: Exception) {
      // A failure while setting up the notification or the wake lock ends the run at once.
      AppUpdates.startupFailed()
      finishDownload()
      return Service.START_NOT_STICKY
    }
    val requestJson = intent?.getStringExtra("request")
    // Without a request there is nothing to download, so the run is closed the same way as a setup
    // failure.
    if (requestJson == null) {
      AppUpdates.startupFailed()
      finishDownload()
      return Service.START_NOT_STICKY
    }
    // The download runs off the main thread, so onStartCommand returns without waiting for it.
    Thread { AppUpdates.runDownload(this, requestJson) }.start()
    return Service.START_NOT_STICKY
  }

  private fun notification(progress: Int): Notification {
    val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, channel)
    else @Suppress("DEPRECATION") Notification.Builder(this)
    builder.setSmallIcon(android.R.drawable.stat_sys_download)
      .setContentTitle("呼拉圈应用更新")
      .setContentText(if (progress >= 100) "正在校验安装包" else "正在下载更新 $progress%")
      .setProgress(100, progress, false)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
    // Tapping the notification opens the app's launch activity, if the package has one.
    packageManager.getLaunchIntentForPackage(packageName)?.let {
      builder.setContentIntent(PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
    }
    return builder.build()
  }

  fun showProgress(progress: Int) {
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.notify(notificationId, notification(progress))
  }

  fun finishDownload() {
    // Set before stopSelf so that a following onDestroy does not report an interruption.
    finished = true
    wakeLock?.let { if (it.isHeld) it.release() }
    wakeLock = null
    if (Build.VERSION.SDK_INT >= 24) stopForeground(Service.STOP_FOREGROUND_REMOVE)
    else @Suppress("DEPRECATION") stopForeground(true)
    stopSelf(activeStartId)
  }

  override fun onDestroy() {
    // Still unfinished here means the service is ending while a run is open, so the update is
    // reported as interrupted.
    if (!finished) AppUpdates.interrupt("UPDATE_INTERRUPTED")
    wakeLock?.let { if (it.isHeld) it.release() }
    wakeLock = null
    super.onDestroy()
  }
}
