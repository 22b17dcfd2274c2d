/*
 * Foreground service with two modes, chosen by the start intent's action. HOLD posts a silent
 * notification while DND stays lifted elsewhere. RING posts a high-importance notification and
 * plays the default sound through LoudRing. Both modes arm the same main-thread timer, and end()
 * is the single teardown path that stops sound, clears the shared ringing flag, restores DND and
 * removes the service. The companion object builds the intents, and its ringing flag is what
 * DndOverride.dndOn and stop read to tell whether the service is active.
 */
package com.melrozo.truly_dnd_override

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.melrozo.truly_ringtones.DndLift
import com.melrozo.truly_ringtones.LoudRing

/**
 * Foreground service that rings through Do Not Disturb for a chosen person, or quietly holds the
 * service up while DND is lifted. A timer ends it after the requested time.
 *
 * The host app drives it from one entry point: [DndOverride.ringCall] on an incoming call,
 * [DndOverride.chime] on an incoming message, [DndOverride.stop] when it leaves the ringing state.
 */
class DndRingService : Service() {

    /** The shared ring engine that plays the ringtone until stopped. */
    private var loud: LoudRing? = null
    /**
     * The timer runs on the main looper, so end() runs on the same thread as onStartCommand and
     * the lifecycle callbacks.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance lets removeCallbacks cancel the earlier timer when a new ring or
     * hold arrives, so timers are re-armed rather than stacked.
     */
    private val byTime = Runnable { end() }

