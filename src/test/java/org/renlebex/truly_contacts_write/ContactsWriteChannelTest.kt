/*
 * Robolectric tests of the "trustedmutuals/contacts_write" channel against the stub
 * ContactsProvider, whose in-memory database each setUp installs afresh. Helpers insert raw
 * contacts and data rows straight through the content resolver and read data rows back in
 * insertion order. Each test builds accounts, sends one or more channel calls and compares the
 * resulting rows. Account "ro" is registered as non-uploading, so read-only raw contacts can be
 * told apart from writable ones.
 */
package org.renlebex.truly_contacts_write

import android.content.ContentUris
import android.content.ContentValues
import android.content.SyncAdapterType
import android.database.Cursor
import android.provider.ContactsContract.AUTHORITY
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import com.android.providers.contacts.ContactsProvider
import com.melrozo.friends.ask
import com.melrozo.friends.dart
import com.melrozo.friends.launch
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowContentResolver

/**
 * MIME types of data rows; FREQ is the custom kind that writeFrequency stores.
 */
private const val NAME = "vnd.android.cursor.item/name"
private const val PHONE = "vnd.android.cursor.item/phone_v2"
private const val IM = "vnd.android.cursor.item/im"
private const val FREQ = "vnd.android.cursor.item/vnd.trustedmutuals.unifiedhubfrequency"

@RunWith(RobolectricTestRunner::class)
class ContactsWriteChannelTest {
    /**
     * A getter, so each use reads the resolver of the current application.
     */
    private val cr get() = RuntimeEnvironment.getApplication().contentResolver
    private lateinit var dart: BinaryMessenger

    @Before fun setUp() {
        Robolectric.setupContentProvider(ContactsProvider::class.java, AUTHORITY)
        // "ro" is a read-only account type
        ShadowContentResolver.setSyncAdapterTypes(arrayOf(SyncAdapterType(AUTHORITY, "ro", false, false)))
        dart = launch().get().dart
    }

    private fun ask(method: String, args: Map<String, Any>) = dart.ask("trustedmutuals/contacts_write", method, args)

