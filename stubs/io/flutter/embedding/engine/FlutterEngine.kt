/*
 * Stands in for Flutter's Android embedding: an engine with no Dart VM, holding the in-process
 * messenger and the plugins added to it.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = Plugins(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.binaryMessenger))

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    class Plugins(private val binding: FlutterPlugin.FlutterPluginBinding) {
        /** The plugins added, in order. */
        val added = ArrayList<FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            added.add(plugin)
            plugin.onAttachedToEngine(binding)
        }
    }
}
