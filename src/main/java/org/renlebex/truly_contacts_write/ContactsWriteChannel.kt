package org.renlebex.truly_contacts_write

import android.app.Activity
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.database.Cursor
import android.provider.ContactsContract
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.concurrent.thread

// Write-side Contacts Provider batch operations: copying one provider account
// to another, deleting account contacts, setting the TrueContactId marker and
// writing frequency rows. The work runs on background threads and the results
// are delivered back on the UI thread.
class ContactsWriteChannel(private val activity: Activity) {

    // Data kinds copied between accounts.
    private val copiedKinds = setOf(
        "vnd.android.cursor.item/name",
        "vnd.android.cursor.item/phone_v2",
        "vnd.android.cursor.item/email_v2",
        "vnd.android.cursor.item/postal-address_v2",
        "vnd.android.cursor.item/organization",
        "vnd.android.cursor.item/note",
        "vnd.android.cursor.item/website",
        "vnd.android.cursor.item/contact_event",
        "vnd.android.cursor.item/nickname",
        "vnd.android.cursor.item/im",
        "vnd.android.cursor.item/relation",
        "vnd.android.cursor.item/sip_address",
        "vnd.android.cursor.item/photo",
    )

    private val resolver: ContentResolver get() = activity.contentResolver

    fun register(messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "copyAccount" -> copyAccountContacts(call, result)
                "setTrueContactId" -> setTrueContactId(call, result)
                "writeFrequency" -> {
                    // Non-numeric values are dropped. Integers arriving as Int or Long are
                    // normalised to Long.
                    @Suppress("UNCHECKED_CAST")
                    val wanted = (call.arguments as? Map<String, Any?>)
                        ?.mapNotNull { (k, v) -> (v as? Number)?.toLong()?.let { k to it } }
                        ?.toMap() ?: emptyMap()
                    thread {
                        val count = try {
                            writeFrequency(wanted)
                        } catch (e: Exception) {
                            // Any failure is reported as a null count instead of an error, even if
                            // earlier batches were already applied.
                            null
                        }
                        activity.runOnUiThread { result.success(count) }
                    }
                }
                "deleteAccount" -> deleteAccountContacts(call, result)
                "deleteFromAccount" -> deleteFromAccount(call, result)
                // Poll target for the progress of a running copyAccount call.
                "copyProgress" -> result.success(
                    mapOf("done" to copyDone, "total" to copyTotal),
                )
                else -> result.notImplemented()
            }
        }
    }

    // Account types whose contacts sync adapter does not support uploading.
    private fun readOnlyAccountTypes(): Set<String> =
        ContentResolver.getSyncAdapterTypes()
            .filter { it.authority == ContactsContract.AUTHORITY && !it.supportsUploading() }
            .mapTo(HashSet()) { it.accountType }

    // Empty account type and name select local (phone-only) contacts.
    // Deleted raw contacts are always excluded.
    private fun accountSelection(type: String, name: String): Pair<String, Array<String>> =
        if (type.isEmpty() && name.isEmpty()) {
            "account_type IS NULL AND deleted = 0" to emptyArray()
        } else {
            "account_type = ? AND account_name = ? AND deleted = 0" to
                arrayOf(type, name)
        }

    // Applied via ContentResolver.applyBatch with back-references: multiple Data
    // rows then attach to the freshly inserted raw contact without round trips.
    // Operations are applied in batches, and the returned count is the number
    // of contacts whose batch was actually applied.
    private fun copyAccountContacts(call: MethodCall, result: MethodChannel.Result) {
        val fromType = call.argument<String>("fromType").orEmpty()
        val fromName = call.argument<String>("fromName").orEmpty()
        val toType = call.argument<String>("toType").orEmpty()
        val toName = call.argument<String>("toName").orEmpty()
        val skipExisting = call.argument<Boolean>("skipExisting") ?: false
        // Skip contacts with a phone number already known in the destination
        // account or copied earlier in this run.
        val skipKnownNumbers = call.argument<Boolean>("skipKnownNumbers") ?: false
        thread {
            try {
                val (fromSel, fromArgs) = accountSelection(fromType, fromName)
                // All source ids are read before any insert, so raw contacts created by this copy
                // are never read back as sources, even when source and destination are the same
                // account.
                val rawContacts = mutableListOf<Pair<Long, Long>>() // rawId, contactId
                resolver.query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    arrayOf(ContactsContract.RawContacts._ID,
                        ContactsContract.RawContacts.CONTACT_ID),
                    fromSel, fromArgs, null
                )?.use { c ->
                    while (c.moveToNext()) rawContacts.add(c.getLong(0) to c.getLong(1))
                }
                // aggregate contact ids already present in the destination account
                val existing = HashSet<Long>()
                if (skipExisting) {
                    val (toSel, toArgs) = accountSelection(toType, toName)
                    resolver.query(
                        ContactsContract.RawContacts.CONTENT_URI,
                        arrayOf(ContactsContract.RawContacts.CONTACT_ID),
                        toSel, toArgs, null
                    )?.use { c -> while (c.moveToNext()) existing.add(c.getLong(0)) }
                }
                // numbers known in the destination account, keyed by digit tail
                val knownNumbers = HashSet<String>()
                if (skipKnownNumbers) {
                    val (toSel, toArgs) = accountSelection(toType, toName)
                    // The account selection is parenthesised because it holds its own AND clauses.
                    // The argument order (mimetype, then account args) follows the placeholder
                    // order.
                    resolver.query(
                        ContactsContract.Data.CONTENT_URI,
                        arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                        "${ContactsContract.Data.MIMETYPE} = ? AND ($toSel)",
                        arrayOf(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, *toArgs),
                        null
                    )?.use { c -> while (c.moveToNext()) numberKey(c.getString(0))?.let { knownNumbers.add(it) } }
                }
                val columns = arrayOf(ContactsContract.Data.MIMETYPE) +
                    (1..15).map { "data$it" }
                // A contact counts as written only once its batch has been applied.
                val ops = ArrayList<ContentProviderOperation>()
                var written = 0
                var batched = 0
                fun flush() {
                    if (ops.isEmpty()) return
                    // Back-references are positions within the list being applied, so rawIndex
                    // (ops.size before this contact's rows are added) stays valid only because
                    // flush runs between whole contacts. One contact with many rows can push a
                    // batch past 400.
                    resolver.applyBatch(ContactsContract.AUTHORITY, ops)
                    // If applyBatch throws, written is not increased, and the error result is
                    // returned even though earlier batches stay in the provider.
                    written += batched
                    ops.clear()
                    batched = 0
                }
                copyDone = 0
                copyTotal = rawContacts.size
                for ((srcId, contactId) in rawContacts) {
                    // Counted before the skip checks, so skipped contacts still advance the polled
                    // progress.
                    copyDone++
                    // Skip a contact whose aggregate is already in the destination
                    // or was copied earlier in this run.
                    if (skipExisting && contactId > 0 && contactId in existing) continue
                    // A contact's operations are gathered here first and moved to ops only once
                    // the contact is accepted. This way a skipped contact leaves nothing
                    // half-queued, and a flush never splits one contact's inserts.
                    val batch = ArrayList<ContentProviderOperation>()
                    // number keys of this contact's phone rows
                    val contactNumbers = ArrayList<String>()
                    // back-reference index of the raw contact insert
                    val rawIndex = ops.size
                    // An empty destination type or name is stored as null, the same form
                    // accountSelection matches for local contacts.
                    batch.add(
                        ContentProviderOperation
                            .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE,
                                toType.ifEmpty { null })
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME,
                                toName.ifEmpty { null })
                            .build()
                    )
                    resolver.query(
                        ContactsContract.Data.CONTENT_URI, columns,
                        "${ContactsContract.Data.RAW_CONTACT_ID} = ?",
                        arrayOf(srcId.toString()), null
                    )?.use { c ->
                        while (c.moveToNext()) {
                            // rows with a null or uncopied mimetype are skipped
                            val mime = c.getString(0) ?: continue
                            if (mime !in copiedKinds) continue
                            if (mime == ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) {
                                // For phone rows, data1 holds the number.
                                numberKey(c.getString(1))?.let(contactNumbers::add)
                            }
                            val builder = ContentProviderOperation
                                .newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                                    rawIndex)
                                .withValue(ContactsContract.Data.MIMETYPE, mime)
                            for (i in 1..15) {
                                val col = "data$i"
                                // The cursor index matches the dataN suffix because columns[0] is
                                // the mimetype. Blobs such as photo data stay binary; all other
                                // non-null values are copied as strings.
                                when (c.getType(i)) {
                                    Cursor.FIELD_TYPE_NULL -> {}
                                    Cursor.FIELD_TYPE_BLOB -> builder.withValue(col, c.getBlob(i))
                                    else -> builder.withValue(col, c.getString(i))
                                }
                            }
                            batch.add(builder.build())
                        }
                    }
                    // only the raw contact insert: no data to copy
                    if (batch.size == 1) continue
                    // Skip the contact if any of its numbers is already known.
                    if (skipKnownNumbers && contactNumbers.any { it in knownNumbers }) continue
                    // Only numbers of contacts that are actually queued become known, so a later
                    // contact sharing one of them is skipped.
                    knownNumbers.addAll(contactNumbers)
                    // Likewise only a queued contact marks its aggregate as copied.
                    existing.add(contactId)
                    ops.addAll(batch)
                    batched++
                    if (ops.size >= 400) flush()
                }
                flush()
                copyDone = copyTotal
                activity.runOnUiThread { result.success(written) }
            } catch (e: Exception) {
                // On failure copyDone keeps its partial value, and copyTotal is not reset.
                activity.runOnUiThread { result.error("copy", e.message ?: e.toString(), null) }
            }
        }
    }

    // Digit tail of a phone number: at most the last 10 digits, no key for
    // fewer than 7 digits.
    private fun numberKey(raw: String?): String? {
        // Example: "+1 (555) 123-4567" gives digits "15551234567" (11), keyed as "5551234567".
        // "12-345" has 5 digits and gets no key. A null or digit-free number gets no key.
        val d = raw?.filter(Char::isDigit) ?: return null
        if (d.length < 7) return null
        return if (d.length > 10) d.takeLast(10) else d
    }

    // Removes all raw contacts of an account. Returns the number of removed
    // raw contacts.
    private fun deleteAccountContacts(call: MethodCall, result: MethodChannel.Result) {
        val type = call.argument<String>("type").orEmpty()
        val name = call.argument<String>("name").orEmpty()
        thread {
            try {
                val (sel, args) = accountSelection(type, name)
                val deleted = resolver.delete(
                    ContactsContract.RawContacts.CONTENT_URI, sel, args)
                activity.runOnUiThread { result.success(deleted) }
            } catch (e: Exception) {
                activity.runOnUiThread { result.error("delete", e.message ?: e.toString(), null) }
            }
        }
    }

    // Removes the raw contacts of the given aggregate contact ids from one
    // account, in chunks of 200 ids. The ids are written into the selection
    // directly, so only all-digit ids are accepted; the account selection
    // keeps the deletion inside the account.
    private fun deleteFromAccount(call: MethodCall, result: MethodChannel.Result) {
        val type = call.argument<String>("type").orEmpty()
        val name = call.argument<String>("name").orEmpty()
        // Non-digit or empty ids are dropped. An empty list runs no delete and returns 0.
        val contactIds = call.argument<List<String>>("contactIds").orEmpty()
            .filter { it.isNotEmpty() && it.all(Char::isDigit) }
        thread {
            try {
                val (sel, args) = accountSelection(type, name)
                var deleted = 0
                // Each chunk is a separate delete, so a failure part-way leaves earlier chunks
                // deleted and reports an error rather than a count.
                for (chunk in contactIds.chunked(200)) {
                    deleted += resolver.delete(
                        ContactsContract.RawContacts.CONTENT_URI,
                        "$sel AND ${ContactsContract.RawContacts.CONTACT_ID} IN (${chunk.joinToString(",")})",
                        args)
                }
                activity.runOnUiThread { result.success(deleted) }
            } catch (e: Exception) {
                activity.runOnUiThread { result.error("delete", e.message ?: e.toString(), null) }
            }
        }
    }

    // Replaces (or, with userId "0", removes) the TrueContactId IM marker
    // on an aggregate contact's raw contacts. Afterwards at most one raw
    // contact carries the marker.
    private fun setTrueContactId(call: MethodCall, result: MethodChannel.Result) {
        val contactId = call.argument<String>("contactId").orEmpty()
        val userId = call.argument<String>("userId").orEmpty()
        // Missing arguments answer false at once, without touching the provider.
        if (contactId.isEmpty() || userId.isEmpty()) { result.success(false); return }
        thread {
            val ok = try {
                run {
                    // Raw contacts of read-only account types only receive the
                    // marker when no other raw contact exists.
                    val readOnly = readOnlyAccountTypes()
                    val raws = mutableListOf<Pair<Long, String?>>() // rawId, account type
                    resolver.query(
                        ContactsContract.RawContacts.CONTENT_URI,
                        arrayOf(ContactsContract.RawContacts._ID,
                            ContactsContract.RawContacts.ACCOUNT_TYPE),
                        "${ContactsContract.RawContacts.CONTACT_ID} = ? AND " +
                            "${ContactsContract.RawContacts.DELETED} = 0",
                        arrayOf(contactId), "_id ASC"
                    )?.use { c ->
                        while (c.moveToNext()) raws.add(c.getLong(0) to c.getString(1))
                    }
                    // No live raw contacts for this aggregate: nothing is written and false is
                    // returned.
                    if (raws.isEmpty()) return@run false

                    val markerSelection = "${ContactsContract.Data.RAW_CONTACT_ID} IN " +
                        "(${raws.joinToString(",") { "?" }}) AND " +
                        "${ContactsContract.Data.MIMETYPE} = ? AND " +
                        "${ContactsContract.CommonDataKinds.Im.PROTOCOL} = ? AND " +
                        "${ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL} = ?"
                    // The args follow the selection: one id per placeholder in the IN list, then
                    // mimetype, protocol and label.
                    val markerArgs = raws.map { it.first.toString() }.toTypedArray() + arrayOf(
                        ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM.toString(),
                        TRUE_CONTACT_ID,
                    )
                    // One survivor, preference order: a writable raw contact already
                    // carrying the marker, any writable raw contact, otherwise the
                    // first raw contact. All existing markers are removed first.
                    val markedRawIds = mutableSetOf<Long>()
                    resolver.query(
                        ContactsContract.Data.CONTENT_URI,
                        arrayOf(ContactsContract.Data.RAW_CONTACT_ID),
                        markerSelection, markerArgs, null
                    )?.use { c -> while (c.moveToNext()) markedRawIds.add(c.getLong(0)) }
                    // A null account type (local contact) counts as writable. Since raws are
                    // ordered by _id ASC, "first" means the lowest raw contact id.
                    val survivor = raws.filter { (rawId, type) ->
                        type == null || type !in readOnly
                    }.let { writable ->
                        writable.firstOrNull { it.first in markedRawIds } ?: writable.firstOrNull()
                    }?.first ?: raws.first().first

                    // delete-then-insert keeps the write idempotent: no reason to
                    // preflight whether the current value already matches.
                    val ops = arrayListOf<ContentProviderOperation>(
                        ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                            .withSelection(markerSelection, markerArgs)
                            .build())
                    // With userId "0" the batch only deletes, so every marker on the aggregate is
                    // removed.
                    if (userId != "0") {
                        ops.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, survivor)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Im.DATA, userId)
                            // TYPE_OTHER with a custom protocol label
                            .withValue(ContactsContract.CommonDataKinds.Im.TYPE,
                                ContactsContract.CommonDataKinds.Im.TYPE_OTHER)
                            .withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL,
                                ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM)
                            .withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL,
                                TRUE_CONTACT_ID)
                            .build())
                    }
                    // The delete and insert go in one batch, so a failure before the insert does
                    // not leave the aggregate with its markers deleted but none added.
                    resolver.applyBatch(ContactsContract.AUTHORITY, ops)
                    true
                }
            } catch (e: Exception) {
                // Any provider failure is reported as false rather than as a channel error.
                false
            }
            activity.runOnUiThread { result.success(ok) }
        }
    }

    // Frequency values stored as custom data rows, keyed by aggregate
    // contact id.
    private fun readFrequency(): Map<String, Long> {
        val out = HashMap<String, Long>()
        resolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DATA1),
            "${ContactsContract.Data.MIMETYPE} = ?",
            arrayOf(FREQUENCY_TYPE), null
        )?.use { c -> while (c.moveToNext())
            // Rows whose data1 is not a whole number are ignored. If an aggregate has several
            // rows, the last one read wins.
            c.getString(1)?.toLongOrNull()?.let { out[c.getLong(0).toString()] = it } }
        return out
    }

    // Writes only changed values: an existing frequency row is updated in
    // place, otherwise one is inserted on the first writable raw contact.
    // Contacts not in wanted are left untouched. Returns the number of writes.
    private fun writeFrequency(wanted: Map<String, Long>): Int {
        if (wanted.isEmpty()) return 0
        val current = readFrequency()
        // An id with no stored row compares null against the score, so it always counts as
        // changed.
        val changed = wanted.filter { (id, score) -> current[id] != score }
        if (changed.isEmpty()) return 0
        val readOnly = readOnlyAccountTypes()
        val ops = arrayListOf<ContentProviderOperation>()
        var writes = 0
        for ((aggregateId, score) in changed) {
            val raws = mutableListOf<Pair<Long, String?>>()
            resolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                arrayOf(ContactsContract.RawContacts._ID,
                    ContactsContract.RawContacts.ACCOUNT_TYPE),
                "${ContactsContract.RawContacts.CONTACT_ID} = ? AND " +
                    "${ContactsContract.RawContacts.DELETED} = 0",
                arrayOf(aggregateId), "_id ASC"
            )?.use { c -> while (c.moveToNext()) raws.add(c.getLong(0) to c.getString(1)) }
            // An aggregate with no writable raw contact is skipped and not counted in writes.
            val rawId = raws.firstOrNull { (_, type) ->
                type == null || type !in readOnly
            }?.first ?: continue
            // This looks up the row by aggregate id, so an existing row is updated wherever it
            // lives, even on a read-only raw contact. Only the first match is used.
            val existingId = resolver.query(
                ContactsContract.Data.CONTENT_URI, arrayOf(ContactsContract.Data._ID),
                "${ContactsContract.Data.CONTACT_ID} = ? AND " +
                    "${ContactsContract.Data.MIMETYPE} = ?",
                arrayOf(aggregateId, FREQUENCY_TYPE), null
            )?.use { c -> if (c.moveToFirst()) c.getLong(0) else null }
            ops.add(
                if (existingId != null)
                    ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                        .withSelection("${ContactsContract.Data._ID} = ?",
                            arrayOf(existingId.toString()))
                        .withValue(ContactsContract.Data.DATA1, score.toString())
                        .build()
                else
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                        .withValue(ContactsContract.Data.MIMETYPE, FREQUENCY_TYPE)
                        .withValue(ContactsContract.Data.DATA1, score.toString())
                        .build()
            )
            // This counts queued operations, so the total includes writes still pending in ops
            // until the final batch at the end.
            writes++
            if (ops.size >= 200) {
                // A copy is passed, so clearing ops afterwards cannot affect the list handed to
                // applyBatch.
                resolver.applyBatch(ContactsContract.AUTHORITY, ArrayList(ops))
                ops.clear()
            }
        }
        if (ops.isNotEmpty())
            resolver.applyBatch(ContactsContract.AUTHORITY, ops)
        return writes
    }

    companion object {
        const val CHANNEL = "trustedmutuals/contacts_write"
        // Custom protocol label of the marker IM rows.
        const val TRUE_CONTACT_ID = "TrueContactId"

        // MIME type of the frequency data rows.
        private const val FREQUENCY_TYPE = "vnd.android.cursor.item/vnd.trustedmutuals.unifiedhubfrequency"

        // Progress of the running copyAccount call, for the poll channel.
        @Volatile var copyDone = 0
        /**
         * These counters are shared by every instance. They are written on the copy thread and
         * read by copyProgress on the UI thread.
         */
        @Volatile var copyTotal = 0
    }
}
