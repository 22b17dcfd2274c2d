/*
 * Lifts Do Not Disturb while the app rings through it, and puts it back afterwards. A lift in force
 * remembers the interruption filter it replaced; restore puts that filter back once and forgets
 * it, so the many restore calls that follow one lift change nothing more.
 */
package com.melrozo.truly_ringtones

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings

object DndLift {
    /** The filter that the lift in force replaced; null while none is in force. */
    @Volatile private var before: Int? = null

    /** Whether the app may change Do Not Disturb (notification policy access is granted). */
    fun allowed(context: Context): Boolean =
        context.getSystemService(NotificationManager::class.java)?.isNotificationPolicyAccessGranted == true

    /** Turns DND off, remembering the filter in force; nothing without access, with DND off or while lifted. */
    fun lift(context: Context) {
        if (before != null || !allowed(context)) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // UNKNOWN counts as off, as in DndOverride.dndOn: there is no filter to put back.
        val filter = nm.currentInterruptionFilter
        if (filter == NotificationManager.INTERRUPTION_FILTER_ALL ||
            filter == NotificationManager.INTERRUPTION_FILTER_UNKNOWN) return
        before = filter
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
    }

    /** Puts back the filter of the lift in force, if any; access lost meanwhile only forgets it. */
    fun restore(context: Context) {
        val filter = before ?: return
        before = null
        if (allowed(context)) context.getSystemService(NotificationManager::class.java)?.setInterruptionFilter(filter)
    }

    /** Opens the system's DND access settings; false when they could not be opened. */
    fun openSettings(context: Context): Boolean = try {
        context.applicationContext.startActivity(
            Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: Exception) {
        false
    }
}
