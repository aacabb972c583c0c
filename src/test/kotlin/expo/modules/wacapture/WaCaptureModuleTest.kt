/*
 * Checks WaCaptureModule's functions by calling them by name through AppContext.call, as the app's
 * JavaScript would. The settings and access tests read and write settings and secure-setting
 * state. The inbox tests first feed notifications through the real WaCaptureService, so that list,
 * remove and clear act on captured entries.
 */
package expo.modules.wacapture

import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WaCaptureModuleTest {
  /**
   * JUnit builds a new instance per test, so each test installs the module into its own host.
   */
  private val host = AppContext(app).apply { install(WaCaptureModule()) }

  /** The module's function as the app's JavaScript calls it. */
  private fun js(function: String, vararg args: Any?) = host.call("WaCapture", function, *args)

  /**
   * Uses the default settings, business only, and posts each title from the default business
   * package, so every title becomes an entry.
   */
  private fun capture(vararg titles: String) {
    turnCaptureOn()
    val service = Robolectric.setupService(WaCaptureService::class.java)
    titles.forEach { service.onNotificationPosted(whatsApp(it)) }
  }

  @Suppress("UNCHECKED_CAST")
  private fun keys() = (js("list") as List<Map<String, Any?>>).map { it["key"] }

  @Test fun readsAndWritesTheSettings() {
    assertEquals(
      mapOf("on" to false, "business" to true, "personal" to false, "autoSave" to true, "prefix" to "WC",
        "access" to false, "contacts" to false),
      js("settings")
    )
    // The prefix is trimmed and cut to 12 characters: "Shop customers 2026" keeps "Shop custome".
    js("setSettings", true, false, true, false, "  Shop customers 2026 ")
    assertEquals(
      mapOf("on" to true, "business" to false, "personal" to true, "autoSave" to false, "prefix" to "Shop custome",
        "access" to false, "contacts" to false),
      js("settings")
    )
  }

  /**
   * Access is reported only when the service's component appears among the colon-separated
   * entries.
   */
  @Test fun tellsAndOpensNotificationAccess() {
    val mine = ComponentName(app, WaCaptureService::class.java).flattenToString()
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "com.other/.Listener")
    assertEquals(false, js("hasAccess"))
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "com.other/.Listener:$mine")
    assertEquals(true, js("hasAccess"))

    js("openAccessSettings")
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, intent.action)
    assertEquals(mine, intent.getStringExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME))
    assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test fun listsTheInboxNewestFirst() {
    capture("Ana", "Bo")
    // A title without a number is keyed as "name:" plus the title lowercased, and the newest entry
    // comes first.
    assertEquals(listOf("name:bo", "name:ana"), keys())
  }

  @Test fun removesOneEntryByKey() {
    capture("Ana", "Bo")
    // An unknown key is ignored and leaves the list unchanged.
    js("remove", "name:nobody")
    assertEquals(listOf("name:bo", "name:ana"), keys())
    js("remove", "name:ana")
    assertEquals(listOf("name:bo"), keys())
  }

  @Test fun clearsTheInboxAndTheShapes() {
    capture("Ana")
    assertEquals(1, (js("shapes") as List<*>).size)
    js("clear")
    assertEquals(emptyList<Any>(), keys())
    assertEquals(emptyList<String>(), js("shapes"))
  }
}
