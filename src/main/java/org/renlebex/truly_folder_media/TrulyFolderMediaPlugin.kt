/*
 * Exposes a Flutter method channel that lets Dart pick a folder through the Storage Access
 * Framework, keep read access to it across restarts, and then list, thumbnail, measure and copy
 * the images and videos inside it. Calls arrive in handle; quick ones answer inline, while storage
 * and decoding work goes through background, which runs it on a two-thread pool and posts the
 * answer back to the main looper. The folder picker spans two callbacks: grant stores the caller's
 * result in pending, and onActivityResult completes it, so only one pick can be outstanding at a
 * time. The engine attachment supplies the context every call needs, and the activity attachment
 * supplies the activity the picker needs.
 */
package org.renlebex.truly_folder_media

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max

/**
 * Reads images and videos from user-granted folder trees (SAF).
 *
 * Channel: `melrozo/folder_media`
 *   grant({hint: screenshots|camera|...})
 *       -> {uri, name} | null   (hint pre-points the picker; the user still confirms)
 *   persisted(): List<String>    granted trees that are still readable
 *   list({trees: [String,...], limit?})
 *       -> [{uri, name, mime, modified, size, tree}] newest-first, images+video only
 *   copy({uri, name?})
 *       -> String        local path under cacheDir/folder_media; files older than 24h
 *                        are deleted on each copy
 *   videoLength({uri}) -> Long?
 *   thumbnail({uri, size?})
 *       -> ByteArray?    in-memory JPEG; null when nothing can be decoded
 *   release({uri})
 */
class TrulyFolderMediaPlugin : FlutterPlugin, ActivityAware, PluginRegistry.ActivityResultListener {

    /**
     * Application context from the engine; while it is null, handle rejects every call with an
     * error.
     */
    private var context: Context? = null
    private var channel: MethodChannel? = null
    /**
     * Current activity binding; while it is null, grant answers null instead of opening the
     * picker.
     */
    private var binding: ActivityPluginBinding? = null
    /**
     * Result of the grant call that is waiting for the picker; non-null means a pick is in flight,
     * and it is cleared before being completed so that result is answered once.
     */
    private var pending: MethodChannel.Result? = null

    /**
     * Two worker threads, so at most two background calls run at once and the rest queue in order
     * of arrival.
     */
    private val io: ExecutorService = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(engine: FlutterPlugin.FlutterPluginBinding) {
        context = engine.applicationContext
        channel = MethodChannel(engine.binaryMessenger, CHANNEL).also {
            it.setMethodCallHandler { call, result -> handle(call, result) }
        }
    }

    override fun onDetachedFromEngine(engine: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        context = null
        io.shutdown()
    }

