/*
 * Answers Flutter method calls on the trustedmutuals/dnd channel with Do Not Disturb and ringer
 * state from the activity's NotificationManager and AudioManager. Reads fall back to defaults when
 * a service is missing. Every handled call completes with success and reports failure as false
 * rather than as an error, while unknown methods get notImplemented.
 */
package org.renlebex.truly_camera

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.provider.Settings
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/// Android half of the trustedmutuals/dnd channel: reads and sets the
/// Do Not Disturb interruption filter and reports the ringer mode.
internal class DndChannel(private val activity: Activity) {
    companion object {
        const val CHANNEL = "trustedmutuals/dnd"
    }

    /**
     * Looked up on each access rather than cached, and may be null.
     */
    private val manager: NotificationManager?
        get() = activity.getSystemService(NotificationManager::class.java)

    fun register(messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                // Current filter as a raw int: 1 all / 2 priority /
                // 3 none / 4 alarms. Unavailable reads as 0.
                "filter" -> result.success(manager?.currentInterruptionFilter ?: 0)
                "ringerMode" ->
                    result.success(activity.getSystemService(AudioManager::class.java)?.ringerMode
                        ?: AudioManager.RINGER_MODE_NORMAL) // 0 silent / 1 vibrate / 2 normal
                "hasAccess" -> {
                    val m = manager
                    // False both when the service is missing and when access is not granted.
                    result.success(m != null && m.isNotificationPolicyAccessGranted)
                }
                "openAccess" -> try {
                    // Success means only that the settings screen opened, not that the user
                    // granted access.
                    activity.startActivity(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
                    result.success(true)
                } catch (e: Exception) {
                    result.success(false)
                }
                "setFilter" -> {
                    // A missing argument becomes 0, which lies outside the valid range of 1 (all)
                    // to 4 (alarms) and so returns false.
                    val target = call.argument<Int>("filter") ?: 0
                    val m = manager
                    // Never apply without access (setInterruptionFilter would throw).
                    if (m == null || !m.isNotificationPolicyAccessGranted ||
                        target !in NotificationManager.INTERRUPTION_FILTER_ALL..
                        NotificationManager.INTERRUPTION_FILTER_ALARMS) {
                        result.success(false)
                    } else {
                        try {
                            m.setInterruptionFilter(target)
                            result.success(true)
                        } catch (e: SecurityException) {
                            result.success(false)
                        }
                    }
                }
                else -> result.notImplemented()
            }
        }
    }
}
