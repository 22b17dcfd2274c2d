/*
 * Drives a loud alert on the alarm stream in two forms: a looping ring that plays a media tone and
 * vibrates, and a one-shot synthesized bell strike played from a static AudioTrack. Both start()
 * and dong() first call stop(). They then take a partial wake lock, call DndLift.lift, raise the
 * alarm volume, request transient audio focus and begin output, so only one alert runs at a time.
 * The nullable fields record what was acquired, and stop() undoes each of them in turn, restoring
 * any saved volume and calling DndLift.restore.
 */
package com.melrozo.truly_ringtones

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.sin

class LoudRing(context: Context) {
    /**
     * Keeps the application context rather than the caller's, so a long-lived instance holds no
     * activity or service.
     */
    private val context = context.applicationContext
    /**
     * Used only to schedule the dong's self-cleanup runnable.
     */
    private val main = Handler(Looper.getMainLooper())
    // Alarm usage, so sound and vibration go through the alarm stream.
    private val alarmAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    private var player: MediaPlayer? = null
    private var track: AudioTrack? = null
    private var vibrator: Vibrator? = null
    private var focus: AudioFocusRequest? = null
    /**
     * Alarm volume from before loudest() changed it; null when the volume was left as is, so
     * stop() restores only what was changed.
     */
    private var volumeBefore: Int? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Pending cleanup posted by dong(); kept so stop() can cancel it before it fires.
     */
    private var dongDone: Runnable? = null

    /**
     * True while a tone, vibration or dong track is held, so a ring whose tone failed to load
     * still counts if the device vibrates.
     */
    val ringing: Boolean get() = player != null || vibrator != null || track != null

