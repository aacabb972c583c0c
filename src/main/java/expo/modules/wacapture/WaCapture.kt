package expo.modules.wacapture

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.ComponentName
import android.content.ContentProviderOperation
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.Settings
import android.service.notification.StatusBarNotification

import org.json.JSONArray
import org.json.JSONObject

/** Captures unknown senders from WhatsApp notifications.
 *
 * Keeps a local inbox of unknown senders (number and/or name, with a
 * preview of their latest message) and can save them as contacts.
 */
object WaCapture {
  private const val PREFS = "wa_capture"
  const val BUSINESS = "com.whatsapp.w4b"
  const val PERSONAL = "com.whatsapp"
  private const val CHANNEL = "wa_capture_saved"

  private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  fun settings(ctx: Context): Map<String, Any?> {
    val p = prefs(ctx)
    // Defaults are: capture off, business on, personal off, auto-save on.
    return mapOf(
      "on" to p.getBoolean("on", false),
      "business" to p.getBoolean("business", true),
      "personal" to p.getBoolean("personal", false),
      "autoSave" to p.getBoolean("autoSave", true),
      "prefix" to (p.getString("prefix", "WC") ?: "WC"),
      "access" to hasAccess(ctx),
      "contacts" to canWriteContacts(ctx)
    )
  }

  fun setSettings(ctx: Context, on: Boolean, business: Boolean, personal: Boolean, autoSave: Boolean, prefix: String) {
    prefs(ctx).edit()
      .putBoolean("on", on)
      .putBoolean("business", business)
      .putBoolean("personal", personal)
      .putBoolean("autoSave", autoSave)
      .putString("prefix", prefix.trim().take(12))
      .apply()
  }

  /** Whether the user has granted Notification Access (this listener). */
  fun hasAccess(ctx: Context): Boolean {
    // This setting is a colon-separated list of flattened component names, and it is null when no
    // listener has been granted access.
    val enabled = Settings.Secure.getString(ctx.contentResolver, "enabled_notification_listeners") ?: return false
    val mine = ComponentName(ctx, WaCaptureService::class.java).flattenToString()
    return enabled.split(":").any { it == mine }
  }

