/*
 * Posts incoming-call and one-to-one chat notifications directly from push extras: callPush
 * handles call offers and ends, and syncPush handles chat messages. Both read state the Flutter
 * app keeps in its shared preferences file, such as settled calls, muted chats, mute end times and
 * per-contact sounds. After posting, each records a tag and time in a shown record. Taps and
 * buttons become intents carrying the local notifications plugin's extras, with payloads such as
 * "call:open:<caller>:<callId>" or "chat:<sender>". When DndOverride.liftFor returns false, the
 * ring or chime is also handed to DndOverride.
 */
package com.melrozo.friends

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import com.melrozo.truly_dnd_override.DndOverride
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Call and chat notifications posted natively from push data, without going
 * through the Flutter side.
 */
object TrulyNativeNotifications {

    /**
     * Intent actions, extra keys and receiver class name of the local notifications plugin;
     * intents built below carry their data under these exact names.
     */
    private const val ACTION_ID = "actionId"
    private const val ACTION_RECEIVER = "com.dexterous.flutterlocalnotifications.ActionBroadcastReceiver"
    private const val ACTION_TAPPED = "com.dexterous.flutterlocalnotifications.ActionBroadcastReceiver.ACTION_TAPPED"
    private const val CANCEL_NOTIFICATION = "cancelNotification"
    private const val NOTIFICATION_ID = "notificationId"
    private const val NOTIFICATION_TAG = "notificationTag"
    private const val PAYLOAD = "payload"
    private const val SELECT_FOREGROUND_NOTIFICATION = "SELECT_FOREGROUND_NOTIFICATION"
    private const val SELECT_NOTIFICATION = "SELECT_NOTIFICATION"

    /**
     * The file Flutter's shared preferences plugin writes, whose keys carry a "flutter." prefix;
     * RINGTONE is the system default ringtone settings URI.
     */
    private const val PREFS = "FlutterSharedPreferences"
    private const val MUTED = "flutter.truly_chat.muted"
    private const val MUTE_ENDS = "flutter.truly_chat.mute_ends"
    private const val SOUNDS = "flutter.truly_chat.sounds"
    private const val RINGTONE = "content://settings/system/ringtone"

    // ---------- CALLS ----------

    private const val CALL_CHANNEL = "truly_calls"
    private const val CALL_CHANNEL_NAME = "Incoming calls"
    private const val CALL_CHANNEL_DESCRIPTION = "Truly calls ringing"

    private val CALL_VIBRATION = longArrayOf()

    /** How long a call notification stays up before it times out. */
    private const val CALL_TIMEOUT_MS = 60_000L

    /**
     * SETTLED holds "callId time how" entries in the Flutter string-list format; SHOWN holds
     * newline-separated "tag time" lines.
     */
    private const val SETTLED = "flutter.truly_calls.settled"
    private const val SHOWN = "flutter.truly_native.shown"

    /**
     * Handles a call push. An "end" event settles and clears the call. An "offer" rings unless the
     * caller is invalid or is the recipient, the call was settled within the last 10 minutes, or
     * notifications are disabled.
     */
    fun callPush(context: Context, extras: Bundle) {
        val callId = extras.getString("callId") ?: return
        if (callId.isEmpty()) return

        // The same callId always maps to the same id, so the "end" event cancels the notification
        // the "offer" posted.
        val notificationId = callNotificationId(callId)
        val notifications =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        when (extras.getString("event")) {
            "end" -> {
                // Settling before cancelling means an offer that arrives later for this call is
                // skipped. An offer arriving 5 minutes after the end is dropped; one arriving 11
                // minutes later rings again, since entries stay fresh for REMEMBER_MS.
                settle(context, callId, "done")
                notifications.cancel(notificationId)
                // Also stop any ringing started through DndOverride.
                DndOverride.stop(context)
                return
            }
            "offer" -> Unit
            else -> return
        }

        val caller = extras.getString("caller")?.toLongOrNull() ?: return

        // The receiving account; a call from that same account is not rung.
        val recipient = extras.getString("userId")?.toLongOrNull() ?: 0L
        if (caller <= 0L || caller == recipient) return

        // A call that has already been settled must not ring again.
        if (settled(context, callId)) return

        if (!notifications.areNotificationsEnabled()) return

        // The channel must exist before notify on API 26+, or the notification is not shown.
        ensureCallChannel(notifications)

        val video = extras.getString("video") == "true"

        val lifted = DndOverride.liftFor(context, caller, CALL_TIMEOUT_MS)

        notifications.notify(notificationId, callNotification(context, notificationId, caller, callId, video))
        markShown(context, "call:" + callId)

        // When Do Not Disturb could not be lifted, ring through DndOverride instead.
        if (!lifted) {
            DndOverride.ringCall(
                context, caller,
                labelOf(context, caller),
                if (video) "Truly video call" else "Truly voice call",
                contentIntent(context, notificationId, "call:open:$caller:$callId"),
            )
        }
    }

