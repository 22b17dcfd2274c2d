/*
 * Robolectric tests of the "trustedmutuals/dnd" method channel. Each call goes through the
 * launched activity's in-process messenger, and the answers are checked against the shadowed
 * notification and audio managers.
 */
package org.renlebex.truly_camera

import android.app.NotificationManager
import android.media.AudioManager
import android.provider.Settings
import com.melrozo.friends.*
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DndChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private val dart = launch().get().dart
    private fun ask(method: String, args: Any? = null) = dart.ask("trustedmutuals/dnd", method, args)

    @Test fun readsFilterRingerModeAndAccess() {
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS)
        app.getSystemService(AudioManager::class.java)!!.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        // The answers are the platform's raw constants: INTERRUPTION_FILTER_ALARMS is 4 and
        // RINGER_MODE_VIBRATE is 1.
        assertEquals(4, ask("filter"))
        assertEquals(1, ask("ringerMode"))
        assertEquals(false, ask("hasAccess"))
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        assertEquals(true, ask("hasAccess"))
    }

    @Test fun setFilterOnlyWithAccessAndInRange() {
        // Filter 3 (NONE) is refused without access. With access, 5 is refused as out of range and
        // the filter stays at 1 (ALL); only then does 3 apply.
        assertEquals(false, ask("setFilter", mapOf("filter" to 3)))
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        assertEquals(false, ask("setFilter", mapOf("filter" to 5)))
        assertEquals(1, nm.currentInterruptionFilter)
        assertEquals(true, ask("setFilter", mapOf("filter" to 3)))
        assertEquals(3, nm.currentInterruptionFilter)
    }

    @Test fun openAccessAnswersWhetherSettingsOpened() {
        // Robolectric records the settings intent without resolving it. After
        // checkActivities(true), no activity handles the intent, so the channel answers false.
        assertEquals(true, ask("openAccess"))
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        shadowOf(app).checkActivities(true)
        assertEquals(false, ask("openAccess"))
    }
}