    /**
     * Each channel is created only when missing on API 26+; an existing channel is reused as it
     * stands.
     */
    private fun showSelf(title: String, text: String, tap: PendingIntent?, call: Boolean, quiet: Boolean) {
        val nm = getSystemService(NotificationManager::class.java)
        val chanId = if (quiet) CHANNEL else CHANNEL_RING   // the hold notification must not ring
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null && nm.getNotificationChannel(chanId) == null) {
            val chan = if (quiet) {
                // The hold channel: silent, low importance.
                NotificationChannel(CHANNEL, "Do Not Disturb paused",
                    NotificationManager.IMPORTANCE_LOW).apply {
                    description = "Do Not Disturb paused for someone you chose"
                    setSound(null, null); enableVibration(false)
                }
            } else {
                NotificationChannel(CHANNEL_RING, "Ringing through Do Not Disturb",
                    NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Who is calling or messaging while Do Not Disturb is on"
                    // The channel itself is silent because the sound comes from LoudRing;
                    // setBypassDnd asks for the notification to show while DND is on.
                    setSound(null, null); enableVibration(false); setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
                    setBypassDnd(true)
                }
            }
            nm.createNotificationChannel(chan)
        }
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, chanId) else Notification.Builder(this)
        // applicationInfo.icon is 0 when the app declares no icon, so a system drawable is used
        // instead.
        val iconRes = applicationInfo.icon.let { if (it != 0) it else android.R.drawable.ic_lock_silent_mode_off }
        val appName = applicationInfo.loadLabel(packageManager).toString()
        builder.setSmallIcon(iconRes)
            .setContentTitle(title.ifEmpty { "Ringing through Do Not Disturb" })
            .setContentText(if (quiet) text else listOf(text, appName).filter { it.isNotEmpty() }.joinToString(" · "))
            .setSubText(if (quiet) null else "Ringing through Do Not Disturb")
            .setOngoing(true)   // can't be swiped away mid-ring
            .setVisibility(Notification.VISIBILITY_PUBLIC)
        // Both the category and the chained setPriority apply only to a ring, never to the quiet
        // hold.
        if (!quiet) builder.setCategory(if (call) Notification.CATEGORY_CALL else Notification.CATEGORY_MESSAGE)
            .setPriority(Notification.PRIORITY_MAX)
        if (tap != null) {   // tapping opens the call screen / the message
            builder.setContentIntent(tap)
            if (call) builder.setFullScreenIntent(tap, true)   // on lock, the call takes the full screen
        }
        // On API 34+ the short-service foreground type is passed; the system limits its duration
        // and reports the end through onTimeout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(NOTIFICATION_ID, builder.build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE)
        else
            startForeground(NOTIFICATION_ID, builder.build())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) { end(); return START_NOT_STICKY }
        // A null intent or a missing extra falls back to CHIME_MS, so an intent without millis
        // rings only the short window.
        val millis = intent?.getLongExtra(EXTRA_MILLIS, DndOverride.CHIME_MS) ?: DndOverride.CHIME_MS

        // HOLD: DND has been lifted; post a quiet notification without any sound and schedule the
        // fail-safe end.
        if (intent?.action == ACTION_HOLD) {
            // The hold passes no tap intent and call = false, so tapping its notification opens
            // nothing.
            showSelf("Do Not Disturb paused", "Back on when this call or message is over", null, false, quiet = true)
            // ringing is set in HOLD too, which makes dndOn report true and lets stop send
            // ACTION_STOP while DND is lifted.
            ringing = true
            main.removeCallbacks(byTime)
            main.postDelayed(byTime, millis)
            return START_NOT_STICKY
        }

        val tap = intent?.getParcelableExtra<PendingIntent>(EXTRA_TAP)
        showSelf(intent?.getStringExtra(EXTRA_TITLE).orEmpty(), intent?.getStringExtra(EXTRA_TEXT).orEmpty(), tap,
            intent?.getBooleanExtra(EXTRA_CALL, false) ?: false, quiet = false)
        val type = intent?.getIntExtra(EXTRA_TYPE, RingtoneManager.TYPE_RINGTONE) ?: RingtoneManager.TYPE_RINGTONE
        // Uses the user's chosen sound for the type, falling back to the system default URI when
        // none is set.
        val uri = RingtoneManager.getActualDefaultRingtoneUri(this, type) ?: RingtoneManager.getDefaultUri(type)

        ringing = true
        // Play the default ringtone through the shared LoudRing engine, capped a little past our own timer.
        if (loud == null) loud = LoudRing(this)
        // LoudRing gets a cap of millis plus 5 s, e.g. 65 s for a 60 s call, so the byTime timer
        // normally ends the ring first and the engine's cap is only a backstop.
        loud!!.start(uri, LOUD_GRACE_MS + millis)
        // A second ring while one is active cancels the old timer and starts a fresh full window.
        main.removeCallbacks(byTime); main.postDelayed(byTime, millis)
        return START_NOT_STICKY
    }

    /** Stop ringing, restore Do Not Disturb and end the foreground service. */
    private fun end() {
        // end() is reached from the timer, from ACTION_STOP and from onTimeout.
        main.removeCallbacks(byTime)
        loud?.stop(); loud = null
        ringing = false
        // Restore runs on every end, including after a RING that never lifted DND.
        DndLift.restore(this)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Called when the short-service time runs out; it tears down the same way the timer does.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        end()
    }

    /**
     * Releases the timer and the sound if the service is destroyed without passing through end().
     */
    override fun onDestroy() {
        main.removeCallbacks(byTime)
        loud?.stop(); loud = null
        ringing = false; super.onDestroy()
    }
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "dnd_override"   // the hold notification's quiet channel
        private const val CHANNEL_RING = "dnd_override_ring"
        private const val NOTIFICATION_ID = 7611
        private const val ACTION_RING = "com.melrozo.truly_dnd_override.RING"
        private const val ACTION_HOLD = "com.melrozo.truly_dnd_override.HOLD"
        private const val ACTION_STOP = "com.melrozo.truly_dnd_override.STOP"
        private const val EXTRA_TYPE = "type"
        private const val EXTRA_MILLIS = "millis"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_TEXT = "text"
        private const val EXTRA_TAP = "tap"
        private const val EXTRA_CALL = "call"
        private const val LOUD_GRACE_MS = 5_000L

        @Volatile var ringing = false
            private set

        fun start(context: Context, type: Int, millis: Long, title: String = "", text: String = "", tap: PendingIntent? = null, call: Boolean = false) {
            val intent = Intent(context, DndRingService::class.java).setAction(ACTION_RING)
                .putExtra(EXTRA_TYPE, type).putExtra(EXTRA_MILLIS, millis)
                .putExtra(EXTRA_TITLE, title).putExtra(EXTRA_TEXT, text).putExtra(EXTRA_TAP, tap).putExtra(EXTRA_CALL, call)
            launch(context, intent)
        }

        /** Keep the service up quietly for [millis] after DND was lifted, WITHOUT playing any sound.
         *  Used by [DndOverride.liftFor]. When the service can't start, DND is put back at once
         *  and the answer is false. */
        fun hold(context: Context, millis: Long): Boolean {
            val intent = Intent(context, DndRingService::class.java).setAction(ACTION_HOLD)
                .putExtra(EXTRA_MILLIS, millis)
            return launch(context, intent).also { if (!it) DndLift.restore(context) }
        }

        /**
         * On API 26+ startForegroundService expects showSelf to call startForeground soon after.
         * A started service counts as ringing at once, so a stop sent before its onStartCommand
         * still ends it. Start failures, such as a refused background start, are swallowed and
         * answer false, so a ring may simply not happen.
         */
        private fun launch(context: Context, intent: Intent): Boolean {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
                else context.startService(intent)
            } catch (e: Exception) { return false /* can't run now */ }
            ringing = true
            return true
        }

        fun stop(context: Context) {
            // Sends nothing when no mode is active, so stop never starts the service just to end
            // it.
            if (!ringing) return
            try {
                // Uses plain startService because the STOP path calls end() without posting a
                // notification.
                context.startService(Intent(context, DndRingService::class.java).setAction(ACTION_STOP))
            } catch (e: Exception) { /* the timer still ends it */ }
        }
    }
}
