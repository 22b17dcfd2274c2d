package com.melrozo.friends

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The app's receiver for push messages: hands their data (string extras) to the native call and
 * chat notifications, each of which ignores the other's pushes.
 */
class TrulyPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val extras = intent.extras ?: return
        TrulyNativeNotifications.callPush(context, extras)
        TrulyNativeNotifications.syncPush(context, extras)
    }
}
