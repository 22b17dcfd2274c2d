/*
 * Checks DndOverride and DndRingService through the melrozo/dnd_override channel and through
 * direct calls, with Robolectric's notification manager holding the interruption filter and the
 * access grant. A test sets DND and access through dnd, asks for a ring, chime or lift, then runs
 * the started ring service by hand with run and feeds it later intents. ended checks the shared
 * end state: not ringing, the filter back at PRIORITY, and the service stopped by itself.
 */
package com.melrozo.truly_dnd_override

import android.app.NotificationManager
import android.app.NotificationManager.INTERRUPTION_FILTER_ALL as ALL
import android.app.NotificationManager.INTERRUPTION_FILTER_PRIORITY as PRIORITY
import android.content.ContextWrapper
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.media.RingtoneManager
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import com.melrozo.friends.*
import com.melrozo.truly_ringtones.DndLift
import java.time.Duration
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

private typealias Svc = ServiceController<DndRingService>

@RunWith(RobolectricTestRunner::class)
class DndOverrideTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private val vib = shadowOf(app.getSystemService(Vibrator::class.java))
    // Lazy, so only tests that ask launch MainActivity.
    private val dart by lazy { launch().get().dart }
    private fun ask(method: String) = dart.ask("melrozo/dnd_override", method)
    private var f: Int
        get() = nm.currentInterruptionFilter
        set(v) = nm.setInterruptionFilter(v)

    // Creating and destroying a ring service and restoring DndLift clear state a previous test may
    // leave in these objects.
    @Before fun clean() {
        Robolectric.buildService(DndRingService::class.java).create().destroy()
        DndLift.restore(app)
    }

    private fun dnd(access: Boolean) {
        f = PRIORITY
        shadowOf(nm).setNotificationPolicyAccessGranted(access)
    }

    private fun next() = shadowOf(app).nextStartedService
    // Builds the ring service from the last started intent and runs its start command, as the
    // system would.
    private fun run() = Robolectric.buildService(DndRingService::class.java, next()).create().startCommand(0, 1)
    private fun channel(svc: Svc) = shadowOf(svc.get()).lastForegroundNotification.channelId

    private fun ended(svc: Svc) {
        assertFalse(DndRingService.ringing)
        assertEquals(PRIORITY, f)
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)
    }

    // The default is the prefixed list holding 42.
    private fun people(list: String = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu![\"42\"]") =
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
            .putString("flutter.truly_dnd_override.people", list).commit()

    @Test fun dndOnIsAnyFilterButAllAndUnknown() {
        for ((filter, on) in listOf(ALL to false, 0 to false, PRIORITY to true, 4 to true)) {
            f = filter
            assertEquals(on, ask("dndOn"))
        }
    }

    @Test fun ringWithAccessLiftsDndAndHoldsQuietlyUntilStopped() {
        dnd(true)
        // With access, ring sets the filter to ALL at once, the service rings quietly on
        // dnd_override, and dndOn still answers true during the lift.
        assertEquals(true, ask("ring"))
        assertEquals(ALL, f)
        val svc = run()
        assertEquals("dnd_override", channel(svc))
        assertFalse(vib.isVibrating)
        assertEquals(true, ask("dndOn"))
        assertEquals(true, ask("stop"))
        // stop starts the service again with a stop intent, which ends it.
        svc.withIntent(next()).startCommand(0, 2)
        ended(svc)
    }

    @Test fun ringWithoutAccessRingsThroughLoudRingUntilTimeout() {
        dnd(false)
        ask("ring")
        val svc = run()
        // Without access the service rings on the loud channel and vibrates until its timeout.
        assertEquals("dnd_override_ring", channel(svc))
        assertTrue(vib.isVibrating)
        svc.get().onTimeout(1, 0x800)
        assertFalse(vib.isVibrating)
        ended(svc)
    }

    @Test fun chimeRingsTheNotificationToneBrieflyOnlyWhileDndIsOn() {
        // With DND off, none of these starts the service.
        for (method in listOf("chime", "ring", "stop")) ask(method)
        assertNull(next())
        val tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Registers the default notification tone so the shadow player can play it, and collects
        // every player created.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), ShadowMediaPlayer.MediaInfo())
        val players = ArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, p -> players.add(p) }
        dnd(false)
        ask("chime")
        val svc = run()
        assertEquals(tone, players.single { it.isReallyPlaying }.sourceUri)
        // The chime ends by itself after CHIME_MS on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DndOverride.CHIME_MS))
        ended(svc)
    }

    @Test fun allowedAndOpenSettings() {
        assertEquals(false, ask("allowed"))
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        assertEquals(true, ask("allowed"))
        assertEquals(true, ask("openSettings"))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, opened.action)
        assertTrue(opened.flags and FLAG_ACTIVITY_NEW_TASK != 0)
        // With activity checks on, a start that resolves to no activity throws, so openSettings
        // answers false.
        shadowOf(app).checkActivities(true)
        assertEquals(false, ask("openSettings"))
    }

    @Test fun liftForOnlyOptedInUsersHoldsUntilItsTimer() {
        dnd(true)
        people()
        // User 7 is not opted in, so nothing lifts and nothing starts; user 42 is, and the lift
        // holds for 1000 ms before ending.
        assertFalse(DndOverride.liftFor(app, 7, 1000))
        assertEquals(PRIORITY, f)
        assertNull(next())
        assertTrue(DndOverride.liftFor(app, 42, 1000))
        assertEquals(ALL, f)
        val svc = run()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        ended(svc)
        // Without the prefix string the stored array does not count as the list.
        people("[\"42\"]")
        assertFalse(DndOverride.liftFor(app, 42, 1000))
    }

    @Test fun liftForPutsDndBackWhenTheHoldCannotStart() {
        dnd(true)
        people()
        val refused = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent?) = throw IllegalStateException("background")
        }
        // A refused foreground start makes liftFor return false and put the filter back.
        assertFalse(DndOverride.liftFor(refused, 42, 1000))
        assertEquals(PRIORITY, f)
    }

    @Test fun stopRightAfterRingCallEndsTheRing() {
        dnd(false)
        people()
        // A stop that comes before the ring service runs still ends it once the service runs and
        // receives the stop intent.
        DndOverride.ringCall(app, 42)
        DndOverride.stop(app)
        val svc = run()
        svc.withIntent(next()).startCommand(0, 2)
        ended(svc)
    }
}
