/*
 * Stands in for Android's external storage documents provider (authority
 * com.android.externalstorage.documents), a host part that Robolectric lacks: serves the files
 * under the external storage directory as documents "primary:<relative path>" through
 * DocumentsContract's document, tree and children URIs, with the columns, the reading and the
 * MIME types that the folder media plugin uses.
 */
package com.android.externalstorage

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException

class ExternalStorageProvider : ContentProvider() {

    override fun onCreate() = true

    /**
     * One row for a document URI, one per entry for a children URI, with the asked columns;
     * null for a document that is not there, as the real one answers.
     */
    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?,
    ): Cursor? {
        val file = file(uri)
        if (!file.exists()) return null
        val cols = requireNotNull(projection)
        val files = if (uri.lastPathSegment == "children") file.listFiles().orEmpty().toList() else listOf(file)
        return MatrixCursor(cols).apply {
            for (f in files) addRow(cols.map { column(f, it) })
        }
    }

    /** Opens the document for reading, whatever the mode: nothing here writes. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = file(uri).takeIf { it.exists() }?.let(::mime)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()

    private fun file(uri: Uri): File {
        val id = DocumentsContract.getDocumentId(uri)
        if (!id.startsWith(PRIMARY)) throw FileNotFoundException("no volume for $id")
        return File(base, id.removePrefix(PRIMARY))
    }

    private val base get() = Environment.getExternalStorageDirectory()

    private fun column(f: File, name: String): Any? = when (name) {
        Document.COLUMN_DOCUMENT_ID -> PRIMARY + f.relativeTo(base).path
        Document.COLUMN_DISPLAY_NAME -> f.name
        Document.COLUMN_MIME_TYPE -> mime(f)
        Document.COLUMN_LAST_MODIFIED -> f.lastModified()
        Document.COLUMN_SIZE -> f.length()
        else -> null
    }

    private fun mime(f: File): String = if (f.isDirectory) Document.MIME_TYPE_DIR
        else MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.extension.lowercase()) ?: "application/octet-stream"

    companion object {
        private const val PRIMARY = "primary:"
    }
}
