/*
 * Exposes WaCapture to the app's JavaScript as the Expo module "WaCapture". Each function passes
 * the Android context and its arguments straight to the matching WaCapture call and returns that
 * call's result, keeping no state of its own.
 */
package expo.modules.wacapture

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/** Joins WaCapture to the app's JavaScript. */
class WaCaptureModule : Module() {
  /**
   * Read on each access, not cached; throws IllegalArgumentException when there is no React
   * context.
   */
  private val context: Context
    get() = requireNotNull(appContext.reactContext) { "React context is not available" }

  override fun definition() = ModuleDefinition {
    Name("WaCapture")

    Function("settings") { -> WaCapture.settings(context) }

    Function("setSettings") { on: Boolean, business: Boolean, personal: Boolean, autoSave: Boolean, prefix: String ->
      WaCapture.setSettings(context, on, business, personal, autoSave, prefix)
    }

    Function("hasAccess") { -> WaCapture.hasAccess(context) }

    Function("openAccessSettings") { -> WaCapture.openAccessSettings(context) }

    Function("list") { -> WaCapture.list(context) }

    Function("remove") { key: String -> WaCapture.remove(context, key) }

    Function("clear") { -> WaCapture.clear(context) }

    Function("shapes") { -> WaCapture.shapes(context) }
  }
}
