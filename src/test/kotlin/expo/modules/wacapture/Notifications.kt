/*
 * Builds test notifications shaped like WhatsApp's, as StatusBarNotifications ready to hand to
 * WaCaptureService.onNotificationPosted, and turns capture on through WaCapture.setSettings. The
 * builder lambda runs after the defaults, so a test can add a person or a MessagingStyle on top.
 */
package expo.modules.wacapture

import android.app.Application
import android.app.Notification
import android.app.Person
import android.os.Process
import android.service.notification.StatusBarNotification
import org.robolectric.RuntimeEnvironment

val app: Application get() = RuntimeEnvironment.getApplication()

/** A notification as WhatsApp posts it: a title, a text, and the parts that each test sets. */
fun whatsApp(
  title: String,
  text: String = "Hello",
  pkg: String = WaCapture.BUSINESS,
  chat: String? = null,
  category: String? = Notification.CATEGORY_MESSAGE,
  flags: Int = 0,
  build: Notification.Builder.() -> Unit = {}
): StatusBarNotification {
  val n = Notification.Builder(app, "messages")
    .setContentTitle(title)
    .setContentText(text)
    .setCategory(category)
    .setShortcutId(chat)
    .apply(build)
    .build()
  // Extra flags are ORed in after build, so flags the builder set are kept.
  n.flags = n.flags or flags
  return StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 0L)
}

/** A group chat message from `sender`, as MessagingStyle carries it. */
fun Notification.Builder.groupMessage(sender: String) {
  style = Notification.MessagingStyle(Person.Builder().setName("Me").build())
    .setGroupConversation(true)
    .addMessage("Hi all", 0L, Person.Builder().setName(sender).build())
}

/**
 * Always sets on and autoSave to true; only the source toggles and the prefix vary.
 */
fun turnCaptureOn(business: Boolean = true, personal: Boolean = false, prefix: String = "WC") =
  WaCapture.setSettings(app, true, business, personal, true, prefix)