    /**
     * Registering the listener is what routes the picker's result back to onActivityResult.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.binding = binding
        binding.addActivityResultListener(this)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) =
        onAttachedToActivity(binding)

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onDetachedFromActivity() {
        binding?.removeActivityResultListener(this)
        binding = null
    }

    /**
     * Dispatches one call by method name, with defaults for missing arguments: empty hint, limit
     * 30, size 192, name "media". Every branch answers the result exactly once, either directly or
     * through background.
     */
    private fun handle(call: MethodCall, result: MethodChannel.Result) {
        val ctx = context
        if (ctx == null) {
            result.error(TAG, "no context", null)
            return
        }
        when (call.method) {
            "grant" -> grant(call.argument<String>("hint") ?: "", result)
            "persisted" -> background(result) { persisted(ctx) }
            "list" -> background(result) {
                list(ctx, call.argument<List<String>>("trees") ?: emptyList(),
                    call.argument<Int>("limit") ?: 30)
            }
            "thumbnail" -> background(result) {
                // The URI is parsed inside the block, so any exception the parse throws is
                // reported through result.error rather than escaping the pool thread.
                thumbnail(ctx, Uri.parse(call.argument<String>("uri")), call.argument<Int>("size") ?: 192)
            }
            "videoLength" -> background(result) {
                videoLength(ctx, Uri.parse(call.argument<String>("uri")))
            }
            "copy" -> background(result) {
                copy(ctx, Uri.parse(call.argument<String>("uri")), call.argument<String>("name") ?: "media")
            }
            "release" -> {
                // Revoking is best effort: an unknown or already released URI is ignored, and the
                // call still reports true.
                try {
                    ctx.contentResolver.releasePersistableUriPermission(
                        Uri.parse(call.argument<String>("uri")),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                } catch (_: Exception) {}
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Runs block on the io pool and then answers on the main thread, where channel results must be
     * delivered. A thrown Exception becomes result.error carrying the message, or the exception's
     * simple class name when the message is null.
     */
    private fun background(result: MethodChannel.Result, block: () -> Any?) {
        io.execute {
            val outcome = try {
                Result.success(block())
            } catch (e: Exception) {
                Result.failure(e)
            }
            main.post {
                outcome.fold(
                    { result.success(it) },
                    { result.error(TAG, it.message ?: it.javaClass.simpleName, null) }
                )
            }
        }
    }

    // ── grant ──

    /** Guesstimate folder for the picker to open at; the user still has to confirm. */
    private fun likelyFolder(hint: String): String? {
        val ext = Environment.getExternalStorageDirectory()
        val candidates = when (hint) {
            "screenshots" -> listOf("Pictures/Screenshots", "DCIM/Screenshots")
            "camera" -> listOf("DCIM/Camera")
            else -> emptyList()
        }
        // Prefers a candidate that exists under external storage, otherwise still returns the
        // first candidate, and returns null for any other hint. Example: for "screenshots" with
        // only DCIM/Screenshots present it returns "DCIM/Screenshots"; with neither present it
        // returns "Pictures/Screenshots".
        return candidates.firstOrNull { File(ext, it).isDirectory } ?: candidates.firstOrNull()
    }

    private fun grant(hint: String, result: MethodChannel.Result) {
        val activity = binding?.activity
        if (activity == null) {
            result.success(null)
            return
        }
        // A second grant while one is pending gets null at once, and the first caller's result is
        // left untouched.
        if (pending != null) {
            result.success(null)
            return
        }
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            // The persistable flag is what allows takePersistableUriPermission to succeed in
            // onActivityResult.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            likelyFolder(hint)?.let { path ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The initial location is set only on API 26 and later; its document id has
                    // the form "primary:<relative path>", e.g. "primary:DCIM/Camera".
                    putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                        DocumentsContract.buildDocumentUri(STORAGE, "primary:$path"))
                }
            }
        }
        // pending is set before the activity starts, so a result delivered at any point afterwards
        // finds it.
        pending = result
        try {
            activity.startActivityForResult(intent, CODE)
        } catch (_: Exception) {
            pending = null
            result.success(null)  // no picker available
        }
    }

