// Stand-in for expo-modules-core's module API (see stubs/expo/modules/kotlin/AppContext.kt): only
// the members that WaCaptureModule uses.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinitionData
}

@Suppress("FunctionName", "UnusedReceiverParameter")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

class ModuleDefinitionData(val name: String, val functions: Map<String, (List<Any?>) -> Any?>)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = HashMap<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  // Arguments are taken by position and cast unchecked, unlike Expo, which converts each
  // JavaScript value to the parameter's declared type.
  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { body() }
  }

  fun <P0, R> Function(name: String, body: (P0) -> R) {
    functions[name] = { args -> body(args[0] as P0) }
  }

  fun <P0, P1, P2, P3, P4, R> Function(name: String, body: (P0, P1, P2, P3, P4) -> R) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, args[4] as P4) }
  }

  internal fun build() = ModuleDefinitionData(name, functions)
}
