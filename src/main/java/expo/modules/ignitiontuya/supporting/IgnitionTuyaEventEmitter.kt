/*
 * Process-wide callback set: emit calls each registered callback in turn with the name and
 * optional payload, and unregister needs the same lambda instance.
 */
package expo.modules.ignitiontuya.supporting

object IgnitionTuyaEventEmitter {
  private val listeners = mutableSetOf<(String, Map<String, Any?>?) -> Unit>()

  fun register(listener: (String, Map<String, Any?>?) -> Unit) {
    listeners.add(listener)
  }

  fun unregister(listener: (String, Map<String, Any?>?) -> Unit) {
    listeners.remove(listener)
  }

  fun emit(name: String, payload: Map<String, Any?>? = null) {
    listeners.forEach { it(name, payload) }
  }
}
