/*
 * Turns a list of entry maps into dynamic, long-lived shortcuts and replaces the app's published
 * set with them. publish builds one shortcut per usable entry, adds a copy-to-clipboard shortcut
 * at a position chosen from the built list, trims to the system limit, removes long-lived
 * shortcuts that fell out, and then publishes. build picks an icon from symbolIcon or personIcon;
 * personIcon relies on decode for photos and initials for text. Every icon is a SIZE-square
 * bitmap, and no state is kept between calls.
 */
package com.melrozo.friends

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

/**
 * Publishes the app's entries as dynamic, long-lived shortcuts, which show up
 * on a launcher-icon long-press and as direct share targets.
 *
 * Entries whose id starts with `chat_u` also carry a [Person], so the share
 * sheet can present them as conversations.
 */
object ShareShortcuts {

    const val CHANNEL = "melrozo/share_shortcuts"

    /** Intent extra carrying the shortcut id. */
    const val EXTRA_ID = "shortcut"

    /** Intent action used to open a shortcut in [MainActivity]. */
    const val OPEN_ACTION = "com.melrozo.friends.OPEN_SHORTCUT"

    /** Share-target categories. */
    private const val CHAT_CATEGORY = "com.melrozo.friends.category.SHARE_CHAT"
    private const val BROADCAST_CATEGORY =
        "com.melrozo.friends.category.SHARE_BROADCAST"

    /** Icon bitmap edge in pixels. */
    private const val SIZE = 216

    /** Avatar backgrounds for entries without a photo. */
    private val COLOURS = intArrayOf(
        0xFF1E88E5.toInt(), 0xFF43A047.toInt(), 0xFF8E24AA.toInt(), 0xFFE53935.toInt(),
        0xFF00897B.toInt(), 0xFFF4511E.toInt(), 0xFF3949AB.toInt(), 0xFF6D4C41.toInt(),
    )

    /** Shortcut ids that get a symbol icon instead of an avatar. */
    const val BROADCAST_ID = "broadcast"
    private const val ALL_DEVICES_ID = "self_all"
    private const val THIS_DEVICE_ID = "self_device"

    /** Background for the user's own device entries. */
    private const val YOURSELF_COLOUR = 0xFF546E7A.toInt()

    /** Brand magenta for the copy-to-clipboard shortcut. */
    private const val TRULY_MAGENTA = 0xFFC21CDA.toInt()

    /** Background for the broadcast tile. */
    private const val BROADCAST_COLOUR = 0xFFFF6F00.toInt()

    /**
     * Maps the given entries to shortcuts and publishes them all at once.
     *
     * Entries without an id or a non-blank label are dropped.
     */
    fun publish(context: Context, items: List<Map<*, *>>): Boolean {
        // The per-activity limit from the system; coerceAtLeast(1) makes sure take(cap) keeps at
        // least one shortcut even if the system reports zero.
        val cap = ShortcutManagerCompat.getMaxShortcutCountPerActivity(context)
            .coerceAtLeast(1)
        val shortcuts = mutableListOf<ShortcutInfoCompat>()
        // Ranked by list position, so a skipped entry leaves a gap in the ranks.
        items.forEachIndexed { index, item ->
            build(context, item, index)?.let(shortcuts::add)
        }
        // The copy shortcut goes right after broadcast, else after the last
        // "self_" entry, else first; it is placed before the list is capped.
        val broadcastIdx = shortcuts.indexOfFirst { it.id == BROADCAST_ID }
        val groups = shortcuts.filter { it.id.startsWith("self_") }
        val insertAfterIdx = when {
            broadcastIdx >= 0 -> broadcastIdx
            groups.isNotEmpty() -> shortcuts.indexOf(groups.last())
            else -> -1
        }
        // Copy's rank equals its list index, but the entries after it keep their earlier ranks. If
        // the insertion index is cap or more, the take that follows drops copy.
        shortcuts.add(insertAfterIdx + 1, copyShortcut(context, insertAfterIdx + 1))
        val finalList = shortcuts.take(cap)
        // Long-lived shortcuts that drop out of the list have to be removed
        // explicitly.
        val ids = finalList.map { it.id }.toSet()
        // This reads the currently published dynamic ids before setDynamicShortcuts replaces them,
        // because afterwards the outgoing ids would no longer be listed.
        val stale = ShortcutManagerCompat.getDynamicShortcuts(context)
            .map { it.id }
            .filter { it !in ids }
        if (stale.isNotEmpty()) {
            ShortcutManagerCompat.removeLongLivedShortcuts(context, stale)
        }
        // The Boolean from setDynamicShortcuts is passed straight back to the caller.
        return ShortcutManagerCompat.setDynamicShortcuts(context, finalList)
    }

    /** Tells the system the shortcut was used. */
    fun reportUsed(context: Context, id: String) {
        ShortcutManagerCompat.reportShortcutUsed(context, id)
    }

