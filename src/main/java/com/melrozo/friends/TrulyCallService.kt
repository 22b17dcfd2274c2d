/*
 * Foreground service that keeps the ongoing call notification up while a call runs. Dart drives it
 * over melrozo/call_service through MainActivity: update starts it and (re)posts the notification,
 * picture sets the caller's picture on it and stop ends it. Tapping the notification opens
 * MainActivity with CALL_OPEN; its hang-up action reaches Dart through [dart].
 */
package com.melrozo.friends

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import io.flutter.plugin.common.MethodChannel

class TrulyCallService : Service() {

    override fun onCreate() {
        super.onCreate()
        running = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_HANG_UP) dart?.invokeMethod("hangUp", null)
        else post()
        return START_NOT_STICKY
    }

    /** Posts the notification from the latest title, text and picture. */
    private fun post() {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null && nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "Ongoing call", NotificationManager.IMPORTANCE_LOW))
        }
        val open = Intent(this, MainActivity::class.java).setAction(ACTION_OPEN)
        val hangUp = Intent(this, TrulyCallService::class.java).setAction(ACTION_HANG_UP)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL) else Notification.Builder(this)
        builder.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setLargeIcon(largeIcon)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_CALL)
            .setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
            .addAction(Notification.Action.Builder(null, "Hang up", PendingIntent.getService(this, 1, hangUp, flags)).build())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        else
            startForeground(NOTIFICATION_ID, builder.build())
    }

    override fun onDestroy() {
        running = null
        largeIcon = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "truly_call_service"
        private const val NOTIFICATION_ID = 7612
        private const val ACTION_OPEN = "com.melrozo.friends.CALL_OPEN"
        private const val ACTION_HANG_UP = "com.melrozo.friends.HANG_UP"

        /** The call service channel, so the service can reach Dart; set by MainActivity. */
        @Volatile var dart: MethodChannel? = null

        @Volatile private var running: TrulyCallService? = null
        @Volatile private var title = ""
        @Volatile private var text = ""
        @Volatile private var largeIcon: Bitmap? = null

        /** Starts the service when it isn't running, and (re)posts the notification from [args]. */
        fun update(context: Context, args: Map<String, Any?>) {
            title = args["title"] as? String ?: ""
            text = args["text"] as? String ?: ""
            val service = running
            if (service != null) {
                service.post()
                return
            }
            val intent = Intent(context, TrulyCallService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
            else context.startService(intent)
        }

        /** The caller's picture as the notification's large icon; null or undecodable bytes clear it. */
        fun picture(bytes: ByteArray?) {
            largeIcon = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            running?.post()
        }

        /** Ends the service, which removes its notification; nothing when it isn't running. */
        fun stop(context: Context) {
            context.stopService(Intent(context, TrulyCallService::class.java))
        }
    }
}