    /** A raw contact of account ([type], "me"), or local if null, with (mimetype, data1 or data15 blob) rows; gives its contact id. */
    private fun raw(type: String?, vararg rows: Pair<String, Any>, contact: Long? = null, deleted: Boolean = false): Long {
        // account_name is "me" only when there is an account type; a local raw contact gets null
        // for both. Without contact, the provider makes a new aggregate; passing one joins this
        // raw contact to it.
        val id = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, ContentValues().apply {
            put("account_type", type); put("account_name", type?.let { "me" })
            contact?.let { put("contact_id", it) }; if (deleted) put("deleted", 1)
        })!!)
        // A ByteArray goes to data15 as a blob; anything else is stored as its string in data1, so
        // a group membership of 7 becomes "7".
        for ((mime, v) in rows) cr.insert(Data.CONTENT_URI, ContentValues().apply {
            put("raw_contact_id", id); put("mimetype", mime); if (v is ByteArray) put("data15", v) else put("data1", "$v")
        })
        // The contact id is read back because the provider assigns it on insert.
        return cr.query(RawContacts.CONTENT_URI, arrayOf("contact_id"), "_id = ?", arrayOf("$id"), null)!!
            .use { it.moveToFirst(); it.getLong(0) }
    }

    /** data1 of the matching data rows, or data15 as a list when it holds a blob. */
    private fun rows(sel: String, vararg args: String): List<Any> =
        cr.query(Data.CONTENT_URI, arrayOf("data1", "data15"), sel, args, "_id")!!.use { c ->
            List(c.count) { c.moveToNext(); if (c.getType(1) == Cursor.FIELD_TYPE_BLOB) c.getBlob(1).toList() else c.getString(0) }
        }

    @Test fun copiesPhoneContactsIntoAnAccount() {
        raw(null, NAME to "Ann", PHONE to "555 123 4567")
        // With no fromType the source is the local raw contacts; one contact is copied, with its
        // name and phone in that order.
        assertEquals(1, ask("copyAccount", mapOf("toType" to "g", "toName" to "me")))
        assertEquals(listOf("Ann", "555 123 4567"), rows("account_type = ? AND account_name = ?", "g", "me"))
    }

    @Test fun copyTakesListedKindsKeepsBlobsAndReportsProgress() {
        val photo = byteArrayOf(0, -1, 80, 78, 71)
        // Copying g to local, Bo's name and photo blob are copied but not his group membership.
        // The raw contact with only a membership writes nothing, and the deleted one and account h
        // are left out. The answer is therefore 1, while progress reports done 2 of total 2.
        raw("g", NAME to "Bo", "vnd.android.cursor.item/photo" to photo, "vnd.android.cursor.item/group_membership" to 7)
        raw("g", "vnd.android.cursor.item/group_membership" to 7) // nothing to copy
        raw("g", NAME to "Del", deleted = true)
        raw("h", NAME to "Cy")
        assertEquals(1, ask("copyAccount", mapOf("fromType" to "g", "fromName" to "me")))
        assertEquals(listOf("Bo", photo.toList()), rows("account_type IS NULL"))
        assertEquals(mapOf("done" to 2, "total" to 2), ask("copyProgress", mapOf()))
    }

    @Test fun copySkipsExistingContactsAndKnownNumbers() {
        val x = raw("g", NAME to "A")
        // Copying g to h with skipExisting: contact x already has a raw contact in h, so it is
        // skipped. y has two raw contacts in g but is copied once, with B's name and not B2's, and
        // C is copied, giving 2.
        raw("h", NAME to "A2", contact = x) // already in the destination
        val y = raw("g", NAME to "B")
        raw("g", NAME to "B2", contact = y) // same contact: copied once
        raw("g", NAME to "C")
        val gh = mapOf("fromName" to "me", "toType" to "h", "toName" to "me")
        assertEquals(2, ask("copyAccount", gh + mapOf("fromType" to "g", "skipExisting" to true)))
        // D's number matches this destination phone despite different punctuation and the leading
        // +1. E's copy then makes F's number a repeat within the same run. G's "12-345" equals a
        // destination number but is too short to compare, so E and G are copied, giving 2.
        raw("h", PHONE to "+1 555 123 4567", PHONE to "12-345")
        raw("k", NAME to "D", PHONE to "(555) 123-4567") // known in the destination
        raw("k", NAME to "E", PHONE to "555 987 6543")
        raw("k", NAME to "F", PHONE to "5559876543") // known from E
        raw("k", NAME to "G", PHONE to "12-345") // too short to compare
        assertEquals(2, ask("copyAccount", gh + mapOf("fromType" to "k", "skipKnownNumbers" to true)))
        // A2 was already in h; B, C, E and G are the copies, in insertion order.
        assertEquals(listOf("A2", "B", "C", "E", "G"), rows("account_type = ? AND mimetype = ?", "h", NAME))
    }

    @Test fun deletesAccountContacts() {
        val a = raw("g", NAME to "A")
        val b = raw("g", NAME to "B")
        raw("g", NAME to "C")
        val h = raw("h", NAME to "H")
        raw(null, NAME to "L")
        // Only the first id deletes anything: "$b)" is malformed, "-$b" is negative, "" is empty
        // and h's contact is not in account g.
        val ids = listOf("$a", "$b)", "-$b", "", "$h")
        assertEquals(1, ask("deleteFromAccount", mapOf("type" to "g", "name" to "me", "contactIds" to ids)))
        assertEquals(listOf("B", "C", "H", "L"), rows("mimetype = ?", NAME))
        // deleteAccount then removes B and C from g; with no type it removes the local contact L,
        // leaving only H.
        assertEquals(2, ask("deleteAccount", mapOf("type" to "g", "name" to "me")))
        assertEquals(1, ask("deleteAccount", mapOf()))
        assertEquals(listOf("H"), rows("mimetype = ?", NAME))
    }

    @Test fun setsOneTrueContactIdMarker() {
        // Contact c has a read-only raw contact and a writable one in g; only has just one
        // read-only raw contact.
        val c = raw("ro", NAME to "A")
        raw("g", contact = c)
        val only = raw("ro")
        fun set(id: Long, user: String) = ask("setTrueContactId", mapOf("contactId" to "$id", "userId" to user))
        fun marks(type: String) =
            rows("mimetype = ? AND data5 = ? AND data6 = ? AND account_type = ?", IM, "-1", "TrueContactId", type)
        // A marker is an IM row with data5 "-1" and data6 "TrueContactId", holding the user id in
        // data1. Setting u2 after u1 on c leaves one marker, u2.
        assertEquals(listOf(true, true, true), listOf(set(c, "u1"), set(c, "u2"), set(only, "u3")))
        assertEquals(listOf("u2"), marks("g")) // on the writable raw contact
        assertEquals(listOf("u3"), marks("ro")) // none writable: the first
        // User id "0" clears c's marker without touching the one on only. An unknown contact or a
        // missing userId answers false.
        assertEquals(true, set(c, "0"))
        assertEquals(listOf(emptyList(), listOf("u3")), listOf(marks("g"), marks("ro")))
        assertEquals(false, set(99, "u"))
        assertEquals(false, ask("setTrueContactId", mapOf("contactId" to "$c")))
    }

    @Test fun writesOnlyChangedFrequencies() {
        val a = raw("ro")
        // a has a read-only and a writable raw contact, b a local one, r only a read-only one.
        raw("g", contact = a)
        val b = raw(null)
        val r = raw("ro") // read-only only: skipped
        // r is skipped, so 2; the Long 7L is taken the same as an Int.
        assertEquals(2, ask("writeFrequency", mapOf("$a" to 5, "$b" to 7L, "$r" to 1)))
        // a's unchanged 5 is not written again and the "x" entry is ignored. b's 8 replaces its 7
        // in place, since only two FREQ rows remain.
        assertEquals(1, ask("writeFrequency", mapOf("$a" to 5, "$b" to 8, "x" to "no")))
        assertEquals(listOf("5", "8"), rows("mimetype = ?", FREQ))
        // a's frequency sits on its writable raw contact in g, the only data row there.
        assertEquals(listOf("5"), rows("account_type = ?", "g"))
    }
}
