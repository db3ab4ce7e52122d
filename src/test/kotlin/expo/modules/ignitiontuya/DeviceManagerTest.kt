/*
 * Drives DeviceManager directly, as the app's native code would, with a Settled promise for each
 * call. Statuses are read from the EcosystemAddDeviceStatus events that the device module records,
 * whose body field holds the text. Dual pairing ends only once the main looper is idled, so those
 * tests idle it before checking. Removals and renames are confirmed through the SDK's data
 * instance.
 */
package expo.modules.ignitiontuya

import android.os.Looper
import com.calverex.smart.home.sdk.ThingHomeSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DeviceManagerTest : JsTest() {
  /**
   * The !! fails the test if a status event came without a body.
   */
  private fun statuses() = device.bodies("EcosystemAddDeviceStatus").map { it!!["body"] }

  /** A new account whose home JavaScript has loaded. */
  private fun loadHome() {
    signUp()
    device.call("updateHomeDetail")
  }

  /**
   * The Settled promise is passed in, so its value or error shows the outcome, including one that
   * settles only after the looper is idled.
   */
  private fun addDevice(mode: String) = Settled().also { manager.addDevice("HomeWiFi", "pw", mode, it) }

  @Test
  fun `M1 addDevice pairs in EZ mode`() {
    loadHome()
    assertEquals("Added device: Smart Plug", addDevice("EZ").value)
    assertEquals("Configuring Device", statuses().first())
  }

  @Test
  fun `M1 addDevice pairs in AP mode`() {
    loadHome()
    // AP mode needs a token for the home first; without one it rejects, as a later test shows.
    manager.refreshToken()
    assertEquals("Added device: Smart Plug", addDevice("AP").value)
    assertEquals("Device added: Smart Plug", statuses().last())
  }

  @Test
  fun `M1 addDevice pairs in Dual mode, past a Bluetooth-only device in range`() {
    loadHome()
    val pairing = addDevice("Dual")
    // Runs the Dual pairing that was posted to the main thread.
    shadowOf(Looper.getMainLooper()).idle()
    // A value with a null error means it resolved and never rejected.
    assertEquals(listOf("Device configured and added", null), listOf(pairing.value, pairing.error))
    // Only the first two statuses are checked: the scan, then the device that is found after the
    // Bluetooth-only one is passed over.
    assertEquals(listOf("Scanning for a device", "Device found - configuring"), statuses().take(2))
  }

  @Test
  fun `M2 refreshToken fetches a pairing token for the current home`() {
    loadHome()
    manager.refreshToken()
    assertEquals(listOf("Token available"), statuses())
  }

  @Test
  fun `M3 stopConfiguration resolves a user's cancel`() {
    loadHome()
    val pairing = addDevice("none")
    manager.stopConfiguration(true)
    assertEquals("Operation cancelled", pairing.value)
    assertEquals(listOf("Cancelling"), statuses())
  }

  @Test
  fun `M3 stopConfiguration stops a Dual pairing under way`() {
    loadHome()
    val pairing = addDevice("Dual")
    // The stop comes before the looper is idled, so the posted pairing never adds a device. times
    // of 1 shows that the cancel was the only settle, and the empty device list confirms nothing
    // was added.
    manager.stopConfiguration(true)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("Operation cancelled", 1), listOf(pairing.value, pairing.times))
    assertEquals(listOf<Any>(), (device.call("updateHomeDetail").value as Map<*, *>)["devices"])
  }

  @Test
  fun `M4 removeDevice removes the device`() {
    val id = pairDevice()
    assertEquals("Device removed", Settled().also { manager.removeDevice(id, it) }.value)
    assertNull(ThingHomeSdk.getDataInstance().getDeviceBean(id))
  }

  @Test
  fun `M5 renameDevice renames the device`() {
    val id = pairDevice()
    assertEquals("Device renamed", Settled().also { manager.renameDevice(id, "Lamp", it) }.value)
    assertEquals("Lamp", ThingHomeSdk.getDataInstance().getDeviceBean(id).name)
  }

  @Test
  fun `M6 logsForDevice answers the operate log as a map`() {
    val id = pairDevice()
    device.call("publishDPS", id, mapOf("1" to true, "2" to 40))
    // Each entry's dps must hold only data point 2, so data point 1 from the same publish is
    // filtered out.
    val logs = Settled().also { manager.logsForDevice(id, "2", "0", it) }.value as Map<*, *>
    assertEquals(listOf(mapOf("2" to 40)), (logs["dps"] as List<*>).map { (it as Map<*, *>)["dps"] })
  }

  @Test
  fun `addDevice with no current home rejects`() {
    // No home was loaded, so there is no current home.
    assertEquals("Error: No Home Available", addDevice("EZ").error)
  }

  @Test
  fun `AP before any token rejects`() {
    loadHome()
    assertEquals("Error: No token available", addDevice("AP").error)
  }

  @Test
  fun `Dual with Bluetooth off rejects`() {
    loadHome()
    bluetooth(false)
    assertEquals("Error: Please enable Bluetooth access to pair with this device", addDevice("Dual").error)
  }

  @Test
  fun `stopConfiguration rejects when not cancelled by the user, and settles a promise once`() {
    loadHome()
    val pairing = addDevice("none")
    // The first call rejects, and the second must not settle the promise again, so times stays 1.
    manager.stopConfiguration(false)
    manager.stopConfiguration(true)
    assertEquals(listOf("Error: No devices found", 1), listOf(pairing.error, pairing.times))
  }
}
