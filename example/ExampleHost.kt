// The example host: does the app's part for these Expo modules, under Robolectric (the Android host).
// Standard input holds JavaScript calls, one a line, as `Module.function [JSON arguments]`, and the
// app's native calls as `DeviceManager.method [JSON arguments]`; it prints every return value,
// every resolve or reject and every event sent, each with its module's name.
package expo.modules.ignitiontuya

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.os.Looper
import expo.modules.ignitiontuya.helpers.DeviceManager
import expo.modules.ignitiontuya.supporting.AppStatus
import expo.modules.ignitiontuya.supporting.toList
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * main below runs this one test through JUnitCore, so Robolectric's runner has the Android
 * framework ready before run starts.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    // The activity, AppStatus's context, an enabled Bluetooth adapter and DeviceManager's main
    // activity are all set before any module is built or its onCreate runs.
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    AppStatus.appContext = activity.application
    shadowOf(activity.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
    DeviceManager.getInstance().setMainActivity(activity)

    // Modules come from the android.modules list in expo-module.config.json in the working
    // directory, each built with its no-argument constructor. The map is keyed by definition name,
    // and a repeated name keeps the last module.
    val modules = JSONObject(File("expo-module.config.json").readText())
      .getJSONObject("android").getJSONArray("modules").toList()
      .map { className ->
        val module = Class.forName(className as String).getDeclaredConstructor().newInstance() as Module
        module.definition().also { definition ->
          module.eventHandler = { name, body -> println("${definition.name} event $name ${show(body)}") }
        }
      }
      .associateBy { it.name }
    modules.values.forEach { it.onCreate() }

    System.`in`.bufferedReader().forEachLine { line ->
      if (line.isBlank()) return@forEachLine
      // For the line Mod.fn ["x", 2], the target is Mod.fn and the arguments are "x" and 2. A line
      // with no space gets no arguments, and text that is not a JSON array throws and is reported
      // as failed.
      val target = line.trim().substringBefore(' ')
      try {
        val args = JSONArray(line.trim().substringAfter(' ', "[]")).toList()
        // With limit 2 only the first dot splits, so A.b.c calls function b.c of A. A target with
        // no dot throws on destructuring.
        val (moduleName, function) = target.split('.', limit = 2)
        if (moduleName == "DeviceManager") {
          callDeviceManager(function, args, printing(target))
        } else {
          val definition: ModuleDefinitionData = modules[moduleName] ?: error("no module $moduleName")
          val result = definition.call(function, args, printing(target))
          // Async functions report through the printing promise, so only the others print a return
          // value.
          if (function !in definition.asyncFunctions) println("$target returned ${show(result)}")
        }
      } catch (e: Exception) {
        println("$target failed: $e")
      }
      // Work that this line posted to the main thread runs here, so its resolves and events print
      // before the next line is read.
      shadowOf(Looper.getMainLooper()).idle()
    }
    modules.values.forEach { it.onDestroy() }
  }

  /** Calls the public DeviceManager method of that name, with a printing Promise where it takes one. */
  private fun callDeviceManager(name: String, args: List<Any?>, promise: Promise) {
    // Inherited public methods can match too. With overloads, the first one returned is used, and
    // an unknown name throws NoSuchElementException. The parsed arguments must fit the parameter
    // types, or invoke throws.
    val method = DeviceManager::class.java.methods.first { it.name == name }
    val takesPromise = method.parameterTypes.lastOrNull() == Promise::class.java
    method.invoke(DeviceManager.getInstance(), *(if (takesPromise) args + promise else args).toTypedArray())
  }

  private fun printing(target: String) = object : Promise {
    override fun resolve(value: Any?) = println("$target resolved ${show(value)}")
    override fun reject(code: String, message: String?, cause: Throwable?) = println("$target rejected $code: $message")
  }

  /**
   * JSONObject.wrap turns maps and collections into JSON text; where it gives null, the value's
   * own toString is printed.
   */
  private fun show(value: Any?) = (JSONObject.wrap(value) ?: value).toString()

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      val result = JUnitCore.runClasses(ExampleHost::class.java)
      result.failures.forEach { System.err.println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
