/*
 * Tests the device module's JavaScript functions against accounts and devices built by JsTest's
 * signUp and pairDevice. home() reloads the home with updateHomeDetail on every call and devices()
 * reads its device maps, so each check sees the latest state; changes() gathers the
 * EcosystemDeviceListChanged bodies. The last two tests call AppStatus and the JSON helpers
 * directly.
 */
package expo.modules.ignitiontuya

import android.os.Bundle
import com.calverex.smart.home.sdk.ThingHomeSdk
import com.calverex.smart.home.sdk.bean.HomeBean
import com.calverex.smart.sdk.api.IResultCallback
import com.calverex.smart.sdk.bean.DeviceBean
import expo.modules.ignitiontuya.supporting.AppStatus
import expo.modules.ignitiontuya.supporting.toMap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DeviceModuleTest : JsTest() {
  /**
   * Each call runs updateHomeDetail again; the test on repeated loads checks that this does not
   * repeat change events.
   */
  private fun home() = device.call("updateHomeDetail").value as Map<*, *>
  private fun devices() = (home()["devices"] as List<*>).map { it as Map<*, *> }
  private fun changes() = device.bodies("EcosystemDeviceListChanged")

  /** A change made by the device or another app, not through this module. */
  private fun publishElsewhere(id: String) = ThingHomeSdk.newDeviceInstance(id).publishDps("""{"1":false}""", object : IResultCallback {
    override fun onSuccess() {}
    override fun onError(code: String?, error: String?) = throw AssertionError(error)
  })

  @Test
  fun `D1 updateHomeDetail gives the home with its devices`() {
    val id = pairDevice()
    assertEquals("Ignition Home", home()["homeName"])
    assertEquals(listOf(id), devices().map { it["devId"] })
  }

  @Test
  fun `D2 publishDPS sends data points to the device`() {
    val id = pairDevice()
    val published = device.call("publishDPS", id, mapOf("1" to true, "2" to 40))
    // times of 1 with a null error means the promise resolved exactly once.
    assertEquals(listOf(1, null), listOf(published.times, published.error))
    assertEquals(mapOf("1" to true, "2" to 40), devices().single()["dps"])
  }

  @Test
  fun `D3 addDevice pairs a device through the gateway activator`() {
    signUp()
    device.call("updateHomeDetail")
    val added = device.call("addDevice", "token", "HomeWiFi", "pw").value as Map<*, *>
    assertEquals("Smart Plug", added["name"])
    // Exactly one status event is sent, with success true and data equal to the resolved device
    // map.
    assertEquals(mapOf("success" to true, "data" to added), device.bodies("EcosystemAddDeviceStatus").single())
    assertEquals(listOf(added["devId"]), devices().map { it["devId"] })
  }

  @Test
  fun `D4 cancelAddDevice stops the pairing`() {
    signUp()
    assertNull(device.call("cancelAddDevice").returned)
  }

  @Test
  fun `D5 refreshTuyaToken sends the login event, with placeholder home data when logged out`() {
    // refreshTuyaToken answers with a plain return: the placeholder home map when logged out, and
    // null once logged in.
    assertEquals(AppStatus.dummyHomeDataMap(), device.call("refreshTuyaToken").returned)
    signUp()
    assertNull(device.call("refreshTuyaToken").returned)
    // device.events holds both events, because startApp clears only the account module's events.
    assertEquals(listOf("EcosystemUserLoggedOut", "EcosystemUserLoggedIn"), device.events.map { it.first })
  }

  @Test
  fun `D6 removeDevice removes it and tells JavaScript`() {
    val id = pairDevice()
    assertEquals(true, device.call("removeDevice", id).value)
    val removed = changes().first()!!
    // The first change names the removed id twice: at the top of the body and in its data.
    assertEquals(listOf("DEVICE_REMOVED", id, id), listOf(removed["event"], removed["id"], (removed["data"] as Map<*, *>)["devId"]))
    assertEquals(emptyList<Any>(), devices())
  }

  @Test
  fun `D7 renameDevice renames it and tells JavaScript`() {
    val id = pairDevice()
    assertEquals("Lamp", (device.call("renameDevice", id, "Lamp").value as Map<*, *>)["name"])
    val updated = changes().first()!!
    assertEquals(listOf("DEVICE_UPDATED", "Lamp"), listOf(updated["event"], (updated["data"] as Map<*, *>)["name"]))
  }

  @Test
  fun `D8 logsForDevice gives the device's logged data-point changes`() {
    val id = pairDevice()
    device.call("publishDPS", id, mapOf("1" to true, "2" to 40))
    device.call("publishDPS", id, mapOf("1" to false))
    val logs = (device.call("logsForDevice", "plug01", id, "").value as List<*>).map { (it as Map<*, *>)["dps"] }
    // Newest first: the later publish of data point 1 comes before the earlier one.
    assertEquals(listOf(mapOf("1" to false), mapOf("1" to true, "2" to 40)), logs)
  }

  @Test
  fun `D9 a device's change reaches JavaScript once, however often the home is loaded`() {
    // pairDevice already loaded the home twice, and two more loads follow, yet one outside change
    // must give exactly one event, whose body is null.
    val id = pairDevice()
    home()
    home()
    publishElsewhere(id)
    assertEquals(listOf(null), changes())
  }

  @Test
  fun `updateHomeDetail when logged out resolves the placeholder home`() {
    assertEquals(AppStatus.dummyHomeDataMap(), home())
    // A logged-out load also sends EcosystemUserLoggedOut.
    assertEquals(listOf("EcosystemUserLoggedOut"), device.events.map { it.first })
  }

  @Test
  fun `updateHomeDetail makes Ignition Home for an account with none`() {
    signUp()
    assertEquals(listOf("Ignition Home", emptyList<Any>()), listOf(home()["homeName"], home()["devices"]))
  }

  @Test
  fun `a failed gateway pairing rejects with its code and sends the failure event`() {
    signUp()
    home()
    // An empty Wi-Fi name makes the pairing fail.
    val failed = device.call("addDevice", "token", "", "pw")
    // The code is what comes before the colon in Settled's "code: message" text.
    assertEquals("1004", failed.error?.substringBefore(':'))
    // In the event, the code is the number 1004, not text.
    assertEquals(listOf(true, 1004), device.bodies("EcosystemAddDeviceStatus").single()!!.let { listOf(it["failure"], it["code"]) })
  }

  @Test
  fun `updateHome keeps only the value types that unwrapMap lists`() {
    // Of the Boolean, Long, String and List values, the test expects only the Boolean "1" and the
    // String "3" to reach the bundle.
    val bean = DeviceBean().apply { devId = "unwrap"; dps = mapOf("1" to true, "2" to 5L, "3" to "on", "4" to listOf(1)) }
    AppStatus.updateHome(HomeBean().apply { deviceList = listOf(bean) })
    val summary = AppStatus.mainProps.getBundle("home")!!.getParcelableArrayList<Bundle>("devices")!!.single()
    assertEquals(setOf("1", "3"), summary.getBundle("dps")!!.keySet())
  }

  @Test
  fun `toMap and toList convert nested objects, arrays and NULL`() {
    val map = JSONObject("""{"a":{"b":[1,{"c":null}],"d":[]},"e":null}""").toMap()
    // JSON null becomes Kotlin null both inside nested maps and at the top level, and an empty
    // array becomes an empty list.
    assertEquals(mapOf("a" to mapOf("b" to listOf(1, mapOf("c" to null)), "d" to emptyList<Any>()), "e" to null), map)
  }
}
