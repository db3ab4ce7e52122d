/*
 * Tests the schedule module's timer functions on a device from pairDevice. add() creates a Morning
 * timer at 07:30 under a task, Scheduled_Timers unless another is given, and timers() reads that
 * task's list back through getTimersByTask. The last two tests cover a timerId rejected by the
 * module itself and AppStatus.buildScheduleAllTasksData called directly.
 */
package expo.modules.ignitiontuya

import com.calverex.smart.sdk.bean.TimerTask
import expo.modules.ignitiontuya.supporting.AppStatus
import org.junit.Assert.assertEquals
import org.junit.Test

class ScheduleModuleTest : JsTest() {
  private fun add(id: String, task: String = "Scheduled_Timers") =
    schedule.call("addTimer", task, "Morning", "1111100", id, "07:30", mapOf("1" to true))

  /**
   * The unchecked cast assumes a map from task name to a list of timer maps; !! fails the test if
   * the task is absent.
   */
  @Suppress("UNCHECKED_CAST")
  private fun timers(id: String, task: String = "Scheduled_Timers") =
    (schedule.call("getTimersByTask", id, task).value as Map<String, List<Map<String, Any?>>>)[task]!!

  @Test
  fun `S1 getAllTimersForDevice gives the timers of Scheduled_Timers`() {
    val id = pairDevice()
    add(id)
    add(id, "Holiday")
    val timers = schedule.call("getAllTimersForDevice", id).value as Map<*, *>
    // Only Scheduled_Timers appears, though a Holiday timer exists too.
    assertEquals(setOf("Scheduled_Timers"), timers.keys)
    val timer = (timers["Scheduled_Timers"] as List<*>).single() as Map<*, *>
    assertEquals(listOf("Morning", "07:30", "1111100", mapOf("1" to true)), listOf(timer["alias"], timer["time"], timer["loops"], timer["dps"]))
  }

  @Test
  fun `S2 getTimersByTask gives any task's timers`() {
    val id = pairDevice()
    add(id, "Holiday")
    assertEquals("Morning", timers(id, "Holiday").single()["alias"])
  }

  @Test
  fun `S3 addTimer adds a timer`() {
    val id = pairDevice()
    assertEquals("Timer added", add(id).value)
    assertEquals(1, timers(id).size)
  }

  @Test
  fun `S4 updateTimer changes one timer`() {
    val id = pairDevice()
    add(id)
    val timerId = timers(id).single()["timerId"]
    // The order differs from addTimer: timerId comes first and the alias last.
    val updated = schedule.call("updateTimer", timerId, "0000011", id, "09:15", mapOf("1" to false), "Weekend")
    assertEquals("Timer updated", updated.value)
    val timer = timers(id).single()
    assertEquals(listOf("Weekend", "09:15", "0000011", mapOf("1" to false)), listOf(timer["alias"], timer["time"], timer["loops"], timer["dps"]))
  }

  @Test
  fun `S5 removeTimers removes timers`() {
    val id = pairDevice()
    add(id)
    add(id)
    val ids = timers(id).map { it["timerId"] }
    assertEquals("Timers removed", schedule.call("removeTimers", ids.take(1), id).value)
    // Of the two timers, only the first is removed, and the rest stay in order.
    assertEquals(ids.drop(1), timers(id).map { it["timerId"] })
  }

  @Test
  fun `updateTimer with a timerId that is not a number is rejected before the SDK`() {
    val updated = schedule.call("updateTimer", "12a", "0000011", "no-device", "09:15", mapOf("1" to false), "Weekend")
    // The module's own code appears, so the nonexistent device id is never looked up.
    assertEquals("IgnitionTuyaSchedule: Invalid timerId", updated.error)
  }

  @Test
  fun `buildScheduleAllTasksData keys the timers and leaves out only dps that are not JSON`() {
    // A null task gives an empty map.
    assertEquals(emptyMap<String, Any>(), AppStatus.buildScheduleAllTasksData(null))
    val timer = TimerTask.Timer().apply { timerId = "7"; time = "06:00"; value = "not json" }
    val built = AppStatus.buildScheduleAllTasksData(TimerTask().apply { timerList = listOf(timer) })
    val only = (built["timers"] as List<*>).single() as Map<*, *>
    // The timer keeps its id and time, but its value that is not JSON leaves it with no dps key.
    assertEquals(listOf("7", "06:00", false), listOf(only["timerId"], only["time"], "dps" in only))
  }
}
