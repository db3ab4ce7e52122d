/*
 * Settles a promise for a timer update: it resolves the fixed text "Timer updated", or rejects
 * with the error's code, or IgnitionTuyaSchedule when that is null.
 */
package expo.modules.ignitiontuya

import com.calverex.smart.sdk.api.IResultCallback
import expo.modules.kotlin.Promise

internal class UpdateTimerCallback(private val promise: Promise) : IResultCallback {
  override fun onError(errorCode: String?, errorMessage: String?) {
    promise.reject(errorCode ?: "IgnitionTuyaSchedule", errorMessage, null)
  }

  override fun onSuccess() {
    promise.resolve("Timer updated")
  }
}
