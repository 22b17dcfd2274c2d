/*
 * Stands in for Flutter's Android embedding: the listener type that plugins hand to
 * ActivityPluginBinding.
 */
package io.flutter.plugin.common

import android.content.Intent

interface PluginRegistry {
    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }
}
