/*
 * Stands in for Android's contacts provider (ContactsContract.AUTHORITY), a system app that
 * Robolectric lacks: raw contacts and their data rows on an in-memory SQLite database, one per
 * provider instance. Data rows are read through a view that adds their raw contact's
 * contact_id, account and deleted columns. Deletes remove rows at once (with the data rows of a
 * removed raw contact), as for a sync adapter. applyBatch is ContentProvider's own.
 */
package com.android.providers.contacts

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts

class ContactsProvider : ContentProvider() {
    private lateinit var helper: SQLiteOpenHelper
    private val db: SQLiteDatabase get() = helper.writableDatabase

    override fun onCreate(): Boolean {
        helper = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT)")
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "contact_id INTEGER, account_type TEXT, account_name TEXT, " +
                    "deleted INTEGER NOT NULL DEFAULT 0)")
                // data1..data14 hold text (numbers bound as text compare equal); data15 keeps blobs.
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "raw_contact_id INTEGER NOT NULL, mimetype TEXT, " +
                    (1..14).joinToString("") { "data$it TEXT, " } + "data15 BLOB)")
                db.execSQL("CREATE VIEW view_data AS SELECT data.*, contact_id, account_type, " +
                    "account_name, deleted FROM data JOIN raw_contacts ON raw_contacts._id = raw_contact_id")
                db.execSQL("CREATE TRIGGER raw_contacts_deleted AFTER DELETE ON raw_contacts " +
                    "BEGIN DELETE FROM data WHERE raw_contact_id = OLD._id; END")
            }

            override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {}
        }
        return true
    }

    private fun isRaw(uri: Uri) = when (matcher.match(uri)) {
        RAW -> true
        DATA -> false
        else -> throw IllegalArgumentException("Unknown URI $uri")
    }

    override fun getType(uri: Uri): String =
        if (isRaw(uri)) RawContacts.CONTENT_TYPE else Data.CONTENT_TYPE

    /** A raw contact gets an aggregate of its own unless contact_id joins it to one (aggregation). */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values ?: ContentValues())
        if (!isRaw(uri)) return ContentUris.withAppendedId(uri, db.insertOrThrow("data", null, v))
        if (!v.containsKey(RawContacts.CONTACT_ID))
            v.put(RawContacts.CONTACT_ID, db.insertOrThrow("contacts", "_id", ContentValues()))
        return ContentUris.withAppendedId(uri, db.insertOrThrow("raw_contacts", null, v))
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?,
    ): Cursor = db.query(if (isRaw(uri)) "raw_contacts" else "view_data",
        projection, selection, selectionArgs, null, null, sortOrder)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        if (isRaw(uri)) db.update("raw_contacts", values, selection, selectionArgs)
        else db.update("data", values, dataRows(selection), selectionArgs)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        if (isRaw(uri)) db.delete("raw_contacts", selection, selectionArgs)
        else db.delete("data", dataRows(selection), selectionArgs)

    // Data rows are selected through the view, so a selection may name the raw contact's columns.
    private fun dataRows(selection: String?) =
        "_id IN (SELECT _id FROM view_data" + (selection?.let { " WHERE $it" } ?: "") + ")"

    private companion object {
        const val RAW = 1
        const val DATA = 2
        val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW)
            addURI(ContactsContract.AUTHORITY, "data", DATA)
        }
    }
}
