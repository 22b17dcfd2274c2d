package com.melrozo.friends

import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity launched with [intent] as the system would, and its engine's messenger. */
fun launch(intent: Intent? = null) =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

val MainActivity.dart: BinaryMessenger get() = flutterEngine!!.dartExecutor.binaryMessenger

/** Dart's side: calls [method] on [channel] and runs the main looper until the answer comes. */
fun BinaryMessenger.ask(channel: String, method: String, arguments: Any? = null): Any? {
    val reply = call(channel, method, arguments)
    val until = System.currentTimeMillis() + 10_000
    while (!reply.answered) {
        check(System.currentTimeMillis() < until) { "no answer to $channel $method" }
        Thread.sleep(2)
        shadowOf(Looper.getMainLooper()).idle()
    }
    check(reply.error == null && !reply.notImplemented) { "$channel $method: ${reply.error ?: "not implemented"}" }
    return reply.value
}