    /** FNV-1a hash of the call id, folded into the range 1000000..1999999. */
    fun callNotificationId(callId: String): Int {
        var h = 2166136261L
        for (c in callId) h = ((h xor c.code.toLong()) * 16777619L) and 0x7FFF_FFFFL
        return (1_000_000L + h % 1_000_000L).toInt()
    }

    /**
     * Builds the ringing notification with Decline and Answer buttons. Both carry the "open"
     * payload alongside their own action id.
     */
    private fun callNotification(
        context: Context,
        id: Int,
        from: Long,
        callId: String,
        video: Boolean,
    ): Notification {
        val open = "call:open:$from:$callId"
        val answer = "call:answer:$from:$callId"
        val decline = "call:decline:$from:$callId"

        val content = contentIntent(context, id, open)

        // Decline goes to the local notifications plugin's action receiver.
        val declineIntent = Intent().setClassName(context, ACTION_RECEIVER).setAction(ACTION_TAPPED)
        actionExtras(declineIntent, id, decline, open)
        // Call ids are at most 1999999, so id * 16 stays well inside Int. Decline uses id * 16 and
        // Answer uses id * 16 + 1, giving each PendingIntent its own request code so
        // FLAG_UPDATE_CURRENT does not merge them.
        val requestCode = id * 16
        val declinePending = PendingIntent.getBroadcast(context, requestCode, declineIntent, immutable())

        // Answer opens the app.
        val answerIntent = launchIntent(context, SELECT_FOREGROUND_NOTIFICATION)
        actionExtras(answerIntent, id, answer, open)
        val answerPending = PendingIntent.getActivity(context, requestCode + 1, answerIntent, immutable())

        val builder = notificationBuilder(context, CALL_CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(labelOf(context, from))
            .setContentText(if (video) "Truly video call" else "Truly voice call")
            .setAutoCancel(false)
            .setOngoing(true)
            .setContentIntent(content)
            .setFullScreenIntent(content, true)
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .addAction(
                Notification.Action.Builder(
                    null, "Decline", declinePending,
                ).build()
            )
            .addAction(
                Notification.Action.Builder(
                    null, "Answer", answerPending,
                ).build()
            )

        // Priority only matters before API 26; on later versions the channel's IMPORTANCE_MAX
        // decides.
        builder.setPriority(Notification.PRIORITY_MAX)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ the system removes the notification after CALL_TIMEOUT_MS. The pre-26
            // branch sets no timeout.
            builder.setTimeoutAfter(CALL_TIMEOUT_MS)
        } else {
            // Without channels, sound and vibration are set on the notification itself.
            builder.setSound(Uri.parse(RINGTONE), ringtoneAudio())
            builder.setVibrate(CALL_VIBRATION)
        }

        return builder.build().apply {
            // Keep the sound looping until the notification is handled.
            flags = flags or Notification.FLAG_INSISTENT
        }
    }

    /**
     * A channel's settings are fixed once created, so an existing "truly_calls" channel is reused
     * as is and later changes here do not reach it.
     */
    private fun ensureCallChannel(manager: NotificationManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (manager.getNotificationChannel(CALL_CHANNEL) != null) return

        val channel = NotificationChannel(
            CALL_CHANNEL, CALL_CHANNEL_NAME, NotificationManager.IMPORTANCE_MAX,
        ).apply {
            description = CALL_CHANNEL_DESCRIPTION
            setSound(Uri.parse(RINGTONE), ringtoneAudio())
            enableVibration(true)
            setVibrationPattern(CALL_VIBRATION)
            enableLights(false)
            setShowBadge(true)
        }

        manager.createNotificationChannel(channel)
    }

    private fun ringtoneAudio(): AudioAttributes =
        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()

    /** Whether [callId] has a recent entry in the settled-calls list. */
    private fun settled(context: Context, callId: String): Boolean {
        val now = System.currentTimeMillis()
        val list = readList(prefs(context), SETTLED) ?: return false
        return list.any { it.startsWith("$callId ") && fresh(it, now) }
    }

    /** Records [callId] as settled, dropping stale entries and any earlier one for the same call. */
    private fun settle(context: Context, callId: String, how: String) {
        val prefs = prefs(context)
        val now = System.currentTimeMillis()
        val list = readList(prefs, SETTLED) ?: return
        val kept = list.filter { fresh(it, now) && !it.startsWith("$callId ") }
        val updated = kept + "$callId $now $how"
        prefs.edit().putString(SETTLED, DndOverride.LIST_PREFIX + JSONArray(updated)).commit()
    }

