/*
 * Stands in for Flutter's Android embedding: an activity that makes an engine, lets the app
 * configure it (registering the app's plugins, as Flutter's embedding does), attaches the
 * ActivityAware plugins to itself and hands them its activity results. It shows nothing.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set
    private var binding: ActivityPluginBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
        val binding = ActivityPluginBinding(this)
        this.binding = binding
        engine.plugins.added.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
    }

    /** Registers the app's plugins through the registrant that Flutter's tool writes, if any. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                .getMethod("registerWith", FlutterEngine::class.java)
                .invoke(null, flutterEngine)
        } catch (_: ClassNotFoundException) {
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        binding?.resultListeners?.toList()?.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    override fun onDestroy() {
        flutterEngine?.plugins?.added?.filterIsInstance<ActivityAware>()?.forEach { it.onDetachedFromActivity() }
        binding = null
        super.onDestroy()
    }
}
