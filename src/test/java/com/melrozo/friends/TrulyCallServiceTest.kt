/*
 * Runs TrulyCallService through the melrozo/call_service channel under Robolectric: update asks
 * the system to start the service, which the test then builds and starts by hand, and picture and
 * later updates repost its single notification. The tests follow the notification's title, text,
 * icon and intents, the calls sent back to Dart, and when the service is stopped.
 */
package com.melrozo.friends

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrulyCallServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val calls = "melrozo/call_service"

    /** Runs the service that the last call started, as the system would. */
    private fun startedService() =
        Robolectric.buildService(TrulyCallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    @Test fun callService() {
        val controller = launch()
        val a = controller.get()
        a.dart.ask(calls, "update", mapOf("title" to "Ann Lee", "text" to "Ongoing video call"))
        // The service runs before picture is sent, so picture reposts through the running
        // instance.
        val service = startedService()
        a.dart.ask(calls, "picture", app.resources.openRawResource(R.drawable.ic_megaphone).readBytes())
        val shown = notifications.allNotifications.single()
        assertEquals("Ann Lee", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Ongoing video call", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(48, shown.getLargeIcon().loadDrawable(app)!!.intrinsicWidth)

        // Tapping the notification reaches Dart as open, and its hang-up action as hangUp, in that
        // order.
        controller.newIntent(shadowOf(shown.contentIntent).savedIntent)
        val hangUp = shadowOf(shown.actions.single().actionIntent).savedIntent
        service.get().onStartCommand(hangUp, 0, 2)
        assertEquals(listOf("open", "hangUp"), a.dart.sent.filter { it.first == calls }.map { it.second.method })

        // stop only asks the system to stop the service; the notification goes once the service is
        // destroyed.
        a.dart.ask(calls, "stop")
        assertEquals(TrulyCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertEquals(0, notifications.size())
    }

    @Test fun updatesPicturesAndEnds() {
        val controller = launch()
        val a = controller.get()
        // A list instead of a map starts nothing.
        a.dart.ask(calls, "update", listOf("Ann"))
        assertNull(shadowOf(app).nextStartedService)

        a.dart.ask(calls, "update", mapOf("title" to "Ann"))
        startedService()
        a.dart.ask(calls, "picture", app.resources.openRawResource(R.drawable.ic_megaphone).readBytes())
        a.dart.ask(calls, "picture", null)
        assertNull(notifications.allNotifications.single().getLargeIcon())
        // While the service runs, update reposts in place and starts no second service.
        a.dart.ask(calls, "update", mapOf("title" to "Bo"))
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("Bo", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))

        // An orientation change leaves the service running; destroying the activity stops it.
        controller.configurationChange(android.content.res.Configuration().apply { orientation = 2 })
        assertNull(shadowOf(app).nextStoppedService)
        controller.destroy()
        assertNotNull(shadowOf(app).nextStoppedService)
    }
}
