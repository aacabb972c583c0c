/*
 * Plays one whole run of WaCapture under Robolectric and prints the results instead of asserting
 * them. The user's grants come first, then JavaScript turns capture on, then the listener receives
 * three WhatsApp notifications. Only after that are the inbox, shapes, settings, contact batch and
 * posted notifications read back.
 */
package expo.modules.wacapture

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.provider.ContactsContract
import android.provider.Settings
import expo.modules.kotlin.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: plays the hosts (the user, Android and the app's JavaScript) around WaCapture.
 * Run it with `mvn -B -q test -Dtest=WaCaptureExample`.
 */
@RunWith(RobolectricTestRunner::class)
class WaCaptureExample {
  @Test fun run() {
    // The user grants the contacts permissions and Notification Access.
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
    // Listing the service's flattened component name in this secure setting is what hasAccess
    // checks for.
    Settings.Secure.putString(
      app.contentResolver, "enabled_notification_listeners",
      ComponentName(app, WaCaptureService::class.java).flattenToString()
    )

    // The app's JavaScript turns capture on.
    val js = AppContext(app).apply { install(WaCaptureModule()) }
    // Arguments by position: on, business, personal off, autoSave, and the prefix "Shop".
    js.call("WaCapture", "setSettings", true, true, false, true, "Shop")

    // Android binds the listener and WhatsApp posts three notifications.
    val service = Robolectric.setupService(WaCaptureService::class.java)
    service.onNotificationPosted(whatsApp("+1 555 123 4567", "Hi, is the blue dress still available?"))
    service.onNotificationPosted(whatsApp("Maria", "Can I book for Friday?"))
    // A group conversation, which capture skips, so the inbox holds only the first two senders.
    service.onNotificationPosted(whatsApp("Family") { groupMessage("Dee") })

    println("list:")
    (js.call("WaCapture", "list") as List<*>).forEach { println("  $it") }
    println("shapes:")
    (js.call("WaCapture", "shapes") as List<*>).forEach { println("  $it") }
    println("settings: ${js.call("WaCapture", "settings")}")

    println("saved contact:")
    // The operations the shadow resolver recorded, including any contact batch that auto-save
    // applied.
    shadowOf(app.contentResolver).getContentProviderOperations(ContactsContract.AUTHORITY)
      .forEach { println("  $it") }
    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    shadowOf(nm).allNotifications.forEach {
      println("notification: ${it.extras.getCharSequence("android.title")}: ${it.extras.getCharSequence("android.text")}")
    }
  }
}
