/*
 * Sends push broadcasts to the manifest receiver and checks the call and chat notifications they
 * leave, along with the tags recorded in FlutterSharedPreferences under
 * flutter.truly_native.shown. Settings such as opted-in and muted users are written straight into
 * those preferences before a push.
 */
package com.melrozo.friends

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.melrozo.friends.TrulyNativeNotifications.callNotificationId
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrulyPushReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!

    /**
     * The push action, aimed at this package so its own manifest receiver gets it.
     */
    private val receive = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)

    /** A push as the system delivers it to the manifest receiver. */
    private fun push(vararg extras: Pair<String, String>) {
        val intent = Intent(receive)
        extras.forEach { intent.putExtra(it.first, it.second) }
        app.sendBroadcast(intent)
        // Runs the receiver, which the broadcast only queues on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun offer(callId: String, caller: String = "7", event: String = "offer") =
        push("callId" to callId, "event" to event, "caller" to caller, "userId" to "1", "video" to "true")

    /**
     * Later pairs in fields override the defaults, since mapOf keeps the last value for a key; seq
     * defaults to 5, so chats are tagged msg:5.
     */
    private fun message(from: Int, vararg fields: Pair<String, Any>) =
        push("userId" to "1", "message" to JSONObject(mapOf("fromUserId" to from, "seq" to 5, "body" to "hi $from", *fields)).toString())

    /**
     * Stores items as a JSON array after the prefix string; DndOverrideTest shows that an array
     * without it is not read as the list.
     */
    private fun prefsList(key: String, vararg items: String) =
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
            .putString(key, "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!" + JSONArray(items)).commit()

    /**
     * First word of each line in the shown record.
     */
    private fun shownTags() = app.getSharedPreferences("FlutterSharedPreferences", 0)
        .getString("flutter.truly_native.shown", "")!!.split('\n').map { it.substringBefore(' ') }

    private fun posted(id: Int): Notification? = nm.activeNotifications.firstOrNull { it.id == id }?.notification

    /**
     * Chat notifications use id 100000 plus the sender's id.
     */
    private fun chat(from: Int) = posted(100_000 + from)

    @Test
    fun callOfferRingsFullScreenOverLockScreen() {
        // The manifest receiver accepts only senders holding this permission.
        val declared = app.packageManager.queryBroadcastReceivers(receive, 0).single().activityInfo
        assertEquals("com.google.android.c2dm.permission.SEND", declared.permission)
        offer("c1")
        val n = posted(callNotificationId("c1"))!!
        assertEquals("truly_calls", n.channelId)
        assertNotNull(n.fullScreenIntent)
        assertEquals(listOf("Decline", "Answer"), n.actions.map { it.title })
        val sent = n.actions.map { shadowOf(it.actionIntent).savedIntent }
        // Each action carries its own action id built from caller and call id, and both share the
        // open payload.
        assertEquals(listOf("call:decline:7:c1", "call:answer:7:c1"), sent.map { it.getStringExtra("actionId") })
        assertTrue(sent.all { it.getStringExtra("payload") == "call:open:7:c1" })
        val activity = launch(shadowOf(n.contentIntent).savedIntent).get()
        assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
    }

    @Test
    fun callRules() {
        // A call whose caller is the receiving user posts nothing.
        offer("own", caller = "1")
        assertNull(posted(callNotificationId("own")))

        // An end event removes the call's notification, and an offer repeated afterwards for that
        // call id is not posted again; the final tags show c2 recorded once.
        offer("c2")
        offer("c2", event = "end")
        assertNull(posted(callNotificationId("c2")))
        offer("c2")
        assertNull(posted(callNotificationId("c2")))

        // Opted in, DND on, no access to lift it: DndRingService rings.
        prefsList("flutter.truly_dnd_override.people", "7")
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        // Caller 8 is not in the opted-in list, so no ring service starts; caller 7 is, and starts
        // it.
        offer("c4", caller = "8")
        assertNull(shadowOf(app).nextStartedService)
        offer("c3")
        assertNotNull(posted(callNotificationId("c3")))
        assertEquals("com.melrozo.truly_dnd_override.RING", shadowOf(app).nextStartedService.action)
        assertEquals(listOf("call:c2", "call:c4", "call:c3"), shownTags())
    }

    @Test
    fun chatMessagePostsBodyUnderSenderLabel() {
        // The sender's display name is read from the friends file in filesDir.
        File(app.filesDir, "truly_friends.json").writeText("""{"friends":[{"userId":9,"displayName":"Ann"}]}""")
        message(9)
        val n = chat(9)!!
        assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("hi 9", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("msg:5"), shownTags())
    }

    @Test
    fun chatRules() {
        // Messages with this body, a groupId or a readAt post nothing; of the muted 14 and 15,
        // only 15, which has a mute end value, is posted.
        message(11, "body" to "TMNEW2 4")
        message(12, "groupId" to 3)
        message(13, "readAt" to 100)
        prefsList("flutter.truly_chat.muted", "14", "15")
        prefsList("flutter.truly_chat.mute_ends", "15 1000")
        message(14)
        message(15)
        assertEquals(listOf(100_015), nm.activeNotifications.map { it.id })

        // A sound of none for a sender moves its chats to the silent channel.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
            .putString("flutter.truly_chat.sounds", """{"16":"none"}""").commit()
        message(16)
        assertEquals("chat_silent", chat(16)!!.channelId)
        assertEquals("chat", chat(15)!!.channelId)

        // An empty body with an image attachment gets a text of its own.
        message(17, "body" to "", "attachment" to JSONObject(mapOf("mime" to "image/png")))
        assertEquals("Sent a picture", chat(17)!!.extras.getString(Notification.EXTRA_TEXT))
    }
}
