/*
 * Keeps the engine's BinaryMessenger from onAttachedToEngine and, on every attach or reattach to
 * an activity, registers a new DndChannel bound to that activity. After the engine detaches, the
 * messenger is null and attach does nothing. Detaching from the activity clears the handler.
 */
package org.renlebex.truly_camera

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/// Registers the DND MethodChannel handler on the Flutter engine once an
/// activity is attached.
class TrulyCameraPlugin : FlutterPlugin, ActivityAware {
    private var messenger: BinaryMessenger? = null

    override fun onAttachedToEngine(engine: FlutterPlugin.FlutterPluginBinding) {
        messenger = engine.binaryMessenger
    }

    override fun onDetachedFromEngine(engine: FlutterPlugin.FlutterPluginBinding) {
        messenger = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) = attach(binding)
    /**
     * A reattach registers a fresh handler for the new activity; setMethodCallHandler replaces the
     * earlier one on the same channel name.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = attach(binding)
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()
    override fun onDetachedFromActivity() {
        messenger?.let { MethodChannel(it, DndChannel.CHANNEL).setMethodCallHandler(null) }
    }

    private fun attach(binding: ActivityPluginBinding) {
        val messenger = messenger ?: return
        DndChannel(binding.activity).register(messenger)
    }
}
