// Stand-in for the Expo runtime's Promise (expo-modules-core): the host decides what settling does.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}
