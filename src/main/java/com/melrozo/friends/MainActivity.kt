package com.melrozo.friends

import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.content.Intent
import android.util.Log
import android.util.Rational
import android.view.WindowManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.renlebex.truly_contacts_write.ContactsWriteChannel

class MainActivity : FlutterActivity() {
    companion object {
        const val CHANNEL = "melrozo/lock_screen"
        const val LINKS_CHANNEL = "melrozo/links"
        const val LINK_SCHEME = "trulyone"
    }

    private var callChannel: MethodChannel? = null
    private var shareTarget: String? = null
    private var openShortcut: String? = null
    private var shortcutsChannel: MethodChannel? = null
    private var openLink: String? = null
    private var linksChannel: MethodChannel? = null

    // Picture-in-picture offer and window shape, set over the call service channel.
    private var pipAllowed = false
    private var pipWidth = 9
    private var pipHeight = 16

    override fun onCreate(savedInstanceState: Bundle?) {
        // Recorded before super.onCreate, so the values are already set when the engine is
        // configured and Dart asks for them with takeShareTarget, takeOpen or takeLink.
        noteShare(intent)
        super.onCreate(savedInstanceState)
        if (isCall(intent)) overLockScreen(true)
    }

    override fun onNewIntent(intent: Intent) {
        // Recorded before super.onNewIntent, so the pushes below see the values from this intent.
        noteShare(intent)
        super.onNewIntent(intent)
        if (isCall(intent)) overLockScreen(true)
        // A shortcut opened while running: pass it to Dart now.
        if (intent.action == ShareShortcuts.OPEN_ACTION) {
            // Without a channel the id stays in openShortcut for Dart to take later with takeOpen.
            openShortcut?.let { open ->
                openShortcut = null
                shortcutsChannel?.invokeMethod("open", open)
            }
        }
        // A trulyone link arrived while running.
        openLink?.let { link ->
            if (linksChannel != null && isLink(intent)) {
                openLink = null
                linksChannel?.invokeMethod("link", link)
            }
        }
        // Tell Dart to open the call UI.
        if (intent.action == "com.melrozo.friends.CALL_OPEN") {
            callChannel?.invokeMethod("open", null)
        }
    }

