/*
 * Exposes device timer scheduling to JavaScript as an Expo module with async functions to list,
 * add, update and remove timers. Each function passes its promise into a callback object, which
 * settles it when the SDK timer instance replies. Add and update first build a JSON action string
 * from the time and dps map, and stop early if that step rejects the promise.
 */
package expo.modules.ignitiontuya

import com.calverex.smart.android.device.builder.ThingTimerBuilder
import com.calverex.smart.android.device.enums.TimerDeviceTypeEnum
import com.calverex.smart.home.sdk.ThingHomeSdk
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONException
import org.json.JSONObject

class IgnitionTuyaScheduleModule : Module() {
  // Builds the timer action JSON; rejects the promise and returns null on failure.
  private fun buildActionPayload(time: String, dps: Map<String, Any?>, promise: Promise): String? {
    // For time "08:30" and dps {"1": true} this yields {"dps":{"1":true}, "time": "08:30" }, and
    // quote escapes any quotes inside the time string.
    return try {
      val dpsJson = JSONObject(dps)
      "{" +
        "\"dps\":" + dpsJson.toString() + ", " +
        "\"time\": " + JSONObject.quote(time) + " " +
      "}"
    } catch (error: JSONException) {
      promise.reject("IgnitionTuyaSchedule", error.localizedMessage, error)
      null
    }
  }

  /**
   * Both listing functions go through here, and it always requests the DEVICE timer type.
   */
  private fun fetchTimers(taskName: String, deviceId: String, promise: Promise) {
    ThingHomeSdk.getTimerInstance().getTimerList(
      taskName,
      deviceId,
      TimerDeviceTypeEnum.DEVICE,
      FetchTimersCallback(promise)
    )
  }

  override fun definition() = ModuleDefinition {
    Name("IgnitionTuyaSchedule")

    // Lists timers under the fixed task name "Scheduled_Timers", while getTimersByTask takes the
    // task name from the caller.
    AsyncFunction("getAllTimersForDevice") { deviceId: String, promise: Promise ->
      fetchTimers("Scheduled_Timers", deviceId, promise)
    }

    AsyncFunction("getTimersByTask") { deviceId: String, taskName: String, promise: Promise ->
      fetchTimers(taskName, deviceId, promise)
    }

    AsyncFunction("addTimer") { taskName: String, timerName: String, loops: String, deviceId: String, time: String, dps: Map<String, Any?>, promise: Promise ->
      val actionPayload = buildActionPayload(time, dps, promise) ?: return@AsyncFunction

      val timerBean = ThingTimerBuilder.Builder()
        .taskName(taskName)
        .devId(deviceId)
        .aliasName(timerName)
        .loops(loops)
        .deviceType(TimerDeviceTypeEnum.DEVICE)
        .actions(actionPayload)
        .appPush(true)
        .status(1)
        .build()

      ThingHomeSdk.getTimerInstance().addTimer(timerBean, AddTimerCallback(promise))
    }

    AsyncFunction("updateTimer") { timerId: String, loops: String, deviceId: String, time: String, dps: Map<String, Any?>, timerName: String, promise: Promise ->
      val actionPayload = buildActionPayload(time, dps, promise) ?: return@AsyncFunction

      // The payload is built before the id is parsed, so a bad dps map is reported before a bad
      // id. An id such as "12a", or one beyond Long range, parses to null and is rejected.
      val timerId = timerId.toLongOrNull()
      if (timerId == null) {
        promise.reject("IgnitionTuyaSchedule", "Invalid timerId", null)
        return@AsyncFunction
      }

      // Unlike addTimer, no task name is set here, and the timer is picked out by its numeric id.
      val timerBean = ThingTimerBuilder.Builder()
        .devId(deviceId)
        .timerId(timerId)
        .aliasName(timerName)
        .loops(loops)
        .deviceType(TimerDeviceTypeEnum.DEVICE)
        .actions(actionPayload)
        .appPush(true)
        .status(1)
        .build()

      ThingHomeSdk.getTimerInstance().updateTimer(timerBean, UpdateTimerCallback(promise))
    }

    // Timer ids are passed on as strings unchanged, whereas updateTimer parses its id to a Long.
    AsyncFunction("removeTimers") { timerList: List<String>, deviceId: String, promise: Promise ->
      ThingHomeSdk.getTimerInstance().removeTimers(timerList, deviceId, RemoveTimersCallback(promise))
    }
  }
}
