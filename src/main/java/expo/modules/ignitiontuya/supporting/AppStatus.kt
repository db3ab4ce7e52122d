/*
 * Holds process-wide module state and turns SDK home, device and timer data into Android Bundles
 * or plain Kotlin maps. updateHome stores the HomeBean and rebuilds the "home" entry of mainProps
 * through buildHomeData. That rebuild also keeps the devices cache in step with the home's device
 * list and attaches listeners that forward device changes to IgnitionTuyaEventEmitter.
 * buildHomeDataMap and buildScheduleAllTasksData return plain maps and change no shared state.
 */
package expo.modules.ignitiontuya.supporting

import android.content.Context
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import androidx.core.os.bundleOf
import com.calverex.smart.home.sdk.ThingHomeSdk
import com.calverex.smart.home.sdk.bean.HomeBean
import com.calverex.smart.sdk.api.IDevListener
import com.calverex.smart.sdk.api.IThingDevice
import com.calverex.smart.sdk.bean.TimerTask
import org.json.JSONException
import org.json.JSONObject

object AppStatus {
  /**
   * Starting props before any home is loaded; only the "home" entry is replaced, by updateHome,
   * and the placeholder home has homeId 0 and no devices.
   */
  var mainProps: Bundle = bundleOf(
    "page" to "hub",
    "mode" to "normal",
    "warning" to "",
    "alert" to "",
    "success" to "",
    "busy" to false,
    "home" to bundleOf(
      "homeId" to 0,
      "homeName" to "default",
      "displayOrder" to 0,
      "nickName" to "",
      "devices" to emptyArray<Bundle>(),
    )
  )

  var appContext: Context? = null;
  var home: HomeBean? = null;
  /**
   * Keyed by devId and filled and pruned only in buildHomeData, so each listed device gets one SDK
   * instance with one registered listener.
   */
  var devices: HashMap<String, IThingDevice> = hashMapOf();

  fun updateHome(home: HomeBean) {
    // Compares by equality, so an equal HomeBean keeps the old reference; the props are rebuilt
    // either way.
    if(this.home != home) { this.home = home }

    val homeProps = buildHomeData(home)
    mainProps.putBundle("home", homeProps)
  }

  private fun buildHomeData(new: HomeBean): Bundle {
    val devicesList = new.deviceList
      .map { device ->
        val propsSummary = bundleOf(
          "key" to device.devId,
          "devId" to device.devId,
          "devKey" to device.devKey,
          "name" to device.name,
          "iconUrl" to device.iconUrl,
          "isOnline" to device.isOnline,
          "schema" to device.schema,
          "displayOrder" to device.displayOrder,
          "productId" to device.productId,
        )
        if(device.dps != null) { propsSummary.putBundle("dps", unwrapMap(device.dps)) }
        if(device.dpCodes != null) { propsSummary.putBundle("dpCodes", unwrapMap(device.dpCodes)) }

        // A listener is built for every device but used only for a device not yet cached; the four
        // change callbacks all send the same payload-less event, and online status changes send
        // nothing.
        val listener = object : IDevListener {
          override fun onDpUpdate(devId: String?, dpStr: String?) { IgnitionTuyaEventEmitter.emit("EcosystemDeviceListChanged"); }
          override fun onRemoved(devId: String?) { IgnitionTuyaEventEmitter.emit("EcosystemDeviceListChanged"); }
          override fun onNetworkStatusChanged(devId: String?, status: Boolean) { IgnitionTuyaEventEmitter.emit("EcosystemDeviceListChanged"); }
          override fun onDevInfoUpdate(devId: String?) { IgnitionTuyaEventEmitter.emit("EcosystemDeviceListChanged"); }

          override fun onStatusChanged(devId: String?, online: Boolean) { }
        }

        if(devices[device.devId] == null) {
          val deviceData = ThingHomeSdk.newDeviceInstance(device.devId)
          devices[device.devId] = deviceData
          // Clears listeners on the fresh instance before adding this one, so it reports through a
          // single listener.
          deviceData.unRegisterDevListener()
          deviceData.registerDevListener(listener)
        }

        return@map propsSummary
      }
      .toTypedArray()
    // Cached devices that this home no longer holds are released, so they stop reporting.
    devices.keys.filter { id -> new.deviceList.none { it.devId == id } }
      .forEach { id -> devices.remove(id)?.apply { unRegisterDevListener(); onDestroy() } }
    // displayOrder and nickName are fixed values; the empty devices and rooms entries are replaced
    // below by the built lists.
    val homeProps = bundleOf(
      "homeId" to new.homeId,
      "homeName" to new.name,
      "displayOrder" to 0,
      "nickName" to "",
      "devices" to arrayOf<Bundle>(),
      "rooms" to arrayOf<Bundle>(),
    )
    val roomsList = new
      .rooms
      .map { room -> bundleOf(
        "key" to room.roomId,
        "roomId" to room.roomId,
        "iconUrl" to room.iconUrl,
        "roomName" to room.name,
        "displayOrder" to room.displayOrder,
      )}
      .toTypedArray()
    homeProps.putParcelableArrayList("devices", devicesList.toCollection(ArrayList()))
    homeProps.putParcelableArrayList("rooms", roomsList.toCollection(ArrayList()))

    return homeProps
  }

