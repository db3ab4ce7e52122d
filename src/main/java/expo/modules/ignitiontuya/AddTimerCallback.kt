/*
 * Bridges the SDK's result callback to an Expo promise, resolving with a fixed message or
 * rejecting with the SDK's error.
 */
package expo.modules.ignitiontuya

import com.calverex.smart.sdk.api.IResultCallback
import expo.modules.kotlin.Promise

internal class AddTimerCallback(private val promise: Promise) : IResultCallback {
  override fun onError(errorCode: String?, errorMessage: String?) {
    promise.reject(errorCode ?: "IgnitionTuyaSchedule", errorMessage, null)
  }

  override fun onSuccess() {
    promise.resolve("Timer added")
  }
}
