/*
 * Thin wrappers around notification and foreground-service calls that exist only on newer API
 * levels. Each method just forwards its arguments and checks no Build.VERSION, so callers must
 * check the level first.
 */
package uts.sdk.modules.yingkeUpdate

import android.app.NotificationChannel

object AppUpdatesApiLevelCalls {
    fun noOp() {}
    fun noOp2() {}

    /**
     * The channel-id constructor exists only from API 26.
     */
    fun createBuilder(context: android.content.Context, channelId: String): android.app.Notification.Builder {
        return android.app.Notification.Builder(context, channelId)
    }

    /**
     * Notification channels require API 26 or later.
     */
    fun createChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    /**
     * The one-argument stopForeground taking flags needs API 24, and the annotation makes lint
     * require that check at every caller.
     */
    @androidx.annotation.RequiresApi(api = android.os.Build.VERSION_CODES.N)
    fun stopForeground(service: UpdateDownloadService, flags: Int) {
        service.stopForeground(flags)
    }

    /**
     * The startForeground overload with a foreground service type needs API 29.
     */
    @androidx.annotation.RequiresApi(api = android.os.Build.VERSION_CODES.Q)
    fun startForeground(service: UpdateDownloadService, id: Int, notification: android.app.Notification, foregroundServiceType: Int) {
        service.startForeground(id, notification, foregroundServiceType)
    }
}