  fun dummyHomeDataMap(): Map<String, Any?> {
    return mapOf(
      "homeId" to 0,
      "homeName" to "",
      "displayOrder" to 0,
      "nickName" to "",
      "devices" to emptyList<Any>()
    )
  }
  
  /**
   * Same device summary as buildHomeData but as plain maps, with no rooms, no listeners and no
   * change to the devices cache.
   */
  fun buildHomeDataMap(home: HomeBean): Map<String, Any?> {
    val devicesList = home.deviceList.map { device ->
      val propsSummary = mutableMapOf<String, Any?>(
        "key" to device.devId,
        "devId" to device.devId,
        "devKey" to device.devKey,
        "name" to device.name,
        "iconUrl" to device.iconUrl,
        "isOnline" to device.isOnline,
        "schema" to device.schema,
        "displayOrder" to device.displayOrder,
        "productId" to device.productId
      )
      
      device.dps?.let { dps ->
        propsSummary["dps"] = unwrapMapToNative(dps)
      }
      
      device.dpCodes?.let { dpCodes ->
        propsSummary["dpCodes"] = unwrapMapToNative(dpCodes)
      }
      
      propsSummary
    }
    return mapOf(
      "homeId" to home.homeId,
      "homeName" to home.name,
      "displayOrder" to 0,
      "nickName" to "",
      "devices" to devicesList,
    )
  }

  /**
   * Returns one entry, keyed by the status timer name or "timers" when the status or name is null,
   * holding a map per timer; a null task gives an empty map.
   */
  fun buildScheduleAllTasksData(timerTask: TimerTask?): Map<String, Any?> {
    if(timerTask == null) { return emptyMap() }

    val timers = timerTask.timerList

    val timerList = timers.map { timer ->
      val timerData = mutableMapOf<String, Any?>(
        "timerId" to timer.timerId,
        "date" to timer.date,
        "time" to timer.time,
        "statue" to timer.status,
        "loops" to timer.loops,
        "alias" to timer.remark,
        "timezone" to "",
        "isAppPush" to timer.isAppPush,
      )
      // If the value is not valid JSON, the "dps" entry is left out and the timer is still listed.
      try {
        timer.value?.let { value ->
          timerData["dps"] = JSONObject(value).toMap()
        }
      } catch (e: JSONException) { }
      
      timerData
    }
    val timerStatus = timerTask.timerTaskStatus
    val id = timerStatus?.timerName ?: "timers";

    return mapOf(
      id to timerList,
    )
  }

  /**
   * Branch order matters: Bundle is checked before Parcelable so nested bundles use putBundle, and
   * String is caught as CharSequence. Values of other types, such as Long or Double, match no
   * branch and are left out.
   */
  private fun unwrapMap(source: Map<String, Any>): Bundle {
    val bundle = Bundle()
    source.forEach { (key, value) ->
      when (value) {
        is IBinder -> bundle.putBinder(key, value)
        is Boolean -> bundle.putBoolean(key, value)
        is Bundle -> bundle.putBundle(key, value)
        is Byte -> bundle.putByte(key, value)
        is ByteArray -> bundle.putByteArray(key, value)
        is Char -> bundle.putChar(key, value)
        is CharArray -> bundle.putCharArray(key, value)
        is CharSequence -> bundle.putCharSequence(key, value)
        is Float -> bundle.putFloat(key, value)
        is FloatArray -> bundle.putFloatArray(key, value)
        is Int -> bundle.putInt(key, value)
        is Parcelable -> bundle.putParcelable(key, value)
        is Short -> bundle.putShort(key, value)
        is ShortArray -> bundle.putShortArray(key, value)
        else -> {}
      }
    }
    return bundle
  }

  /**
   * A Byte 3 becomes Int 3, a Float 1.5f becomes Double 1.5 and a Char 'a' becomes "a"; other
   * values, including nested maps, pass through unchanged.
   */
  private fun unwrapMapToNative(source: Map<String, Any>): Map<String, Any?> {
    return source.mapValues { (_, value) ->
      when (value) {
        is Byte -> value.toInt()
        is Short -> value.toInt()
        is Float -> value.toDouble()
        is Char -> value.toString()
        else -> value
      }
    }
  }
}
