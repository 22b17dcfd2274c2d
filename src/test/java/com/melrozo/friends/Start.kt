package com.melrozo.friends

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (README): MainActivity launched under Robolectric with a trulyone:// link, given
 * as -Dlink=..., and Dart's part played only so far as to take that link.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        val link = System.getProperty("link") ?: "trulyone://friend/42"
        val app = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link))).get()
        println("channels: " + app.dart.channels.sorted().joinToString(", "))
        println("link: " + app.dart.ask(MainActivity.LINKS_CHANNEL, "takeLink"))
    }
}
