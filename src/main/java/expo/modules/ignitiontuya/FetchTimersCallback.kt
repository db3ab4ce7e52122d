/*
 * Turns a timer-list fetch into a promise: success resolves AppStatus.buildScheduleAllTasksData's
 * map for the task, and an error rejects with the given code, or IgnitionTuyaSchedule when that
 * code is null.
 */
package expo.modules.ignitiontuya

import com.calverex.smart.sdk.api.IThingDataCallback
import com.calverex.smart.sdk.bean.TimerTask
import expo.modules.ignitiontuya.supporting.AppStatus
import expo.modules.kotlin.Promise

internal class FetchTimersCallback(private val promise: Promise) : IThingDataCallback<TimerTask> {
  override fun onError(errorCode: String?, errorMessage: String?) {
    promise.reject(errorCode ?: "IgnitionTuyaSchedule", errorMessage, null)
  }

  override fun onSuccess(result: TimerTask?) {
    promise.resolve(AppStatus.buildScheduleAllTasksData(result))
  }
}