    // Home press: enter picture-in-picture while it is allowed, on Android 8 to 11
    // (Android 12+ enters on its own through the params set in applyPip).
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (pipAllowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                try { enterPictureInPictureMode(pipParams()) } catch (e: Exception) {
                    Log.w("TrulyCall", "picture-in-picture: $e")
                }
            }
        }
    }

    // Tell Dart when picture-in-picture mode changes.
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        callChannel?.invokeMethod("pipChanged", isInPictureInPictureMode)
    }

    // When the activity is really destroyed (not for a configuration change),
    // stop the call service.
    override fun onDestroy() {
        // A configuration change recreates the activity, so the call service is kept running
        // through it.
        if (!isChangingConfigurations) {
            // Detach this engine's channel from the service.
            if (TrulyCallService.dart === callChannel) TrulyCallService.dart = null
            TrulyCallService.stop(applicationContext)
        }
        super.onDestroy()
    }

    // Record the offer and window shape, then apply it.
    private fun setPip(allowed: Boolean, width: Int, height: Int) {
        pipAllowed = allowed
        // Zero or negative sizes keep the previous shape, so "stop" can withdraw the offer with 0,
        // 0 without losing it.
        if (width > 0 && height > 0) {
            pipWidth = width
            pipHeight = height
        }
        applyPip()
    }

    // Android 12+: push the current params so the system may enter on its own.
    private fun applyPip() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        try { setPictureInPictureParams(pipParams()) } catch (e: Exception) {
            Log.w("TrulyCall", "picture-in-picture params: $e")
        }
    }

    private fun pipParams(): PictureInPictureParams {
        // On Android 8 to 11 only the aspect ratio is set. The two S-only settings are applied on
        // 12 and later.
        val builder = PictureInPictureParams.Builder().setAspectRatio(pipRatio())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(pipAllowed)
            builder.setSeamlessResizeEnabled(true)
        }
        return builder.build()
    }

    // The window's aspect, clamped to 1/2.38..2.38, in thousandths.
    private fun pipRatio(): Rational {
        // Sizes below 1 count as 1, so a zero height cannot divide by zero. 0.42016806722689076 is
        // 1/2.38.
        val ratio = (pipWidth.coerceAtLeast(1).toDouble() / pipHeight.coerceAtLeast(1))
            .coerceIn(0.42016806722689076, 2.38)
        // Truncated to thousandths, never below 1. Examples: 9x16 gives 0.5625, so 562/1000; 1x3
        // gives 0.333, clamped to 0.420, so 420/1000.
        return Rational((ratio * 1000).toInt().coerceAtLeast(1), 1000)
    }

    private fun leavePip() {
        if (isInPictureInPictureMode) {
            // Moving the task to the back is how the app leaves the picture-in-picture window.
            moveTaskToBack(false)
        }
    }

    // Remember a share target, shortcut or link from the intent for Dart to take.
    private fun noteShare(intent: Intent?) {
        if (intent == null) return
        when (intent.action) {
            Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE -> {
                // A share to the ShareToBroadcast component targets the broadcast;
                // otherwise the chosen shortcut's id.
                val className = intent.component?.className
                // A share to ShareToBroadcast always targets "broadcast". Any other share
                // overwrites the target, with null when there is no shortcut id.
                shareTarget = if (className != null && className.endsWith(".ShareToBroadcast")) {
                    ShareShortcuts.BROADCAST_ID
                } else {
                    intent.getStringExtra(Intent.EXTRA_SHORTCUT_ID)
                }
            }
            ShareShortcuts.OPEN_ACTION ->
                openShortcut = intent.getStringExtra(ShareShortcuts.EXTRA_ID)
        }
        // Checked for every action, so a link replaces any link still untaken.
        if (isLink(intent)) openLink = intent.dataString
    }

    // Whether [intent] carries a MelroZo deep link (trulyone://...).
    private fun isLink(intent: Intent?): Boolean =
        intent?.action == Intent.ACTION_VIEW && intent?.data?.scheme == LINK_SCHEME

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val shares = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            ShareShortcuts.CHANNEL
        )
        shares.setMethodCallHandler { call, result ->
            val ctx = applicationContext
            when (call.method) {
                "publish" -> {
                    @Suppress("UNCHECKED_CAST")
                    val conversations = (call.arguments as? List<*>)
                        ?.mapNotNull { it as? Map<String, Any?> } ?: emptyList()
                    // Publish off the main thread; reply on main.
                    val handler = android.os.Handler(android.os.Looper.getMainLooper())
                    // Publishing runs off the main thread. A failure replies false, and the reply
                    // is always posted back to the main looper, where Flutter expects channel
                    // results.
                    Thread {
                        var ok = false
                        try { ok = ShareShortcuts.publish(ctx, conversations) } catch (_: Exception) {}
                        handler.post { result.success(ok) }
                    }.start()
                }
                "used" -> {
                    val id = call.arguments as? String
                    if (id != null) {
                        try { ShareShortcuts.reportUsed(ctx, id) } catch (_: Exception) {}
                    }
                    result.success(null)
                }
                "clear" -> {
                    try { ShareShortcuts.clear(ctx) } catch (_: Exception) {}
                    result.success(null)
                }
                "takeShareTarget" -> {
                    val target = shareTarget
                    // Each take returns a value once, then clears it, so a repeated call gets
                    // null.
                    shareTarget = null
                    result.success(target)
                }
                // The shortcut id from the launch intent, taken once.
                "takeOpen" -> {
                    result.success(openShortcut)
                    openShortcut = null
                }
                else -> result.notImplemented()
            }
        }
        shortcutsChannel = shares
        // trulyone links the Dart side takes.
        val links = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger, LINKS_CHANNEL
        )
        links.setMethodCallHandler { call, result ->
            if (call.method == "takeLink") {
                result.success(openLink)
                openLink = null
            } else result.notImplemented()
        }
        linksChannel = links
        val channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL
        )
        channel.setMethodCallHandler { call, result ->
            if (call.method == "overLockScreen") {
                // Anything other than a boolean true turns the lock-screen display off.
                val enabled = call.arguments == true
                overLockScreen(enabled)
                result.success(null)
            } else {
                result.notImplemented()
            }
        }

        // Call service channel: Dart sends call updates, the picture, the
        // picture-in-picture offer and stop.
        val callService = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "melrozo/call_service"
        )
        val ctx = applicationContext
        // Set before the handler so the service can reach Dart as soon as the engine is
        // configured.
        TrulyCallService.dart = callService
        callService.setMethodCallHandler { call, result ->
            when (call.method) {
                "update" -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = call.arguments as? Map<String, Any?>
                    if (args != null) TrulyCallService.update(ctx, args)
                    result.success(null)
                }
                "picture" -> {
                    // Picture bytes, or null.
                    TrulyCallService.picture(call.arguments as? ByteArray)
                    result.success(null)
                }
                "pip" -> {
                    // Whether picture-in-picture is offered, and the window shape.
                    @Suppress("UNCHECKED_CAST")
                    val args = call.arguments as? Map<String, Any?>
                    // Missing or non-numeric values give not allowed and 0, 0. That withdraws the
                    // offer but keeps the previous shape.
                    val allowed = args?.get("allowed") == true
                    val w = (args?.get("width") as? Number)?.toInt() ?: 0
                    val h = (args?.get("height") as? Number)?.toInt() ?: 0
                    setPip(allowed, w, h)
                    result.success(null)
                }
                "stop" -> {
                    // Stop the service, withdraw picture-in-picture and leave it if in it.
                    TrulyCallService.stop(ctx)
                    // Withdraws the offer before leaving the window, so auto-enter on Android 12+
                    // stops too.
                    setPip(false, 0, 0)
                    leavePip()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
        callChannel = callService
        ContactsWriteChannel(this).register(flutterEngine.dartExecutor.binaryMessenger)
    }

    private fun isCall(intent: Intent?): Boolean {
        val p = intent?.getStringExtra("payload")
        // A call is recognised by a "call:" prefix on either the payload or the notification's
        // actionId.
        if (p != null && p.startsWith("call:")) return true
        // A call notification action arrives as `actionId`.
        val a = intent?.getStringExtra("actionId")
        return a != null && a.startsWith("call:")
    }

    // Show the activity over the lock screen and turn the screen on, or undo it.
    private fun overLockScreen(enabled: Boolean) {
        // Android 8.1 and later use the activity methods. Older versions set the window flags
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(enabled)
            setTurnScreenOn(enabled)
        } else {
            val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            if (enabled) {
                window.addFlags(flags)
            } else {
                window.clearFlags(flags)
            }
        }
    }
}
