/*
 * Drives MainActivity's native channels from Dart's side under Robolectric and checks what they
 * leave behind: published share shortcuts and their ranks, held intents and links, lock-screen
 * flags and picture-in-picture params. Each test launches the activity, calls a channel through
 * ask, then reads system state through the shadows or reads what the activity sent toward Dart
 * through sentTo. A launch intent is held until a take method collects it, after which that method
 * answers null; an intent that arrives while the activity runs is sent to Dart as a call instead.
 */
package com.melrozo.friends

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.ShortcutManager
import android.content.res.Configuration
import android.net.Uri
import android.util.Rational
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowShortcutManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.PipParams::class, MainActivityTest.LongLived::class])
class MainActivityTest {
    /** Keeps the picture-in-picture params the activity sets, which Robolectric drops. */
    @Implements(Activity::class)
    class PipParams : ShadowActivity() {
        /**
         * Null until the activity sets params; each call replaces it, so tests read only the
         * latest.
         */
        var last: PictureInPictureParams? = null
        @Implementation fun setPictureInPictureParams(params: PictureInPictureParams) { last = params }
    }

    /** Keeps the ids removed as long-lived, which Robolectric drops. */
    @Implements(ShortcutManager::class)
    class LongLived : ShadowShortcutManager() {
        /**
         * Grows across every removal in a test, which is why shareShortcuts drops the first two
         * ids before checking what clear removed.
         */
        val removed = ArrayList<String>()
        @Implementation override fun removeLongLivedShortcuts(ids: List<String>) { removed += ids }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val shortcuts = app.getSystemService(ShortcutManager::class.java)!!
    private val recorded get() = Shadow.extract<LongLived>(shortcuts)
    private val photo = app.resources.openRawResource(R.drawable.ic_launcher_background).readBytes()

    /** Each published shortcut's rank: the copy shortcut's is the place it was put in. */
    private fun ranks() = shortcuts.dynamicShortcuts.associate { it.id to it.rank }.toSortedMap()

    /**
     * Channel method calls the activity sent toward Dart, as method-and-arguments pairs in the
     * order they were sent.
     */
    private fun MainActivity.sentTo(channel: String) =
        dart.sent.filter { it.first == channel }.map { it.second.method to it.second.arguments }

    @Test fun shareShortcuts() {
        val a = launch().get()
        // With four slots, the expected map has no chat_u9 and no entry with a blank label or no
        // id, and it has the added copy shortcut.
        recorded.setMaxShortcutCountPerActivity(4)
        val entries = listOf(
            mapOf("id" to "chat_u7", "label" to "Ann Lee", "icon" to photo),
            mapOf("id" to "chat_g2", "label" to "  "),
            mapOf("label" to "No id"),
            mapOf("id" to "self_all", "label" to "All devices"),
            mapOf("id" to "self_device", "label" to "This phone"),
            mapOf("id" to "chat_u9", "label" to "Bo"),
        )
        assertEquals(true, a.dart.ask(ShareShortcuts.CHANNEL, "publish", entries))
        val published = shortcuts.dynamicShortcuts.sortedBy { it.id }
        assertEquals(mapOf("chat_u7" to 0, "copy" to 3, "self_all" to 3, "self_device" to 4), ranks())
        // All published shortcuts are long-lived; sorted by id, index 0 is chat_u7, whose open
        // intent and single person both carry its id, and index 2 is self_all, which has no
        // person.
        assertTrue(published.all { it.isLongLived })
        assertEquals("chat_u7", published[0].intent!!.getStringExtra(ShareShortcuts.EXTRA_ID))
        assertEquals("chat_u7", published[0].persons!!.single().key)
        assertNull(published[2].persons)

        // A second publish replaces the set: the self entries are removed as long-lived, and copy
        // shares rank 1 with chat_u7 after broadcast.
        a.dart.ask(ShareShortcuts.CHANNEL, "publish", listOf(mapOf("id" to "broadcast", "label" to "All"), entries[0]))
        assertEquals(mapOf("broadcast" to 0, "chat_u7" to 1, "copy" to 1), ranks())
        assertEquals(setOf("self_all", "self_device"), recorded.removed.toSet())

        // used reports the id to the shortcut manager; clear empties the dynamic shortcuts and
        // removes the three still published as long-lived.
        a.dart.ask(ShareShortcuts.CHANNEL, "used", "chat_u7")
        assertEquals(listOf("chat_u7"), recorded.reportedShortcutsUsed)
        a.dart.ask(ShareShortcuts.CHANNEL, "clear")
        assertTrue(shortcuts.dynamicShortcuts.isEmpty())
        assertEquals(setOf("broadcast", "copy", "chat_u7"), recorded.removed.drop(2).toSet())
    }

    @Test fun copyShortcutGoesFirstWithoutBroadcastOrSelf() {
        val a = launch().get()
        // With no broadcast or self entry ahead of it, copy takes rank 0 beside the only chat.
        a.dart.ask(ShareShortcuts.CHANNEL, "publish", listOf(mapOf("id" to "chat_u1", "label" to "Ann")))
        assertEquals(mapOf("chat_u1" to 0, "copy" to 0), ranks())
    }

