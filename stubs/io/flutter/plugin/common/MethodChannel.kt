/*
 * Stands in for Flutter's Android embedding: a named channel on the in-process [BinaryMessenger].
 */
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    /** Registers this channel's handler by name; null removes it. */
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    /** Sends a call to Dart: kept in the messenger for the Dart side to read. */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.sent.add(name to MethodCall(method, arguments))
    }
}
