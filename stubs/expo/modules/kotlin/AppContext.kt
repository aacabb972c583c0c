// Stand-in for the Expo runtime (expo-modules-core with React Native and its JavaScript engine),
// which cannot be had here. It holds the app's context and calls a module's functions by name with
// their arguments, as the app's JavaScript would.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

/**
 * reactContext is any context passed in here, the Application in tests, whereas in Expo it is
 * React Native's context.
 */
class AppContext(val reactContext: Context?) {
  private val modules = HashMap<String, ModuleDefinitionData>()

  /** Registers a module under the name its definition gives, as autolinking would. */
  fun install(module: Module) {
    module.appContext = this
    val definition = module.definition()
    modules[definition.name] = definition
  }

  /** `requireNativeModule(moduleName)[function](...args)` on the JavaScript side. */
  fun call(moduleName: String, function: String, vararg args: Any?): Any? {
    val body = modules[moduleName]?.functions?.get(function)
      ?: throw IllegalArgumentException("No function $moduleName.$function")
    return body(args.toList())
  }
}