    @Test fun shareIntake() {
        val shared = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SHORTCUT_ID, "chat_u7")
        // The sharing intent's shortcut id is handed out once; the second take answers null.
        val a = launch(shared).get()
        assertEquals("chat_u7", a.dart.ask(ShareShortcuts.CHANNEL, "takeShareTarget"))
        assertNull(a.dart.ask(ShareShortcuts.CHANNEL, "takeShareTarget"))

        // Sharing through the ShareToBroadcast alias, with no shortcut id, yields the broadcast
        // target.
        val toAlias = Intent(Intent.ACTION_SEND_MULTIPLE).setClassName(app, "com.melrozo.friends.ShareToBroadcast")
        assertEquals("broadcast", launch(toAlias).get().dart.ask(ShareShortcuts.CHANNEL, "takeShareTarget"))
    }

    @Test fun openShortcut() {
        val open = Intent(ShareShortcuts.OPEN_ACTION).putExtra(ShareShortcuts.EXTRA_ID, "chat_u7")
        val controller = launch(open)
        val a = controller.get()
        assertEquals("chat_u7", a.dart.ask(ShareShortcuts.CHANNEL, "takeOpen"))
        assertNull(a.dart.ask(ShareShortcuts.CHANNEL, "takeOpen"))

        // Once the activity runs, a new open intent is sent to Dart as an open call instead of
        // being held, so takeOpen stays null.
        controller.newIntent(Intent(ShareShortcuts.OPEN_ACTION).putExtra(ShareShortcuts.EXTRA_ID, "chat_u9"))
        assertEquals(listOf("open" to "chat_u9"), a.sentTo(ShareShortcuts.CHANNEL))
        assertNull(a.dart.ask(ShareShortcuts.CHANNEL, "takeOpen"))
    }

    @Test fun deepLinks() {
        val controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse("trulyone://friend/42")))
        val a = controller.get()
        assertEquals("trulyone://friend/42", a.dart.ask(MainActivity.LINKS_CHANNEL, "takeLink"))
        assertNull(a.dart.ask(MainActivity.LINKS_CHANNEL, "takeLink"))

        // The https link sends nothing; the later trulyone link is sent as a link call rather than
        // held.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/x")))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("trulyone://join/7")))
        assertEquals(listOf("link" to "trulyone://join/7"), a.sentTo(MainActivity.LINKS_CHANNEL))
        assertNull(a.dart.ask(MainActivity.LINKS_CHANNEL, "takeLink"))
    }

    @Test fun lockScreen() {
        val controller = launch()
        val a = shadowOf(controller.get())
        assertFalse(a.showWhenLocked)
        // Only a Boolean true turns both flags on; the string "true" turns them off.
        controller.get().dart.ask(MainActivity.CHANNEL, "overLockScreen", true)
        assertTrue(a.showWhenLocked && a.turnScreenOn)
        controller.get().dart.ask(MainActivity.CHANNEL, "overLockScreen", "true")
        assertFalse(a.showWhenLocked || a.turnScreenOn)

        // A call answer action id or a call open payload in the intent also puts the activity over
        // the lock screen; a chat payload does not.
        controller.newIntent(Intent().putExtra("actionId", "call:answer:5:c1"))
        assertTrue(a.showWhenLocked && a.turnScreenOn)
        assertTrue(shadowOf(launch(Intent().putExtra("payload", "call:open:5:c1")).get()).showWhenLocked)
        assertFalse(shadowOf(launch(Intent().putExtra("payload", "chat:5")).get()).showWhenLocked)
    }

    @Test fun pictureInPicture() {
        val a = launch().get()
        val pip = Shadow.extract<PipParams>(a)
        // Sends pip with the given allowed value and size, and returns the params the activity set
        // in answer.
        fun offer(allowed: Any?, width: Int, height: Int): PictureInPictureParams {
            a.dart.ask("melrozo/call_service", "pip", mapOf("allowed" to allowed, "width" to width, "height" to height))
            return pip.last!!
        }
        // 9 by 16 is 0.5625, kept as 562/1000; 1 by 3 and 30 by 1 come back as 420/1000 and
        // 2380/1000, so the ratio is held between those bounds, and a zero size gets the upper
        // bound.
        assertEquals(Rational(562, 1000), offer(true, 9, 16).aspectRatio)
        assertTrue(pip.last!!.isAutoEnterEnabled)
        assertEquals(Rational(420, 1000), offer(true, 1, 3).aspectRatio)
        assertEquals(Rational(2380, 1000), offer(true, 30, 1).aspectRatio)
        assertEquals(Rational(2380, 1000), offer(true, 0, 0).aspectRatio)
        // Auto-enter needs a Boolean true; the string yes leaves it off.
        assertFalse(offer("yes", 16, 9).isAutoEnterEnabled)

        // Entering picture-in-picture sends pipChanged true to Dart; stop then turns auto-enter
        // off, sets the ratio to 1777/1000, which is 16 by 9 cut to thousandths, and leaves the
        // activity out of picture-in-picture.
        a.enterPictureInPictureMode(pip.last!!)
        a.onPictureInPictureModeChanged(true, Configuration())
        assertEquals(listOf("pipChanged" to true), a.sentTo("melrozo/call_service"))
        a.dart.ask("melrozo/call_service", "stop")
        assertFalse(pip.last!!.isAutoEnterEnabled)
        assertEquals(Rational(1777, 1000), pip.last!!.aspectRatio)
        assertFalse(a.isInPictureInPictureMode)
    }
}
