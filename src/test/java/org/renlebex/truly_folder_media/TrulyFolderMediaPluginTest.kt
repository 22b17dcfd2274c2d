/*
 * Robolectric tests of the "melrozo/folder_media" channel on a launched MainActivity. The stub
 * ExternalStorageProvider serves files under the external storage directory as "primary:"
 * documents. Tests create files and get tree access either through the channel's folder picker,
 * answered by pick, or by taking a persistable permission directly. They then call the channel and
 * check its replies against the files, cache and persisted grants. A grant reply stays pending
 * until the picker's result is delivered and the main looper idles.
 */
package org.renlebex.truly_folder_media

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import com.android.externalstorage.ExternalStorageProvider
import com.melrozo.friends.MainActivity
import com.melrozo.friends.ask
import com.melrozo.friends.dart
import com.melrozo.friends.launch
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class TrulyFolderMediaPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val resolver = app.contentResolver
    private lateinit var activity: MainActivity

    @Before fun setUp() {
        // Installs the stub provider under AUTH before launch, so the plugin's document queries
        // reach it.
        Robolectric.setupContentProvider(ExternalStorageProvider::class.java, AUTH)
        activity = launch().get()
    }

    /**
     * Tree and document URIs use "primary:" plus the path relative to external storage, the id
     * form the stub resolves to a file.
     */
    private fun tree(dir: String) = DocumentsContract.buildTreeDocumentUri(AUTH, "primary:$dir")
    private fun doc(dir: String, name: String) =
        DocumentsContract.buildDocumentUriUsingTree(tree(dir), "primary:$dir/$name").toString()
    /**
     * Writes the file with its parent folders and sets the last-modified time that list sorts by;
     * the defaults are 1000 and one byte.
     */
    private fun file(path: String, modified: Long = 1000, bytes: ByteArray = byteArrayOf(1)) =
        File(Environment.getExternalStorageDirectory(), path).apply {
            parentFile!!.mkdirs(); writeBytes(bytes); setLastModified(modified)
        }
    /**
     * Takes the persistable permission as a completed pick would, and gives back the tree URI.
     */
    private fun grant(dir: String, mode: Int = FLAG_GRANT_READ_URI_PERMISSION) =
        tree(dir).also { resolver.takePersistableUriPermission(it, mode) }
    private fun ask(method: String, vararg args: Pair<String, Any?>) = activity.dart.ask(CH, method, mapOf(*args))
    @Suppress("UNCHECKED_CAST")
    private fun list(vararg trees: Any, limit: Int = 30) =
        ask("list", "trees" to trees.map { "$it" }, "limit" to limit) as List<Map<String, Any?>>
    /** The user answers the picker; gives the picker's intent. */
    private fun pick(code: Int, tree: Uri?): Intent {
        val shadow = shadowOf(activity)
        // Delivers the user's answer to the picker the plugin started, then idles the main looper
        // so the result listener runs and the pending grant reply is answered.
        val picker = shadow.nextStartedActivityForResult.intent
        shadow.receiveResult(picker, code, Intent().setData(tree))
        shadowOf(Looper.getMainLooper()).idle()
        return picker
    }

    @Test fun picksAFolderAndCopiesMediaFromIt() {
        file("DCIM/Camera/a.jpg", bytes = "abc".toByteArray())
        // The grant reply stays pending until pick answers the picker; its value then holds the
        // granted tree's uri.
        val reply = activity.dart.call(CH, "grant", mapOf("hint" to "camera"))
        pick(RESULT_OK, tree("DCIM/Camera"))
        val item = list((reply.value as Map<*, *>)["uri"]!!)[0]
        assertEquals("abc", File(ask("copy", "uri" to item["uri"]) as String).readText())
    }

    @Test fun grantOpensThePickerAtTheHintedFolderAndHoldsThePick() {
        File(Environment.getExternalStorageDirectory(), "DCIM/Screenshots").mkdirs()
        val reply = activity.dart.call(CH, "grant", mapOf("hint" to "screenshots"))
        // A second grant while the first picker is open is answered null at once.
        val second = activity.dart.call(CH, "grant", mapOf("hint" to "camera"))
        assertTrue(second.answered); assertNull(second.value)
        val picker = pick(RESULT_OK, tree("DCIM/Screenshots"))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        assertEquals(FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION, picker.flags)
        // The "screenshots" hint sets the picker's initial URI to the DCIM/Screenshots document, a
        // folder created before the call.
        assertEquals(DocumentsContract.buildDocumentUri(AUTH, "primary:DCIM/Screenshots"),
            picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri::class.java))
        assertEquals(mapOf("uri" to "${tree("DCIM/Screenshots")}", "name" to "Screenshots"), reply.value)
        // The pick is kept as a persisted read grant on the tree.
        assertTrue(resolver.persistedUriPermissions.single { it.uri == tree("DCIM/Screenshots") }.isReadPermission)

        val cancelled = activity.dart.call(CH, "grant", mapOf("hint" to "camera"))
        // A cancelled pick answers null.
        pick(RESULT_CANCELED, null)
        assertTrue(cancelled.answered); assertNull(cancelled.value)
    }

    @Test fun persistedListsTheGrantedTreesStillReadable() {
        listOf("Kept", "Gone", "Written").forEach { File(Environment.getExternalStorageDirectory(), it).mkdirs() }
        val kept = grant("Kept")
        grant("Gone")
        // Kept stays listed. Gone is dropped once its folder is deleted, and Written holds only a
        // write grant, so neither is readable.
        grant("Written", Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        File(Environment.getExternalStorageDirectory(), "Gone").delete()
        assertEquals(listOf("$kept"), ask("persisted"))
    }

    @Test fun listAnswersNewestMediaAcrossTreesWithoutDotfiles() {
        file("A/a.png", 3000, ByteArray(7))
        file("A/b.mp4", 1000)
        file("A/.hidden.jpg", 5000)
        file("A/notes.txt", 4000)
        file("A/sub/x.jpg", 6000)
        file("B/c.jpg", 2000)
        file("B/d.jpg", 500)
        // From A only a.png and b.mp4 count; the dotfile, the text file and the file in sub are
        // left out, and "not a tree" adds nothing. Merged newest first the order is a.png 3000,
        // c.jpg 2000, b.mp4 1000, d.jpg 500, and the limit of 3 drops d.jpg.
        val items = list(grant("A"), "not a tree", grant("B"), limit = 3)
        assertEquals(listOf("a.png", "c.jpg", "b.mp4"), items.map { it["name"] })
        // Each item carries the document uri, name, MIME type from the extension, modification
        // time, byte size (7 here) and the tree it came from.
        assertEquals(mapOf("uri" to doc("A", "a.png"), "name" to "a.png", "mime" to "image/png",
            "modified" to 3000L, "size" to 7L, "tree" to "${tree("A")}"), items[0])
        assertEquals("video/mp4", items[2]["mime"])
    }

    @Test fun thumbnailAnswersJpegForAnImage() {
        val png = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
        file("P/a.png", bytes = png)
        val jpeg = ask("thumbnail", "uri" to doc("P", "a.png")) as ByteArray
        // FF D8 opens a JPEG stream, so the PNG was re-encoded. The 600 by 400 source comes back
        // at 300 by 200, keeping its aspect.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
        val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(300 to 200, bmp.width to bmp.height)
        // A document with no file answers null.
        assertNull(ask("thumbnail", "uri" to doc("P", "gone.jpg")))
    }

    @Test fun videoLengthAnswersTheMediaDuration() {
        val uri = doc("V", "a.mp4")
        // The shadow answers metadata for the registered data source without any file; b.mp4 has
        // no metadata and answers null.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(uri)), METADATA_KEY_DURATION, "4200")
        assertEquals(4200L, ask("videoLength", "uri" to uri))
        assertNull(ask("videoLength", "uri" to doc("V", "b.mp4")))
    }

    @Test fun copyWritesUnderCacheWithASafeName() {
        // A cached file with a modification time of 0 is expected to be gone after the next copy.
        val stale = File(app.cacheDir, "folder_media/old").apply { parentFile!!.mkdirs(); writeText("x"); setLastModified(0) }
        file("C/a.jpg", bytes = "abc".toByteArray())
        // Each of /, : and * in the requested name becomes _, and the result follows a prefix and
        // an underscore, so "a/b:c*.jpg" ends as "_a_b_c_.jpg".
        val copied = File(ask("copy", "uri" to doc("C", "a.jpg"), "name" to "a/b:c*.jpg") as String)
        assertEquals(File(app.cacheDir, "folder_media"), copied.parentFile)
        assertTrue(copied.name.endsWith("_a_b_c_.jpg"))
        assertEquals("abc", copied.readText())
        assertFalse(stale.exists())
    }

    @Test fun releaseDropsTheGrant() {
        // Release answers true and leaves no persisted grant.
        assertEquals(true, ask("release", "uri" to "${grant("R")}"))
        assertTrue(resolver.persistedUriPermissions.isEmpty())
    }

    private companion object {
        /**
         * AUTH matches the stub provider's authority; CH names the channel the tests call.
         */
        const val AUTH = "com.android.externalstorage.documents"
        const val CH = "melrozo/folder_media"
    }
}