    /**
     * maxMillis bounds only the wake lock (default ten minutes); the tone loops and the vibration
     * repeats until stop() is called.
     */
    fun start(uri: Uri? = null, maxMillis: Long = 600000L) {
        // Releases any earlier ring or dong and cancels its pending cleanup, so repeated calls
        // don't leak players or wake locks.
        stop()
        // Partial wake lock keeps the CPU running while ringing with the
        // screen off. Auto-released at maxMillis as a safety net; stop()
        // releases it for real.
        wakeLock = context.getSystemService(PowerManager::class.java)
            ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "truly:loud_ring")
            ?.apply {
                // Not reference counted, so the single release() in stop() frees it however many
                // times acquire ran.
                setReferenceCounted(false)
                acquire(maxMillis)
            }
        DndLift.lift(context)
        loudest()
        requestFocus()
        play(uri)
        vibrate()
    }

    // A short synthesized bell strike on the alarm stream via a static
    // AudioTrack; everything is cleaned up afterwards and onDone is called.
    fun dong(volume: Float = 1.0f, onDone: (() -> Unit)? = null) {
        stop()
        // Same wake-lock rule as the ring, sized to the dong plus a margin.
        wakeLock = context.getSystemService(PowerManager::class.java)
            ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "truly:loud_dong")
            ?.apply {
                setReferenceCounted(false)
                // Timeout is 3200 + 2000 = 5200 ms, which outlasts the 3400 ms cleanup delay, so
                // the lock is still held when the cleanup runs.
                acquire(DONG_MILLIS + 2000)
            }
        DndLift.lift(context)
        // Raise the alarm stream to the requested share of its maximum.
        loudest(volume.coerceIn(0.1f, 1f))
        requestFocus()
        try {
            val pcm = dongPcm()
            // pcm holds 44100 × 3200 / 1000 = 141120 samples; the buffer size is in bytes, two per
            // 16-bit sample, so 282240.
            track = AudioTrack.Builder()
                .setAudioAttributes(alarmAttributes)
                .setAudioFormat(AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(pcm.size * 2)
                .build()
                .also {
                    // In static mode the whole clip is written before play() starts it.
                    it.write(pcm, 0, pcm.size)
                    it.play()
                }
        } catch (e: Exception) {
            // no audio output: staying silent beats crashing
        }
        // Clears its own field first so the stop() it calls has nothing to remove. onDone runs
        // only on this path, so a dong cut short by stop() or start() never calls it.
        dongDone = Runnable {
            dongDone = null
            stop()
            onDone?.invoke()
        }
        // Always self-clean once the dong has played, or at once without a track.
        main.postDelayed(dongDone!!, if (track == null) 0 else DONG_MILLIS + 200)
    }

    // Bell strike: a stack of exponentially decaying sine partials over a
    // 220 Hz base, rendered once as 16-bit PCM and normalised to near full scale.
    private fun dongPcm(): ShortArray {
        // Each row is frequency multiple, amplitude and decay time constant in seconds; a partial
        // is amp·e^(−t/τ)·sin(2π·220·mult·t). For example, the prime has fallen to 1.0·e^−1 ≈ 0.37
        // at t = 1.1 s.
        val partials = arrayOf(
            doubleArrayOf(0.5, 0.45, 1.6),   // hum: sub-octave bloom
            doubleArrayOf(1.0, 1.0, 1.1),    // prime
            doubleArrayOf(1.19, 0.5, 0.7),   // minor third = the bell
            doubleArrayOf(1.5, 0.35, 0.6),   // fifth
            doubleArrayOf(2.0, 0.50, 0.5),   // octave: the strike ring
            doubleArrayOf(2.74, 0.25, 0.3),  // upper partial: metallic edge
            doubleArrayOf(4.07, 0.15, 0.2),  // glitter: the long air tail
        )
        val base = 220.0
        val total = (RATE * DONG_MILLIS / 1000).toInt()
        val raw = DoubleArray(total)
        var peak = 0.0
        for (n in 0 until total) {
            val t = n.toDouble() / RATE
            var s = 0.0
            for (p in partials) {
                s += p[1] * exp(-t / p[2]) *
                    sin(2 * PI * base * p[0] * t)
            }
            // 4 ms attack ramp, then a fade-out over the last 150 ms.
            val swell = if (t < 0.004) t / 0.004 else 1.0
            // At t = 3.125 s the tail is (3.2 − 3.125) / 0.15 = 0.5; before 3.05 s it clamps to 1,
            // and it reaches 0 at the end.
            val tail = ((DONG_MILLIS / 1000.0 - t) / 0.15).coerceIn(0.0, 1.0)
            s *= swell * tail
            raw[n] = s
            if (abs(s) > peak) peak = abs(s)
        }
        // Scales the largest absolute sample to 32000, under the 16-bit limit of 32767, so nothing
        // clips: a peak of 2.0 gives gain 16000. A silent buffer gets gain 0 instead of a division
        // by zero.
        val gain = if (peak > 0) 32000.0 / peak else 0.0
        return ShortArray(total) { (raw[it] * gain).toInt().toShort() }
    }

    /**
     * Every step runs only if its resource is held and then nulls the field, so calling this twice
     * is harmless. The stop, focus and volume calls are wrapped so that one failure does not skip
     * the later steps.
     */
    fun stop() {
        player?.let {
            try {
                it.stop()
            } catch (e: Exception) {
            }
            it.release()
        }
        player = null
        // Cancelling the pending dong cleanup keeps it from firing later and tearing down a ring
        // started after the dong.
        dongDone?.let { main.removeCallbacks(it) }
        dongDone = null
        track?.let {
            try {
                it.stop()
            } catch (e: Exception) {
            }
            it.release()
        }
        track = null
        vibrator?.cancel()
        vibrator = null
        val am = context.getSystemService(AudioManager::class.java)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Only the request saved by requestFocus() is abandoned; with none saved, nothing
                // is.
                focus?.let { am?.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("DEPRECATION")
                am?.abandonAudioFocus(null)
            }
        } catch (e: Exception) {
        }
        focus = null
        // Restores the volume only if loudest() changed it; flag 0 shows no volume UI.
        volumeBefore?.let { before ->
            if (am != null) {
                try {
                    am.setStreamVolume(AudioManager.STREAM_ALARM, before, 0)
                } catch (e: Exception) {
                }
            }
        }
        volumeBefore = null
        // Runs on every stop(), pairing with the DndLift.lift call in start() and dong().
        DndLift.restore(context)
        // Checked because the acquire timeout may already have released the lock.
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
    }

    // Sets the alarm stream to `share` of its maximum (at least 1), keeping
    // the previous volume so stop() can put it back.
    private fun loudest(share: Float = 1f) {
        val am = context.getSystemService(AudioManager::class.java) ?: return
        try {
            val current = am.getStreamVolume(AudioManager.STREAM_ALARM)
            val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            // With max 7, share 0.5 gives ceil(3.5) = 4 and share 0.1 gives ceil(0.7) = 1; the
            // lower bound keeps the target from being 0.
            val target = ceil(max * share.toDouble()).toInt().coerceIn(1, max)
            // When the stream is already at the target, volumeBefore stays null and stop() leaves
            // the volume alone.
            if (current != target) {
                volumeBefore = current
                am.setStreamVolume(AudioManager.STREAM_ALARM, target, 0)
            }
        } catch (e: Exception) {
            // best-effort loudness; a write failure must not stop the ring/dong
        }
    }

    /**
     * Tries the given uri, then the user's alarm, ringtone and notification tones, then the system
     * defaults. distinct() skips repeated uris, and the first one that prepares and starts wins.
     * If all of them fail, player stays null and only vibration runs.
     */
    private fun play(uri: Uri?) {
        val candidates = listOfNotNull(
            uri,
            RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM),
            RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE),
            RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION),
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        ).distinct()
        for (candidate in candidates) {
            val mp = MediaPlayer()
            try {
                mp.setAudioAttributes(alarmAttributes)
                mp.setDataSource(context, candidate)
                mp.isLooping = true
                mp.setVolume(1f, 1f)
                // A synchronous prepare, so a bad or unreachable source throws here and the loop
                // moves on to the next candidate.
                mp.prepare()
                mp.start()
                player = mp
                return
            } catch (e: Exception) {
                // Frees the native player of each failed attempt.
                mp.release()
            }
        }
    }

    /**
     * The focus result is ignored, so playback starts whether or not focus is granted; on O and
     * later the request is kept so stop() can abandon it.
     */
    private fun requestFocus() {
        val am = context.getSystemService(AudioManager::class.java) ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(alarmAttributes)
                    .build()
                    .also { am.requestAudioFocus(it) }
            } else {
                @Suppress("DEPRECATION")
                am.requestAudioFocus(null, AudioManager.STREAM_ALARM,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            }
        } catch (e: Exception) {
        }
    }

    private fun vibrate() {
        val vib: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        }
        if (vib == null || !vib.hasVibrator()) return
        // Stored before the vibrate call, so stop() cancels it even if that call throws.
        vibrator = vib
        // 800ms on / 600ms off, looping from index 0 until cancelled.
        val timings = longArrayOf(0, 800, 600)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vib.vibrate(VibrationEffect.createWaveform(timings, 0), alarmAttributes)
            } else {
                @Suppress("DEPRECATION")
                vib.vibrate(timings, 0, alarmAttributes)
            }
        } catch (e: Exception) {
        }
    }

    companion object {
        /**
         * Sizes the dong's PCM buffer, wake lock and cleanup delay.
         */
        const val DONG_MILLIS = 3200L
        private const val RATE = 44100
    }
}