    /**
     * Claims every result carrying this request code, even when nothing is pending; other codes
     * return false so they pass on to other listeners.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != CODE) return false
        val result = pending ?: return true
        pending = null
        val uri = data?.data
        val ctx = context
        if (resultCode != Activity.RESULT_OK || uri == null || ctx == null) {
            result.success(null)
            return true
        }
        try {
            // Holding the persistable permission is what lets persisted and list read the tree
            // after restarts; if taking it fails, the pick is reported as null, like a cancel.
            ctx.contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (_: Exception) {
            result.success(null)
            return true
        }
        result.success(mapOf("uri" to uri.toString(), "name" to folderName(uri)))
        return true
    }

    private fun folderName(tree: Uri): String = try {
        val docId = DocumentsContract.getTreeDocumentId(tree)  // primary:Pictures/Screenshots
        // Takes the last path segment of the document id; a volume root such as "primary:" leaves
        // an empty string and so yields "Folder".
        docId.substringAfter(':').trimEnd('/').substringAfterLast('/').ifEmpty { "Folder" }
    } catch (_: Exception) {
        "Folder"
    }

    // ── persisted ──

    private fun persisted(ctx: Context): List<String> =
        ctx.contentResolver.persistedUriPermissions
            .filter { it.isReadPermission }
            .map { it.uri }
            .filter { tree ->
                // Keep only trees whose root document can still be queried.
                try {
                    val docUri = DocumentsContract.buildDocumentUriUsingTree(
                        tree, DocumentsContract.getTreeDocumentId(tree))
                    // A null cursor or an empty one drops the tree, the same as a thrown
                    // exception; use closes the cursor on every path.
                    ctx.contentResolver.query(docUri,
                        arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID),
                        null, null, null)?.use { it.moveToFirst() } ?: false
                } catch (_: Exception) {
                    false
                }
            }
            .map { it.toString() }

    // ── list ──

    private fun list(ctx: Context, trees: List<String>, limit: Int): List<Map<String, Any?>> {
        // Only the direct children of each tree are queried, with no descent into subfolders.
        // Results from all trees are merged into one list before sorting.
        val out = ArrayList<Map<String, Any?>>()
        // The order of these columns fixes the cursor indexes 0 to 4 read below.
        val cols = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_SIZE,
        )
        for (treeStr in trees) {
            val tree = Uri.parse(treeStr)
            val children = try {
                DocumentsContract.buildChildDocumentsUriUsingTree(
                    tree, DocumentsContract.getTreeDocumentId(tree))
            } catch (_: Exception) {
                // A string that is not a tree URI is skipped without failing the whole call.
                continue
            }
            try {
                ctx.contentResolver.query(children, cols, null, null, null)?.use { c ->
                    while (c.moveToNext()) {
                        val mime = c.getString(2) ?: continue
                        // Subfolders are dropped here too, since their MIME type starts with
                        // neither "image/" nor "video/".
                        if (!(mime.startsWith("image/") || mime.startsWith("video/"))) continue
                        val name = c.getString(1) ?: "media"
                        // Hide dotfiles.
                        if (name.startsWith(".")) continue
                        // Each uri is built under its tree so it stays covered by that tree's
                        // persisted grant; "tree" echoes the caller's string unchanged, and a
                        // missing modified or size becomes 0, which sorts last.
                        out.add(mapOf(
                            "uri" to DocumentsContract.buildDocumentUriUsingTree(
                                tree, c.getString(0)).toString(),
                            "name" to name,
                            "mime" to mime,
                            "modified" to if (c.isNull(3)) 0L else c.getLong(3),
                            "size" to if (c.isNull(4)) 0L else c.getLong(4),
                            "tree" to treeStr,
                        ))
                    }
                }
            } catch (_: Exception) {
                // this tree is unreadable right now; skip, others still count
            }
        }
        // Sorting runs after all trees are collected, so limit keeps the newest overall rather
        // than per tree; e.g. trees holding 20 and 25 items with limit 30 return the 30 newest of
        // the 45.
        out.sortByDescending { it["modified"] as Long }
        return if (out.size > limit) out.subList(0, limit).toList() else out
    }

    // ── thumbnail ──

    private fun thumbnail(ctx: Context, uri: Uri, size: Int): ByteArray? {
        // Tries the provider's own thumbnail first, then falls back to decodeSmall; whichever
        // bitmap results is JPEG-encoded at quality 80 and recycled once its bytes are taken.
        val bmp = try {
            DocumentsContract.getDocumentThumbnail(ctx.contentResolver, uri, Point(size, size), null)
        } catch (_: Exception) {
            null
        } ?: decodeSmall(ctx, uri, size) ?: return null
        val bytes = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, bytes)
        bmp.recycle()
        return bytes.toByteArray()
    }

    /**
     * Videos yield their frame at time 0. Images are decoded in two passes: the first reads only
     * the bounds, which consumes the stream, so a second stream is opened for the real decode at
     * the chosen sample size.
     */
    private fun decodeSmall(ctx: Context, uri: Uri, size: Int): Bitmap? {
        val mime = try {
            ctx.contentResolver.getType(uri)
        } catch (_: Exception) {
            null
        }.orEmpty()
        if (mime.startsWith("video/")) {
            val mmr = MediaMetadataRetriever()
            return try {
                mmr.setDataSource(ctx, uri)
                val frame = mmr.getFrameAtTime(0) ?: return null
                scaled(frame, size)
            } catch (_: Exception) {
                null
            } finally {
                mmr.release()
            }
        }
        return try {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            ctx.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, opts)
            }
            var sample = 1
            // Doubles the sample while halving once more still leaves both sides at least size.
            // Example: 4000x3000 with size 192 stops at sample 8, since 16 would give a height of
            // 187, so about 500x375 is decoded. If the bounds pass fails, outWidth stays negative
            // and the sample stays 1.
            while (opts.outWidth / (sample * 2) >= size && opts.outHeight / (sample * 2) >= size) {
                sample *= 2
            }
            val real = BitmapFactory.Options().apply { inSampleSize = sample }
            val bmp = ctx.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, real)
            } ?: return null
            scaled(bmp, size)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Caps the longest side at twice size while keeping the aspect ratio, with each side at least
     * 1 pixel; smaller bitmaps come back unchanged. Continuing the example, 500x375 has 500 over
     * 384, so the factor is 0.768 and the result is 384x288.
     */
    private fun scaled(bmp: Bitmap, size: Int): Bitmap {
        val longest = max(bmp.width, bmp.height)
        if (longest <= size * 2) return bmp
        val factor = (size * 2f) / longest
        val out = Bitmap.createScaledBitmap(
            bmp, (bmp.width * factor).toInt().coerceAtLeast(1),
            (bmp.height * factor).toInt().coerceAtLeast(1), true)
        // createScaledBitmap may return the same instance, so the source is recycled only when a
        // new bitmap was made.
        if (out != bmp) bmp.recycle()
        return out
    }

    // ── videoLength ──

    private fun videoLength(ctx: Context, uri: Uri): Long? {
        // Returns the duration metadata parsed as a Long, or null when the source cannot be
        // opened, the key is absent or the value is not numeric; the finally block releases the
        // retriever on every path.
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(ctx, uri)
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        } catch (_: Exception) {
            null
        } finally {
            mmr.release()
        }
    }

    // ── copy ──

    private fun copy(ctx: Context, uri: Uri, name: String): String {
        // Each call first prunes files older than 24 hours from the shared folder, so a path
        // returned earlier is removed by a later copy once it passes that age.
        val dir = File(ctx.cacheDir, "folder_media").apply { mkdirs() }
        val cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
        dir.listFiles()?.forEach { if (it.lastModified() < cutoff) it.delete() }

        // Characters that many file systems reject become "_", so "a/b:c.jpg" becomes "a_b_c.jpg";
        // an empty name becomes "media".
        val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifEmpty { "media" }
        // The millisecond timestamp prefix keeps separate copies of the same name apart.
        val file = File(dir, "${System.currentTimeMillis()}_$safe")
        // A null input stream becomes an exception, which background reports as an error; the
        // output file is only created once input is open.
        ctx.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { input.copyTo(it) }
        } ?: throw IllegalStateException("cannot read $uri")
        return file.absolutePath
    }

    companion object {
        private const val TAG = "folder_media"
        /**
         * Request code that onActivityResult matches to recognise the picker's result.
         */
        private const val CODE = 7451
        /**
         * Authority of the external storage documents provider, used to build the picker's initial
         * location.
         */
        private const val STORAGE = "com.android.externalstorage.documents"
        private const val CHANNEL = "melrozo/folder_media"
    }
}