    fun clear(context: Context) {
        // The ids are collected before removeAllDynamicShortcuts, since afterwards they can no
        // longer be listed for the long-lived removal.
        val ids = ShortcutManagerCompat.getDynamicShortcuts(context).map { it.id }
        ShortcutManagerCompat.removeAllDynamicShortcuts(context)
        if (ids.isNotEmpty()) {
            ShortcutManagerCompat.removeLongLivedShortcuts(context, ids)
        }
    }

    private fun build(
        context: Context,
        item: Map<*, *>,
        rank: Int,
    ): ShortcutInfoCompat? {
        // A missing or non-String id drops the entry. The label is trimmed, so a label made only
        // of whitespace also drops it.
        val id = item["id"] as? String ?: return null
        val label = (item["label"] as? String)?.trim().orEmpty()
        if (label.isEmpty()) return null

        val isBroadcast = id == BROADCAST_ID
        // Three fixed ids get a symbol on a flat colour. Any other id gets an avatar, and an
        // "icon" value that is not a ByteArray counts as no photo.
        val icon = when (id) {
            ALL_DEVICES_ID -> symbolIcon(context, R.drawable.ic_all_devices, YOURSELF_COLOUR)
            BROADCAST_ID -> symbolIcon(context, R.drawable.ic_megaphone, BROADCAST_COLOUR)
            THIS_DEVICE_ID -> symbolIcon(context, R.drawable.ic_this_device, YOURSELF_COLOUR)
            else -> personIcon(id, label, item["icon"] as? ByteArray)
        }

        // All shortcuts share one action, and the id in EXTRA_ID is the only thing that tells
        // MainActivity which entry was opened.
        val intent = Intent(context, MainActivity::class.java)
            .setAction(OPEN_ACTION)
            .putExtra(EXTRA_ID, id)

        return ShortcutInfoCompat.Builder(context, id)
            .setShortLabel(label)
            .setLongLabel(label)
            .setIcon(icon)
            .setIntent(intent)
            .setLongLived(true)
            .setRank(rank)
            .setCategories(setOf(if (isBroadcast) BROADCAST_CATEGORY else CHAT_CATEGORY))
            .apply {
                // Only chat_u ids get a Person. Its key is the shortcut id and it reuses the
                // shortcut's own icon.
                if (id.startsWith("chat_u")) {
                    setPerson(
                        Person.Builder()
                            .setName(label)
                            .setKey(id)
                            .setIcon(icon)
                            .build(),
                    )
                }
            }
            .build()
    }

    private const val COPY_ID = "copy"
    private const val COPY_CATEGORY = "com.melrozo.friends.category.SHARE_COPY"

    /**
     * A copy-to-clipboard share target that opens the main screen. It is kept
     * off the launcher.
     */
    private fun copyShortcut(context: Context, rank: Int): ShortcutInfoCompat {
        // Unlike entry shortcuts, this intent uses ACTION_MAIN and carries no EXTRA_ID.
        val intent = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
        return ShortcutInfoCompat.Builder(context, COPY_ID)
            .setShortLabel("Copy to Clipboard")
            .setLongLabel("Copy to Clipboard")
            .setIcon(copyIcon(context))
            .setIntent(intent)
            .setLongLived(true)
            .setRank(rank)
            .setCategories(setOf(COPY_CATEGORY))
            .setExcludedFromSurfaces(ShortcutInfoCompat.SURFACE_LAUNCHER)
            .build()
    }

    /** The app icon with a magenta copy badge in the lower right. */
    private fun copyIcon(context: Context): IconCompat {
        val bmp = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        cv.drawColor(Color.WHITE)
        // Background and then foreground are drawn over the full square on top of white; a
        // drawable that fails to load is skipped.
        intArrayOf(R.drawable.ic_launcher_background, R.drawable.ic_launcher_foreground)
            .forEach { id ->
                ContextCompat.getDrawable(context, id)?.run {
                    setBounds(0, 0, SIZE, SIZE)
                    draw(cv)
                }
            }
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        // Badge: white ring around a magenta disc.
        val centre = SIZE * 0.66f
        // The centre is 0.66 × 216 = 142.56 px. The white circle has radius about 36.3 and the
        // magenta one 32.4, which leaves a ring about 3.9 px wide.
        cv.drawCircle(centre, centre, SIZE * 0.168f, p)
        p.color = TRULY_MAGENTA
        cv.drawCircle(centre, centre, SIZE * 0.15f, p)
        val corner = SIZE * 0.015f
        // Back sheet as an outline.
        p.color = Color.WHITE
        p.style = Paint.Style.STROKE
        p.strokeWidth = SIZE * 0.017f
        // The outline spans roughly 128.5–148.0 px horizontally and 126.4–150.1 px vertically,
        // inside the magenta disc.
        cv.drawRoundRect(SIZE * 0.595f, SIZE * 0.585f, SIZE * 0.685f, SIZE * 0.695f, corner, corner, p)
        // Front sheet, with a magenta margin that cuts into the back sheet.
        p.color = TRULY_MAGENTA
        p.style = Paint.Style.FILL
        // The magenta rectangle is 3.24 px larger on every side than the white one drawn next.
        // That border is what hides part of the back outline where the two overlap.
        cv.drawRoundRect(SIZE * 0.615f, SIZE * 0.615f, SIZE * 0.735f, SIZE * 0.745f, corner, corner, p)
        p.color = Color.WHITE
        cv.drawRoundRect(SIZE * 0.63f, SIZE * 0.63f, SIZE * 0.72f, SIZE * 0.73f, corner, corner, p)
        return IconCompat.createWithAdaptiveBitmap(bmp)
    }

