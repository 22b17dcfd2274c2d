/*
 * Robolectric tests that drive LoudRing and DndLift against shadowed system services, then check
 * the device state they leave: alarm stream volume, interruption filter, vibration and the latest
 * wake lock. The Pcm shadow sends 16-bit track writes down ShadowAudioTrack's byte path, so audio
 * data listeners see them. Each test starts from a restored filter and an alarm volume of 1, so a
 * raised or lifted value can be told apart from the starting one.
 */
package com.melrozo.truly_ringtones

import android.app.NotificationManager
import android.app.NotificationManager.INTERRUPTION_FILTER_ALL as ALL
import android.app.NotificationManager.INTERRUPTION_FILTER_NONE as NONE
import android.app.NotificationManager.INTERRUPTION_FILTER_PRIORITY as PRIORITY
import android.media.AudioManager
import android.media.AudioManager.STREAM_ALARM
import android.media.AudioTrack
import android.os.Looper
import android.os.Vibrator
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoudRingTest.Pcm::class])
class LoudRingTest {
    /** Stands in for AudioTrack's 16-bit write, which Robolectric lacks. */
    @Implements(AudioTrack::class)
    class Pcm : ShadowAudioTrack() {
        @Implementation
        protected fun native_write_short(data: ShortArray, off: Int, size: Int, format: Int, block: Boolean): Int {
            // Packs the shorts in native byte order, two bytes each, and hands them to the byte
            // write. The byte count it returns is halved back into shorts, so writing 100 shorts
            // sends 200 bytes and reports 100.
            val bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.nativeOrder())
                .apply { asShortBuffer().put(data, off, size) }.array()
            return native_write_byte(bytes, 0, size * 2, format, block) / 2
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private val am = app.getSystemService(AudioManager::class.java)!!
    private val vib = shadowOf(app.getSystemService(Vibrator::class.java))
    private val max = am.getStreamMaxVolume(STREAM_ALARM)
    private fun awake() = ShadowPowerManager.getLatestWakeLock().isHeld
    /**
     * Reads and sets the notification manager's interruption filter, so a test can assign a
     * starting filter and read the result in one expression.
     */
    private var f: Int
        get() = nm.currentInterruptionFilter
        set(v) = nm.setInterruptionFilter(v)
    /**
     * Sets the filter, runs the DndLift step and gives back the filter it leaves; lifted(PRIORITY)
     * answering ALL means the lift took effect.
     */
    private fun lifted(from: Int): Int { f = from; DndLift.lift(app); return f }
    private fun restored(from: Int): Int { f = from; DndLift.restore(app); return f }

    @Before fun clean() {
        // Restores first, so nothing DndLift remembers carries into this test's assertions.
        DndLift.restore(app)
        am.setStreamVolume(STREAM_ALARM, 1, 0)
    }

    @Test fun startThenStopPutsVolumeAndDndBack() {
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        f = PRIORITY
        val ring = LoudRing(app)
        ring.start()
        assertTrue(ring.ringing && vib.isVibrating && awake())
        assertEquals(max, am.getStreamVolume(STREAM_ALARM))
        assertEquals(ALL, f)
        ring.stop()
        assertFalse(ring.ringing || vib.isVibrating || awake())
        assertEquals(1, am.getStreamVolume(STREAM_ALARM))
        assertEquals(PRIORITY, f)
    }

    @Test fun dongPlaysItsTrackThenCleansUpAndCallsOnDone() {
        var track: AudioTrack? = null
        var bytes = 0
        ShadowAudioTrack.addAudioDataListener { t, b, _ -> track = t; bytes += b.size }
        var done = 0
        val ring = LoudRing(app)
        ring.dong(0.5f) { done++ }
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track!!.playState)
        // The listener must already have summed 2 × 44100 × 3200 / 1000 = 282240 bytes by the time
        // dong returns.
        assertEquals(2 * 44100 * 3200 / 1000, bytes)
        // (max + 1) / 2 rounds half up: a max of 7 would expect 4.
        assertEquals((max + 1) / 2, am.getStreamVolume(STREAM_ALARM))
        // Advancing 3400 ms, past the 3200 ms that the byte count covers, lets the delayed cleanup
        // run: onDone fires once, the track is released to uninitialized, ringing ends and the
        // wake lock is let go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3400))
        assertEquals(1, done)
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track!!.state)
        assertFalse(ring.ringing || awake())
    }

    @Test fun dndLiftRemembersTheFirstFilterAndRestoresItOnce() {
        // nothing without access, nor from ALL or UNKNOWN (0)
        for (from in listOf(PRIORITY, ALL, 0)) {
            // Access is granted only at the end of the first pass, so the passes from ALL and 0
            // run with access. Restoring from NONE leaves NONE each time because nothing was
            // remembered.
            assertEquals(from, lifted(from))
            assertEquals(NONE, restored(NONE))
            shadowOf(nm).setNotificationPolicyAccessGranted(true)
        }
        // The second lift, from NONE, leaves NONE because a filter is already remembered. The
        // first restore brings back PRIORITY, the first filter, and the second restore changes
        // nothing.
        assertEquals(ALL, lifted(PRIORITY))
        assertEquals(NONE, lifted(NONE))
        assertEquals(PRIORITY, restored(NONE))
        assertEquals(ALL, restored(ALL))
    }
}