  /** Open the system page where Notification Access is granted. */
  fun openAccessSettings(ctx: Context) {
    val mine = ComponentName(ctx, WaCaptureService::class.java).flattenToString()
    // On API 30+ this opens the page for this listener directly. If that activity cannot be
    // started, the general listener list is used instead.
    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS)
        .putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME, mine)
    } else {
      Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
    }
    try {
      ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {
      ctx.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
  }

  fun list(ctx: Context): List<Map<String, Any?>> {
    val arr = items(ctx)
    val out = ArrayList<Map<String, Any?>>()
    for (i in 0 until arr.length()) {
      val o = arr.optJSONObject(i) ?: continue
      out.add(
        mapOf(
          "key" to o.optString("key"),
          "phone" to (if (o.isNull("phone")) null else o.optString("phone")),
          "name" to (if (o.isNull("name")) null else o.optString("name")),
          "text" to o.optString("text"),
          "source" to o.optString("source"),
          "first" to o.optLong("first"),
          "last" to o.optLong("last"),
          "count" to o.optInt("count"),
          "saved" to o.optBoolean("saved")
        )
      )
    }
    return out
  }

  fun remove(ctx: Context, key: String) {
    val arr = items(ctx)
    val kept = JSONArray()
    for (i in 0 until arr.length()) {
      val o = arr.optJSONObject(i) ?: continue
      if (o.optString("key") != key) kept.put(o)
    }
    prefs(ctx).edit().putString("items", kept.toString()).apply()
  }

  fun clear(ctx: Context) {
    // This also clears the diagnostic shapes, not just the inbox.
    prefs(ctx).edit().remove("items").remove("shapes").apply()
  }

  /** Diagnostic ring buffer of the WhatsApp notification shapes the
   *  listener has recently received. */
  fun shapes(ctx: Context): List<String> {
    val arr = try { JSONArray(prefs(ctx).getString("shapes", "[]")) } catch (e: Exception) { JSONArray() }
    val out = ArrayList<String>()
    for (i in 0 until arr.length()) out.add(arr.optString(i))
    return out
  }

  private fun items(ctx: Context): JSONArray {
    return try {
      // Stored JSON that cannot be parsed is treated as empty, and the next write replaces it.
      JSONArray(prefs(ctx).getString("items", "[]"))
    } catch (e: Exception) {
      JSONArray()
    }
  }

  // A 1:1 chat JID: "<digits>@s.whatsapp.net".
  private val JID = Regex("^(\\d{7,15})@s\\.whatsapp\\.net$")

  fun handle(ctx: Context, sbn: StatusBarNotification) {
    val p = prefs(ctx)
    if (!p.getBoolean("on", false)) return
    val pkg = sbn.packageName
    if (pkg != BUSINESS && pkg != PERSONAL) return

    val notif = sbn.notification ?: return
    // A group summary repeats its child notifications, so handling it would count the same message
    // twice.
    if (notif.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
    // Ongoing and foreground-service notifications are not messages.
    if (notif.flags and Notification.FLAG_ONGOING_EVENT != 0) return
    if (notif.flags and Notification.FLAG_FOREGROUND_SERVICE != 0) return

    val extras = notif.extras ?: return
    val title = clean(extras.getCharSequence("android.title")?.toString())
    val text = clean(extras.getCharSequence("android.text")?.toString())
    val shortcut = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) notif.shortcutId else null

    // --- Shape fingerprint -------------------------------------------
    // Record the shape of each notification (fields present + decoded
    // values, masked: digits -> 9, names -> a) into a small ring buffer.
    val people = people(extras)
    val senders = senders(extras)
    val isGroup = extras.getBoolean("android.isGroupConversation", false) ||
      shortcut?.endsWith("@g.us") == true
    remember(ctx, shape(pkg, notif.category, shortcut, title, people, senders, isGroup))

    // The shape is recorded before the per-app toggles, so diagnostics cover both apps whenever
    // capture is on.
    if (!((pkg == BUSINESS && p.getBoolean("business", true)) ||
        (pkg == PERSONAL && p.getBoolean("personal", false)))) return

    // Only message-like notifications: a message or missed-call
    // category, or a decoded sender.
    val isMessage = notif.category == Notification.CATEGORY_MESSAGE ||
      notif.category == Notification.CATEGORY_MISSED_CALL ||
      senders.isNotEmpty()
    if (!isMessage) return

    // Only 1:1 chats with a real title carry a customer number.
    if (isGroup || title.isEmpty() || title.startsWith("WhatsApp")) return

    // --- Number discovery ---------------------------------------------
    // 0) Digits packed into the conversation JID.
    var phone: String? = null
    if (shortcut != null) {
      phone = JID.find(shortcut)?.groupValues?.get(1)
    }
    // 1) MessagingStyle people (API 28+).
    if (phone == null) {
      for ((_, uri) in people) {
        // Only "tel:" URIs count, and every non-digit is removed, so "tel:+1 555-0100" becomes
        // "15550100".
        val digits = uri?.takeIf { it.startsWith("tel:") }?.filter { it.isDigit() }
        if (digits != null) {
          phone = digits
          break
        }
      }
    }
    // 2) The notification title itself, if it is a raw number.
    if (phone == null) {
      // Text after "~" is dropped before matching, so a title like "+1 555 0100 ~Ana" yields the
      // digits "15550100".
      val candidate = title.substringBefore("~").trim()
      if (PHONE.matches(candidate)) phone = candidate.filter { it.isDigit() }
    }
    // Numbers under 8 digits are dropped even though the JID pattern accepts 7, so a 7-digit JID
    // falls through to name-only handling.
    if (phone != null && phone.length < 8) phone = null
    val e164 = phone?.let { "+$it" }

    // --- Name discovery: a sender "~Name", else the title unless it is a number ---
    val parts = senders + listOf(title)
    // Senders come before the title, so a "~Name" from a message sender wins over one in the
    // title.
    val senderName = parts.firstOrNull { it.contains("~") }
      ?.substringAfter("~")?.trim()?.takeIf { it.isNotEmpty() }
    // This is computed apart from phone, because phone may have come from the JID while the title
    // is still a plain name.
    val titleIsNumber = PHONE.matches(title.substringBefore("~").trim())
    val name: String? = when {
      senderName != null -> senderName
      titleIsNumber -> null
      else -> title
    }

    // Skip senders already in the contacts.
    if (e164 != null && inContacts(ctx, e164)) return
    // Name-only senders are matched on the exact display name, with the original case.
    if (e164 == null && name != null && nameInContacts(ctx, name)) return
    if (e164 == null && name == null) return

    // Entries are keyed by "+digits" when a number is known, else by "name:" plus the lowercased
    // name. The same number seen in both apps therefore shares one entry, and its source becomes
    // whichever app posted last.
    val key = e164 ?: "name:${name!!.lowercase()}"
    val source = if (pkg == BUSINESS) "business" else "personal"
    val item = upsert(ctx, key, e164, name, text.take(140), source)

    // --- Auto-save once, then post a quiet notification ---
    if (e164 == null) return
    // An entry is auto-saved at most once. If the entry is removed, a later message creates a
    // fresh unsaved entry, and only the inContacts check above prevents a second contact, and only
    // with READ_CONTACTS granted.
    if (item.optBoolean("saved")) return
    if (!p.getBoolean("autoSave", true) || !canWriteContacts(ctx)) return
    val prefix = (p.getString("prefix", "WC") ?: "WC").trim()
    // For example, with e164 "+15551234567" and no name this gives "Customer 4567" and a saved
    // name of "WC Customer 4567". An empty prefix is filtered out, giving "Customer 4567" with no
    // leading space.
    val display = name ?: "Customer ${e164.takeLast(4)}"
    val savedName = listOf(prefix, display).filter { it.isNotEmpty() }.joinToString(" ")
    // On failure markSaved is not called, so the next message from this number tries the save
    // again.
    if (saveContact(ctx, savedName, e164)) {
      markSaved(ctx, key)
      notifySaved(ctx, savedName, e164)
    }
  }

  // --- MessagingStyle helpers ---------------------------------------

  // Name and URI of each MessagingStyle person (API 28+).
  private fun people(extras: Bundle): List<Pair<String?, String?>> {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return emptyList()
    val list = extras.get("android.people.list") as? ArrayList<*> ?: return emptyList()
    val res = ArrayList<Pair<String?, String?>>()
    for (item in list) {
      val p = item as? Person ?: continue
      res.add(Pair(p.name?.toString(), p.uri))
    }
    return res
  }

  // Sender names of MessagingStyle messages:
  //  - legacy "sender" CharSequence
  //  - API 28+ "sender_person" Person
  private fun senders(extras: Bundle): List<String> {
    val arr = extras.getParcelableArray("android.messages") ?: return emptyList()
    val out = ArrayList<String>()
    for (msg in arr) {
      val b = msg as? Bundle ?: continue
      // One message may add both its legacy sender and its sender_person name. Repeats are
      // harmless, because only the first entry with "~" is used.
      b.getCharSequence("sender")?.let { out.add(clean(it.toString())) }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val senderName = (b.get("sender_person") as? Person)?.name?.toString()
        if (senderName != null) out.add(clean(senderName))
      }
    }
    return out
  }

  private fun clean(s: String?): String {
    if (s == null) return ""
    // Strip invisible bidi/format marks.
    return s.replace(INVISIBLE, "").trim()
  }

  private val INVISIBLE = Regex("[\u200E\u200F\u202A-\u202E\u2066-\u2069]")
  private val PHONE = Regex("^\\+?[0-9][0-9 ()\\-]{6,22}$")

  // --- Diagnostic shape fingerprint ---------------------------------

  private const val MAX_SHAPES = 10

  // Words preserved verbatim when masking: JID and URI structure words.
  // Digits -> 9 and other letters -> a, so names in any script are
  // never stored in a diagnostic line.
  private val KEEP = setOf("tel", "lid", "s", "whatsapp", "net", "g", "us", "content", "com", "android", "contacts", "lookup", "null")

  private fun mask(s: String): String {
    // Digits are masked before letters. "9" is not a letter, so the second pass leaves it alone.
    val digits = s.replace(Regex("\\d"), "9")
    return digits.replace(Regex("\\p{L}+")) { m ->
      if (m.value.lowercase() in KEEP) m.value else "a"
    }.take(80)
  }

  private fun shape(
    pkg: String,
    category: String?,
    shortcut: String?,
    title: String,
    people: List<Pair<String?, String?>>,
    senders: List<String>,
    group: Boolean
  ): String {
    return listOf(
      if (pkg == BUSINESS) "w4b" else "wa",
      "cat=${category ?: "-"}",
      "id=${mask(shortcut ?: "-")}",
      "title=${mask(title)}",
      "people=${people.joinToString("|") { "${mask(it.first ?: "-")} ${mask(it.second ?: "-")}" }}",
      "senders=${senders.joinToString("|") { mask(it) }}",
      "group=$group"
    ).joinToString("  ")
  }

  private fun remember(ctx: Context, line: String) {
    val arr = try {
      JSONArray(prefs(ctx).getString("shapes", "[]"))
    } catch (e: Exception) {
      JSONArray()
    }
    val fresh = JSONArray().put(line)
    // This is a ring buffer with the newest line first: one new line plus at most MAX_SHAPES - 1
    // old ones, so 10 in total.
    for (i in 0 until minOf(arr.length(), MAX_SHAPES - 1)) fresh.put(arr.optString(i))
    prefs(ctx).edit().putString("shapes", fresh.toString()).apply()
  }

  // --- Storage --------------------------------------------------------

  private fun upsert(ctx: Context, key: String, phone: String?, name: String?, text: String, source: String): JSONObject {
    val arr = items(ctx)
    val now = System.currentTimeMillis()
    var found: JSONObject? = null
    val kept = JSONArray()
    for (i in 0 until arr.length()) {
      val o = arr.optJSONObject(i) ?: continue
      if (o.optString("key") == key) found = o else kept.put(o)
    }
    val o = found
      ?: JSONObject().put("key", key).put("first", now).put("count", 0).put("saved", false)
    o.put("phone", phone ?: JSONObject.NULL)
    // A message without a name keeps the name stored earlier rather than clearing it.
    o.put("name", name ?: if (o.has("name")) o.get("name") else JSONObject.NULL)
    // An empty text keeps the previous preview.
    if (text.isNotEmpty()) o.put("text", text)
    o.put("source", source)
    o.put("last", now)
    o.put("count", o.optInt("count") + 1)

    val fresh = JSONArray().put(o)
    // The list is capped at 200, newest first: the touched entry plus up to 199 others. The least
    // recently touched entry falls off the end.
    for (i in 0 until minOf(kept.length(), 199)) fresh.put(kept.get(i))
    prefs(ctx).edit().putString("items", fresh.toString()).apply()
    return o
  }

  private fun markSaved(ctx: Context, key: String) {
    val arr = items(ctx)
    for (i in 0 until arr.length()) {
      val o = arr.optJSONObject(i) ?: continue
      // This re-reads items right after upsert. SharedPreferences.apply updates the in-memory
      // values at once, so the new entry is already visible here.
      if (o.optString("key") == key) o.put("saved", true)
    }
    prefs(ctx).edit().putString("items", arr.toString()).apply()
  }

  // --- Contacts (read + save) ----------------------------------------

  private fun canReadContacts(ctx: Context): Boolean =
    ctx.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

  private fun canWriteContacts(ctx: Context): Boolean =
    ctx.checkSelfPermission(android.Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED

  private fun inContacts(ctx: Context, phone: String): Boolean {
    if (!canReadContacts(ctx)) return false
    return try {
      val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone))
      ctx.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)?.use {
        it.count > 0
      } ?: false
    } catch (e: Exception) {
      false
    }
  }

  private fun nameInContacts(ctx: Context, name: String): Boolean {
    if (!canReadContacts(ctx)) return false
    return try {
      val uri = ContactsContract.Contacts.CONTENT_URI
      val sel = "${ContactsContract.Contacts.DISPLAY_NAME} = ?"
      ctx.contentResolver.query(uri, arrayOf(ContactsContract.Contacts._ID), sel, arrayOf(name), null)?.use {
        it.count > 0
      } ?: false
    } catch (e: Exception) {
      false
    }
  }

  private fun saveContact(ctx: Context, name: String, phone: String): Boolean {
    return try {
      val ops = ArrayList<ContentProviderOperation>()
      ops.add(
        ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
          .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
          .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
          .build()
      )
      ops.add(
        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
          .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
          .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
          .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name)
          .build()
      )
      ops.add(
        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
          .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
          .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
          .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
          .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
          .build()
      )
      ops.add(
        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
          .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
          .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
          .withValue(
            ContactsContract.CommonDataKinds.Note.NOTE,
            "Saved by PrireNor from WhatsApp"
          )
          .build()
      )
      // Any exception from the batch is reported as false.
      ctx.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
      true
    } catch (e: Exception) {
      false
    }
  }

  // --- Quiet notification ---------------------------------------------

  private fun notifySaved(ctx: Context, name: String, phone: String) {
    try {
      val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        if (nm.getNotificationChannel(CHANNEL) == null) {
          val ch = NotificationChannel(
            CHANNEL,
            "Saved customers",
            NotificationManager.IMPORTANCE_LOW
          )
          nm.createNotificationChannel(ch)
        }
      }
      // Tap opens the app at prirenor://wa-saver.
      val open = Intent(Intent.ACTION_VIEW, Uri.parse("prirenor://wa-saver"))
        .setPackage(ctx.packageName)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      val pi = PendingIntent.getActivity(
        ctx, phone.hashCode(), open,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
      // getIdentifier returns 0 when the drawable does not exist, so the app icon is used instead.
      val iconId = ctx.resources.getIdentifier("notification_icon", "drawable", ctx.packageName)
      val smallIcon = if (iconId != 0) iconId else ctx.applicationInfo.icon
      val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Notification.Builder(ctx, CHANNEL)
      } else {
        @Suppress("DEPRECATION")
        Notification.Builder(ctx)
      }
      val n = builder
        .setSmallIcon(smallIcon)
        .setContentTitle("Customer saved")
        .setContentText("$name · $phone is in your contacts now.")
        .setContentIntent(pi)
        .setAutoCancel(true)
        .build()
      // The contact is already saved and marked by this point, so a failure here is swallowed and
      // changes nothing stored.
      nm.notify(phone.hashCode(), n)
    } catch (e: Exception) {
      // swallow: saving already succeeded
    }
  }
}