    /**
     * The entry's photo cropped to a square, or its initials on a colour picked
     * from the id when there is no usable photo.
     */
    private fun personIcon(id: String, label: String, photo: ByteArray?): IconCompat {
        val bmp = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        val photoBitmap = photo?.let(::decode)
        if (photoBitmap != null) {
            // Centre crop to the shorter side. For example, a 300×200 photo gives edge 200 and
            // source rect (50, 0, 250, 200).
            val edge = minOf(photoBitmap.width, photoBitmap.height)
            val src = Rect(
                (photoBitmap.width - edge) / 2,
                (photoBitmap.height - edge) / 2,
                (photoBitmap.width - edge) / 2 + edge,
                (photoBitmap.height - edge) / 2 + edge,
            )
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            cv.drawBitmap(photoBitmap, src, Rect(0, 0, SIZE, SIZE), paint)
            cv.drawBitmap(
                photoBitmap, src,
                Rect(32, 32, SIZE - 32, SIZE - 32),
                paint,
            )
            // The decoded photo is local to this call and is no longer needed once drawn.
            photoBitmap.recycle()
        } else {
            // floorMod keeps the index in 0..7 even for a negative hashCode, so a given id always
            // maps to the same colour.
            val colour = COLOURS[Math.floorMod(id.hashCode(), COLOURS.size)]
            cv.drawColor(colour)
            val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textAlign = Paint.Align.CENTER
                textSize = SIZE * 0.24f
                typeface = Typeface.DEFAULT_BOLD
            }
            // The ascent is negative and the descent positive, so subtracting their average from
            // the midpoint lowers the baseline until the glyphs sit centred vertically.
            val y = SIZE / 2f - (text.descent() + text.ascent()) / 2f
            cv.drawText(initials(label), SIZE / 2f, y, text)
        }
        return IconCompat.createWithAdaptiveBitmap(bmp)
    }

    /** A drawable centred at a third of the icon size on a solid colour. */
    private fun symbolIcon(context: Context, drawableRes: Int, colour: Int): IconCompat {
        val bmp = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        cv.drawColor(colour)
        ContextCompat.getDrawable(context, drawableRes)?.apply {
            // The drawable is placed at 72..144 px, the middle third of the 216 px square.
            setBounds(72, 72, 72 + 72, 72 + 72)
            draw(cv)
        }
        return IconCompat.createWithAdaptiveBitmap(bmp)
    }

    /** Upper-cased first characters of the first two words, or "?" if none. */
    private fun initials(label: String): String {
        // Example: "  ann marie smith" splits into ["", "ann", "marie", "smith"]. Filtering
        // removes the empty string and taking two gives "AM". codePointAt keeps a surrogate pair
        // whole.
        val out = label.split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
            .take(2)
            .joinToString("") { word ->
                val cp = Character.codePointAt(word, 0)
                String(Character.toChars(cp)).uppercase()
            }
        // A label with no non-whitespace words yields an empty join, which becomes "?".
        return out.ifEmpty { "?" }
    }

    /**
     * Decodes with a power-of-two sample size that keeps the shorter side at
     * least [SIZE] pixels; returns null if decoding fails.
     */
    private fun decode(bytes: ByteArray): Bitmap? = try {
        // This first pass only fills outWidth and outHeight. When the bytes are unreadable these
        // stay negative, the loop never runs, and the second decode does the failing.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        var sample = 1
        // Example: a 1000×800 image gives 800/2 = 400 ≥ 216, so sample becomes 2; then 800/4 = 200
        // < 216 stops the loop. The decode is about 500×400.
        while (minOf(opts.outWidth, opts.outHeight) / (sample * 2) >= SIZE) {
            sample *= 2
        }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
            inSampleSize = sample
        })
    } catch (_: Exception) {
        // An exception thrown by either decode pass makes the result null, and personIcon then
        // falls back to initials.
        null
    }
}
