/*
 * Exposes the DND override to Dart over a method channel, with every call handled on the
 * application context. Unlike DndOverride's entry points, ring and chime here check only whether
 * DND is on, not the opted-in list. They also pass no title, text or tap intent, so the
 * notification shows its default title and the app name.
 */
package com.melrozo.truly_dnd_override

import android.media.RingtoneManager
import com.melrozo.truly_ringtones.DndLift
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

class TrulyDndOverridePlugin : FlutterPlugin {
  private var channel: MethodChannel? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    val appCtx = binding.applicationContext
    val ch = MethodChannel(binding.binaryMessenger, CHANNEL)
    ch.setMethodCallHandler { call, result ->
      when (call.method) {
        "dndOn" -> result.success(DndOverride.dndOn(appCtx))
        // Ring through DND: lift it silently if allowed, else play our own loud ring for the window.
        // Always answers true.
        "ring" -> {
          // When lifting is allowed, the service only holds silently for CALL_MS; otherwise it
          // plays its own ringtone for the same window.
          if (DndOverride.dndOn(appCtx)) {
            if (DndLift.allowed(appCtx)) {
              DndLift.lift(appCtx)
              DndRingService.hold(appCtx, DndOverride.CALL_MS)
            } else {
              DndRingService.start(appCtx, RingtoneManager.TYPE_RINGTONE, DndOverride.CALL_MS)
            }
          }
          result.success(true)
        }
        "chime" -> {
          // chime never lifts DND; when DND is on it always plays the notification sound for
          // CHIME_MS.
          if (DndOverride.dndOn(appCtx)) DndRingService.start(appCtx, RingtoneManager.TYPE_NOTIFICATION, DndOverride.CHIME_MS)
          result.success(true)
        }
        "stop" -> { DndRingService.stop(appCtx); result.success(true) }
        "allowed" -> result.success(DndLift.allowed(appCtx))
        "openSettings" -> result.success(DndLift.openSettings(appCtx))
        else -> result.notImplemented()
      }
    }
    channel = ch
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Clearing the handler stops calls from a detached engine from reaching the old context.
    channel?.setMethodCallHandler(null)
    channel = null
  }

  companion object { private const val CHANNEL = "melrozo/dnd_override" }
}