    /**
     * An entry counts only with exactly three space-separated parts and a numeric time less than
     * 10 minutes old.
     */
    private fun fresh(entry: String, now: Long): Boolean {
        val parts = entry.split(' ')
        val at = if (parts.size == 3) parts[1].toLongOrNull() else null
        return at != null && now - at < REMEMBER_MS
    }

    // ---------- CHAT ----------

    private const val CHAT_CHANNEL = "chat"
    private const val CHAT_CHANNEL_NAME = "Messages"

    /** How long a shown message stays in the shown record. */
    private const val MESSAGE_REMEMBER_MS = 14L * 24 * 60 * 60 * 1000
    /**
     * Ten minutes; it applies to settled calls and to shown tags that do not start with "msg:".
     */
    private const val REMEMBER_MS = 10L * 60 * 1000

    private fun rememberFor(tag: String) =
        if (tag.startsWith("msg:")) MESSAGE_REMEMBER_MS else REMEMBER_MS

    /** Id: the range 100000..999999, one per sender. */
    private fun nativeId(stable: Long) = (100_000L + stable % 900_000L).toInt()

    /**
     * Filters in order: call pushes, unparsable JSON, missing or self sender, group messages,
     * control frames, non-positive seq, notify=false, already read, and muted chats. It then picks
     * a channel by the sender's sound choice and posts.
     */
    fun syncPush(context: Context, extras: Bundle) {
        if (extras.getString("call") != null) return
        val raw = extras.getString("message") ?: return
        val message = try {
            JSONObject(raw)
        } catch (e: Exception) {
            return
        }
        val recipient = extras.getString("userId")?.toLongOrNull() ?: 0L
        // isNull is true for a missing key as well as JSON null, so both become sender 0 and are
        // dropped below.
        val sender = if (message.isNull("fromUserId")) 0L else message.optLong("fromUserId", 0L)
        val body = text(message, "body")
        if (sender <= 0L || sender == recipient) return
        if (!message.isNull("groupId")) return
        if (isControlFrame(body)) return

        val seq = message.optLong("seq", 0L)
        if (seq <= 0L) return

        // Skip messages flagged as not to notify, or already read.
        if (message.has("notify") && !message.optBoolean("notify", true)) return
        if (message.has("readAt") && !message.isNull("readAt")) return

        val senderKey = sender.toString()

        // Muted chats, minus those whose mute end time has passed.
        val muted = run {
            val prefs = prefs(context)
            val set = readList(prefs, MUTED) ?: return@run null
            val ends = HashMap<String, Long>()
            val endEntries = readList(prefs, MUTE_ENDS) ?: return@run null
            endEntries.forEach { entry ->
                val parts = entry.split(' ')
                // Mute-end entries are "chatId time"; malformed ones are ignored, so that chat
                // counts as muted with no end.
                if (parts.size == 2) parts[1].toLongOrNull()?.let { ends[parts[0]] = it }
            }
            val now = System.currentTimeMillis()
            set.filter { chat -> val end = ends[chat]; end == null || end > now }.toSet()
        } ?: return

        if (muted.contains(senderKey)) return

        // Per-contact sound: 'phone:<uri>' is a sound, 'none' is silence,
        // anything else (or absent) is the channel default.
        val chosen = sounds(context)[senderKey]
        val silence = chosen == "none"
        val file: String? =
            if (silence || chosen == null || !chosen.startsWith("phone:") || chosen == "phone:default") null
            else chosen.substring("phone:".length)

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (!manager.areNotificationsEnabled()) return

        val channel: String
        if (silence) {
            channel = CHAT_SILENT_CHANNEL
        } else if (file == null) {
            channel = CHAT_CHANNEL
        } else {
            // A channel's sound is fixed at creation, so a custom sound needs
            // an existing channel that already carries it.
            channel =
                soundChannel(manager, file) ?: return
        }

        ensureChatChannel(manager, channel, silence)

        val id = nativeId(sender)

        val builder = notificationBuilder(context, channel)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(labelOf(context, sender))
            .setContentText(wordsOf(message))
            .setAutoCancel(true)
            .setContentIntent(contentIntent(context, id, "chat:$sender"))
        builder.setPriority(Notification.PRIORITY_HIGH)
        // Without channels, the sound is set on the notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !silence)
            builder.setSound(file?.let(Uri::parse) ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

        // Silent messages never call DndOverride, so they neither lift Do Not Disturb nor chime.
        val lifted = !silence && DndOverride.liftFor(context, sender, 10_000L)

        manager.notify(id, builder.build())

        // Tags starting with "msg:" stay in the shown record for 14 days, against 10 minutes for
        // call tags.
        markShown(context, "msg:" + seq)

        // When Do Not Disturb could not be lifted, chime through DndOverride instead.
        if (!silence && !lifted) {
            DndOverride.chime(
                context, sender, labelOf(context, sender), wordsOf(message),
                contentIntent(context, id, "chat:$sender"),
            )
        }
    }

    /** An existing chat sound channel whose sound is [file], if any. */
    private fun soundChannel(manager: NotificationManager, file: String): String? {
        // Before API 26 there are no channels; the default channel id is returned and the sound is
        // set on the builder instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return CHAT_CHANNEL
        val existing = manager.notificationChannels.firstOrNull { channel ->
            channel.id.startsWith(CHAT_SOUND_PREFIX) && channel.sound?.toString() == file
        }
        if (existing != null) return existing.id
        return null
    }

    /** [silent] builds a channel without sound. */
    private fun ensureChatChannel(manager: NotificationManager, id: String, silent: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Only creates channels that do not exist yet. A sound channel reaching here was already
        // found by soundChannel, so in practice only the default and silent chat channels are
        // created here.
        if (manager.getNotificationChannel(id) != null) return
        val channel = NotificationChannel(
            id, if (silent) "Messages (silenced)" else CHAT_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            if (silent) setSound(null, null)
            else setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
            enableVibration(true)
            enableLights(false)
            setShowBadge(true)
        }
        manager.createNotificationChannel(channel)
    }

    private const val CHAT_SOUND_PREFIX = "chat_sound_"
    private const val CHAT_SILENT_CHANNEL = "chat_silent"

    private val CONTROL_PREFIXES = listOf(
        "TMCALL1 ",
        "TMREAD1 ",
        "TMREADTO1 ",
        "TMREACT1 ",
        "TMMISSED1 ",
        "TMEDIT1 ",
        "TMDEL1 ",
        "TMGRPOUT1 ",
        "TMLOGIN1 ",
        "TMSPING1 ",
        "TMSPONG1 ",
        "TMSYS1 ",
        "TMPIN1 ",
    )

    private val CONTROL = Regex("^TM[A-Z]+[0-9] ")

    private val SESSION_CODE = Regex("""(^|\s)mc1:[A-Za-z0-9+/=_-]{20,}|JoinSession\?id=""")

    /**
     * The listed prefixes are checked first; the regex then catches any body starting "TM",
     * uppercase letters, one digit and a space, such as "TMFOO2 hi".
     */
    private fun isControlFrame(body: String): Boolean {
        for (prefix in CONTROL_PREFIXES) if (body.startsWith(prefix)) return true
        return CONTROL.containsMatchIn(body)
    }

    /** The text shown for a message: its body, or a placeholder for hidden or non-text content. */
    private fun wordsOf(m: JSONObject): String {
        // Only a JSON boolean true counts; the string "true" does not.
        if (m.opt("hidden") == true) return "Sent a secure message"

        val body = text(m, "body").trim()
        // Matches an "mc1:" token of 20 or more base64-style characters at the start or after
        // whitespace, or "JoinSession?id=" anywhere in the body.
        if (SESSION_CODE.containsMatchIn(body)) return "Sharing session invite"
        if (body.isNotEmpty()) {
            // Bodies longer than 300 characters are cut to their first 300.
            return if (body.length > 300) body.substring(0, 300) + "" else body
        }

        if (!m.isNull("audio")) return "Sent a voice note"
        if (!m.isNull("location")) return "Shared a location"

        val att = m.optJSONObject("attachment")
        if (att != null) {
            // "mime" is preferred; "mimeType" is read only when "mime" is missing or empty. An
            // attachment with neither is shown as a file.
            val mime = text(att, "mime").ifEmpty { text(att, "mimeType") }
            return when {
                mime.startsWith("image/") -> "Sent a picture"
                mime.startsWith("video/") -> "Sent a video"
                else -> "Sent a file"
            }
        }

        return "Sent a message"
    }

    /** Per-contact sound choices; empty when absent or unreadable. */
    private fun sounds(context: Context): Map<String, String> {
        // Values that are not strings are skipped. Any read or parse error yields an empty map, so
        // every contact gets the default sound.
        return try {
            val stored = prefs(context).getString(SOUNDS, null) ?: return emptyMap()
            val json = JSONObject(stored)
            val map = HashMap<String, String>()
            for (key in json.keys()) {
                val value = json.opt(key)
                if (value is String) map[key] = value
            }
            map
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /** The friend's display name, nickname or pin from the saved friends file. */
    private fun labelOf(context: Context, userId: Long): String {
        try {
            val file = File(context.filesDir, "truly_friends.json")
            if (file.exists()) {
                val friends = JSONObject(file.readText()).optJSONArray("friends")
                if (friends != null) {
                    for (i in 0 until friends.length()) {
                        val friend = friends.optJSONObject(i)
                        // A friend without a userId reads as -1, which never matches a real
                        // positive id.
                        if (friend == null || friend.optLong("userId", -1L) != userId) continue
                        val displayName = text(friend, "displayName").trim()
                        if (displayName.isNotEmpty()) return displayName
                        val nickname = text(friend, "publicNickname").trim()
                        if (nickname.isNotEmpty()) return nickname
                        val pin = text(friend, "publicPin").trim()
                        if (pin.isEmpty()) return "Truly member"
                        return "Truly member $pin"
                    }
                }
            }
        } catch (e: Exception) {
        }
        return "Truly member"
    }

    /**
     * Missing keys and JSON null give ""; other non-string values use toString, so a number 5
     * becomes "5".
     */
    private fun text(o: JSONObject, key: String): String {
        if (o.isNull(key)) return ""
        val value = o.opt(key)
        return value as? String ?: value.toString()
    }

    /** Records [tag] as shown now, dropping expired entries and any earlier one for the same tag. */
    private fun markShown(context: Context, tag: String) {
        // A non-string SHOWN value is treated as empty and overwritten by the new record.
        var stored = ""
        val prefs = prefs(context)
        val now = System.currentTimeMillis()
        try {
            val value = prefs.getString(SHOWN, null)
            if (value != null) stored = value
        } catch (e: ClassCastException) {
        }
        // An empty record splits into one blank line, which has too few parts and is dropped along
        // with expired lines and any earlier line for this tag.
        val kept = stored.split('\n').filter { line ->
            val parts = line.split(' ')
            val at = if (parts.size == 2) parts[1].toLongOrNull() else null
            at != null && now - at < rememberFor(parts[0]) && parts[0] != tag
        }
        val updated = kept + "$tag $now"
        prefs.edit().putString(SHOWN, updated.joinToString("\n")).commit()
    }

    /** A string list stored by Flutter's shared preferences; null when it cannot be read. */
    private fun readList(prefs: SharedPreferences, key: String): List<String>? {
        // An absent key reads as an empty list. A value without LIST_PREFIX, or one that fails to
        // parse, reads as null so callers can tell an unreadable list from an empty one.
        if (!prefs.contains(key)) return emptyList()
        return try {
            val stored = prefs.getString(key, null) ?: return emptyList()
            if (!stored.startsWith(DndOverride.LIST_PREFIX)) return null
            val array = JSONArray(stored.substring(DndOverride.LIST_PREFIX.length))
            val length = array.length()
            val list = ArrayList<String>(length)
            for (i in 0 until length) list.add(array.optString(i))
            list
        } catch (e: Exception) {
            null
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Before API 26 the builder has no channel; priority and sound set by callers take its place.
     */
    private fun notificationBuilder(context: Context, channel: String): Notification.Builder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, channel)
        else Notification.Builder(context)

    private fun launchIntent(context: Context, action: String): Intent {
        // Falls back to MainActivity in a new task when the package has no launcher intent. The
        // action set afterwards tells the app which kind of selection this is.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return launch.setAction(action)
    }

    /**
     * The request code is the notification id, so each notification keeps its own PendingIntent,
     * and FLAG_UPDATE_CURRENT refreshes its payload when the same id is reposted.
     */
    private fun contentIntent(context: Context, id: Int, payload: String): PendingIntent {
        val intent = launchIntent(context, SELECT_NOTIFICATION)
            .putExtra(NOTIFICATION_ID, id)
            .putExtra(PAYLOAD, payload)
        return PendingIntent.getActivity(context, id, intent, immutable())
    }

    /** The extras the local notifications plugin reads from a notification action. */
    private fun actionExtras(intent: Intent, id: Int, actionId: String, payload: String) {
        // CANCEL_NOTIFICATION true with the notification id lets the receiving side dismiss the
        // ringing notification when a button is pressed.
        intent.putExtra(NOTIFICATION_ID, id)
            .putExtra(NOTIFICATION_TAG, null as String?)
            .putExtra(ACTION_ID, actionId)
            .putExtra(CANCEL_NOTIFICATION, true)
            .putExtra(PAYLOAD, payload)
    }

    private fun immutable(): Int = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
}
