// Stand-in for the Expo runtime's Module and ModuleDefinition (expo-modules-core): a module describes
// itself with ModuleDefinition { … }, and the host calls its functions by name and receives its events.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

abstract class Module {
  /** Set by the host: receives every event the module sends. */
  var eventHandler: (String, Map<String, Any?>?) -> Unit = { _, _ -> }

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>?) = eventHandler(name, body)
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionData {
  var name = ""
  val events = mutableListOf<String>()
  var onCreate: () -> Unit = {}
  var onDestroy: () -> Unit = {}
  private val functions = mutableMapOf<String, (List<Any?>, Promise) -> Any?>()
  val asyncFunctions = mutableSetOf<String>()

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events += names }
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }
  // Only zero-argument Functions and AsyncFunctions of zero to three or six arguments exist in
  // this stub; Expo accepts more counts.
  fun <R> Function(name: String, body: () -> R) { functions[name] = { _, _ -> body().takeUnless { it == Unit } } }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) = async(name) { _, p -> body(p) }
  fun <A> AsyncFunction(name: String, body: (A, Promise) -> Unit) =
    async(name) { a, p -> body(a[0] as A, p) }
  fun <A, B> AsyncFunction(name: String, body: (A, B, Promise) -> Unit) =
    async(name) { a, p -> body(a[0] as A, a[1] as B, p) }
  fun <A, B, C> AsyncFunction(name: String, body: (A, B, C, Promise) -> Unit) =
    async(name) { a, p -> body(a[0] as A, a[1] as B, a[2] as C, p) }
  fun <A, B, C, D, E, F> AsyncFunction(name: String, body: (A, B, C, D, E, F, Promise) -> Unit) =
    async(name) { a, p -> body(a[0] as A, a[1] as B, a[2] as C, a[3] as D, a[4] as E, a[5] as F, p) }

  // Here the body runs on the caller's thread before call returns; Expo runs AsyncFunction bodies
  // on a background queue.
  private fun async(name: String, body: (List<Any?>, Promise) -> Unit) {
    asyncFunctions += name
    // As in Expo, a body that throws rejects its promise.
    functions[name] = { args, promise ->
      try { body(args, promise) } catch (e: Exception) { promise.reject("ERR_FUNCTION", e.message, e) }
    }
  }

  /** Calls a Function (returning its value) or an AsyncFunction (settling the promise) by name. */
  fun call(name: String, args: List<Any?>, promise: Promise): Any? =
    (functions[name] ?: throw IllegalArgumentException("No function $name in ${this.name}"))(args, promise)
}
