/*
 * Gives each test a freshly started app under Robolectric: three modules wrapped in Js, which
 * calls their definitions by name with a Settled promise and records the events they send. It also
 * gives a fresh DeviceManager. startApp resets DeviceManager, AppStatus's home and the login
 * before each test. signUp and pairDevice build accounts and devices, reading each validation code
 * from what the call prints.
 */
package expo.modules.ignitiontuya

import android.app.Activity
import android.bluetooth.BluetoothManager
import expo.modules.ignitiontuya.helpers.DeviceManager
import expo.modules.ignitiontuya.supporting.AppStatus
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A promise that records how it settled, and how often. */
class Settled : Promise {
  /**
   * The function's direct return value, kept apart from value, which only resolve sets.
   */
  var returned: Any? = null
  var value: Any? = null
  var error: String? = null
  var times = 0

  /**
   * Neither method clears the other's field, so a later settle overwrites only its own field,
   * while times counts every settle.
   */
  override fun resolve(value: Any?) { this.value = value; times++ }
  override fun reject(code: String, message: String?, cause: Throwable?) { error = "$code: $message"; times++ }
}

/** A module as the Expo host runs it: functions called by name, events recorded. */
class Js(module: Module) {
  val definition = module.definition()
  val events = mutableListOf<Pair<String, Map<String, Any?>?>>()

  init {
    // Events are kept in the order sent, as pairs of name and body.
    module.eventHandler = { name, body -> events += name to body }
    definition.onCreate()
  }

  /**
   * returned is set when the call returns, after any resolve the call made along the way.
   */
  fun call(function: String, vararg args: Any?) = Settled().also { it.returned = definition.call(function, args.toList(), it) }

  fun bodies(name: String) = events.filter { it.first == name }.map { it.second }
}

/** Each test is a freshly started app: its modules, its activity, a new DeviceManager, no home loaded, no one logged in. */
@RunWith(RobolectricTestRunner::class)
abstract class JsTest {
  /**
   * These are built when JUnit creates the test instance, so each module's onCreate runs in Js's
   * init, before startApp.
   */
  val account = Js(IgnitionTuyaAccountModule())
  val schedule = Js(IgnitionTuyaScheduleModule())
  val device = Js(IgnitionTuyaDeviceModule())
  val manager: DeviceManager get() = DeviceManager.getInstance()

  @Before
  fun startApp() {
    // Clears DeviceManager's private static field named instance by reflection, so getInstance
    // builds a new manager; this depends on that field's name.
    DeviceManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    AppStatus.home = null
    // Logging out may send events, so the account module's events are cleared only at the end of
    // startApp.
    account.call("logout")
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    AppStatus.appContext = activity.application
    bluetooth(true)
    manager.setMainActivity(activity)
    account.events.clear()
  }

  /**
   * Only the device module's onDestroy runs after each test.
   */
  @After
  fun stopApp() = device.definition.onDestroy()

  fun bluetooth(on: Boolean) =
    shadowOf(AppStatus.appContext!!.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(on)

  /** The code that the call mails. */
  fun mailedCode(send: () -> Unit): String {
    // System.out is swapped during the call and restored in finally, even if the call throws.
    // Anything printed meanwhile is captured rather than shown, and the last six characters of the
    // trimmed text are taken as the code, so the code must be the last thing printed.
    val out = System.out
    val mail = ByteArrayOutputStream()
    System.setOut(PrintStream(mail, true))
    try { send() } finally { System.setOut(out) }
    return mail.toString().trim().takeLast(6)
  }

  /** Registers a new account with its mailed code (which logs it in) and returns its name. */
  fun signUp(): String {
    val name = "user${accounts++}@example.com"
    val code = mailedCode { account.call("sendValidationEmail", name, 44) }
    account.call("registerUser", name, "secret", code)
    account.events.clear()
    return name
  }

  /** A new account whose home JavaScript has loaded, with one device paired through the gateway; its id. */
  fun pairDevice(): String {
    signUp()
    device.call("updateHomeDetail")
    // If addDevice did not resolve to a map, the cast throws and the test fails here.
    val id = (device.call("addDevice", "token", "HomeWiFi", "pw").value as Map<*, *>)["devId"] as String
    // The home is reloaded so it includes the new device, and the events from pairing are then
    // cleared.
    device.call("updateHomeDetail")
    device.events.clear()
    return id
  }

  companion object {
    private var accounts = 0
  }
}
