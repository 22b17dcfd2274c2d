/*
 * Decides whether an incoming call or message from a given user id should break through Do Not
 * Disturb, and if so drives DndRingService. Every entry point first checks wants, which reads the
 * opted-in id list from the Flutter shared-preferences file, and then dndOn. liftFor prefers
 * lifting DND silently and holding the service, while ringCall and chime make the service play its
 * own sound. stop ends whichever mode is running.
 */
package com.melrozo.truly_dnd_override

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.SharedPreferences
import android.media.RingtoneManager
import com.melrozo.truly_ringtones.DndLift
import org.json.JSONArray

/**
 * Rings through Do Not Disturb for people the user opted in.
 *
 * - The ring lengths below are fail-safe caps in case no stop ever arrives (so it can't ring forever).
 */
object DndOverride {
    private const val PREFS = "FlutterSharedPreferences"
    // The opted-in people list, stored as a prefixed JSON array.
    private const val KEY = "flutter.truly_dnd_override.people"
    /**
     * wants accepts the stored value only when it starts with this exact prefix; the rest is
     * parsed as a JSON array, and any other shape counts as nobody opted in.
     */
    const val LIST_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!"

    // Fail-safe rings — still ended by stop; these only cap the worst case.
    const val CALL_MS = 60_000L   // call fail-safe
    const val CHIME_MS = 4_000L   // message chime (a brief blip)

    /** Is this user on the opted-in list? */
    fun wants(context: Context, userId: Long): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return try {
            val raw = prefs.getString(KEY, null) ?: return false
            if (!raw.startsWith(LIST_PREFIX)) return false
            // Entries are compared as strings, so a stored "42" matches userId 42. Missing keys,
            // bad JSON or any other exception all yield false rather than throwing.
            val arr = JSONArray(raw.substring(LIST_PREFIX.length))
            (0 until arr.length()).any { arr.optString(it) == userId.toString() }
        } catch (e: Exception) { false }
    }

    /** Is Do Not Disturb actually on? */
    fun dndOn(context: Context): Boolean {
        // While our own ring service is running, DND counts as on.
        if (DndRingService.ringing) return true
        val nm = context.getSystemService(NotificationManager::class.java) ?: return false
        // Only INTERRUPTION_FILTER_ALL (no filtering) and UNKNOWN count as off; priority-only,
        // alarms-only and total silence all count as on.
        return nm.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL &&
            nm.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN
    }

    /**
     * Lifts Do Not Disturb for an opted-in user when silent-lift access is granted, and keeps the
     * service up for [millis]. Returns true when it did, so the caller can let its own ring play.
     */
    fun liftFor(context: Context, userId: Long, millis: Long): Boolean {
        // The opt-in and DND checks run before DndLift is consulted, so nothing is lifted for
        // someone not opted in or when DND is already off.
        if (!wants(context, userId) || !dndOn(context)) return false
        if (!DndLift.allowed(context)) return false
        DndLift.lift(context)
        // When the hold timer fires, the service's end() calls DndLift.restore, so the lift lasts
        // at most millis unless stop comes sooner; a hold that cannot start has put it back.
        return DndRingService.hold(context, millis)
    }

    /**
     * Ring for an incoming call through DND for up to [CALL_MS], with the call's tap intent (also used
     * as the full-screen intent). No-op unless opted in and DND is on. The host must call [stop] when it
     * leaves the ringing state.
     */
    fun ringCall(context: Context, userId: Long,
                 title: String = "", text: String = "", tap: PendingIntent? = null) {
        if (!wants(context, userId) || !dndOn(context)) return
        // call = true gives the notification the call category and makes the tap intent its
        // full-screen intent.
        DndRingService.start(context, RingtoneManager.TYPE_RINGTONE, CALL_MS, title, text, tap, call = true)
    }

    /** Ring a short chime for an incoming message through DND for up to [CHIME_MS].
     *  No-op unless opted in and DND is on. */
    fun chime(context: Context, userId: Long,
              title: String = "", text: String = "", tap: PendingIntent? = null) {
        if (!wants(context, userId) || !dndOn(context)) return
        // Uses the notification sound type rather than the ringtone, and call = false gives it the
        // message category.
        DndRingService.start(context, RingtoneManager.TYPE_NOTIFICATION, CHIME_MS, title, text, tap, call = false)
    }

    /** Stop ringing now. */
    fun stop(context: Context) = DndRingService.stop(context)
}
