/*
 * Stands in for Flutter's Android embedding (the engine is a host program that no registry
 * serves): an in-process messenger with no bytes and no codec, whose Dart side is played by the
 * caller of [call].
 */
package io.flutter.plugin.common

/** Keeps each channel's handler by name, and what native code sends, for the Dart side. */
class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** What native code sent with invokeMethod, oldest first: the channel's name and the call. */
    val sent: MutableList<Pair<String, MethodCall>> = java.util.Collections.synchronizedList(ArrayList())

    /** The names of the channels that have a handler now. */
    val channels: Set<String> get() = handlers.keys

    /** Dart's side: calls [method] on [channel]; the answer arrives in the returned [Reply]. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** One call's answer, which may come later and from another thread. */
    class Reply : MethodChannel.Result {
        @Volatile var answered = false
            private set
        @Volatile var value: Any? = null
            private set
        @Volatile var error: String? = null
            private set
        @Volatile var notImplemented = false
            private set

        override fun success(result: Any?) { value = result; answered = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            error = errorCode; answered = true
        }
        override fun notImplemented() { notImplemented = true; answered = true }
    }
}
