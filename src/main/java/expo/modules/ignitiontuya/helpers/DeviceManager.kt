/*
 * Adds devices to the user's current home through the home SDK in one of three pairing modes, and
 * also removes, renames and fetches operation logs for existing devices. One addDevice call stores
 * the credentials and its promise in fields that the asynchronous SDK listeners later read; each
 * pairing path reports progress as "EcosystemAddDeviceStatus" events and settles that stored
 * promise. setMainActivity must run before addDevice, because context lookups and permission
 * requests dereference the stored context and activity. AP mode reuses the activation token cached
 * by refreshToken or by an earlier EZ or Dual run, while stopConfiguration tears down the current
 * activator and BLE scan and settles any pending pairing promise.
 */
package expo.modules.ignitiontuya.helpers

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.calverex.smart.android.ble.api.BleConfigType
import com.calverex.smart.android.ble.api.ScanType
import com.calverex.smart.home.sdk.ThingHomeSdk
import com.calverex.smart.home.sdk.bean.ConfigProductInfoBean
import com.calverex.smart.home.sdk.builder.ActivatorBuilder
import com.calverex.smart.sdk.api.IMultiModeActivatorListener
import com.calverex.smart.sdk.api.IResultCallback
import com.calverex.smart.sdk.api.IThingActivator
import com.calverex.smart.sdk.api.IThingActivatorGetToken
import com.calverex.smart.sdk.api.IThingDataCallback
import com.calverex.smart.sdk.api.IThingDevice
import com.calverex.smart.sdk.api.IThingSmartActivatorListener
import com.calverex.smart.sdk.bean.DeviceBean
import com.calverex.smart.sdk.bean.MultiModeActivatorBean
import com.calverex.smart.sdk.enums.ActivatorModelEnum
import expo.modules.ignitiontuya.supporting.AppStatus
import expo.modules.ignitiontuya.supporting.HomeModel
import expo.modules.ignitiontuya.supporting.IgnitionTuyaEventEmitter
import expo.modules.ignitiontuya.supporting.toMap
import expo.modules.kotlin.Promise
import org.json.JSONObject

class DeviceManager {
  /**
   * Activation token shared by all pairing paths: refreshToken, EZ and Dual write it, and AP mode
   * only reads it.
   */
  private var mToken: String? = null
  /**
   * Filled from setMainActivity, or lazily from mainActivity in addDevice or AppStatus.appContext
   * in refreshToken; several methods dereference it with !!.
   */
  private var mContext: Context? = null
  private var mainActivity: Activity? = null
  private var ssid: String? = null
  private var password: String? = null
  /**
   * Zero means no home is known yet; once a nonzero id is found, later addDevice calls reuse it
   * without another lookup.
   */
  private var mHomeId: Long = 0
  /**
   * Holds the most recently created activator so stopConfiguration can stop and destroy it.
   */
  private var mActivator: IThingActivator? = null
  /**
   * Promise of the pairing run in progress; rejection paths and stopConfiguration set it to null
   * so they do not settle it again through this field.
   */
  private var promise: Promise? = null

/**
 * The activity serves both as the context for SDK and permission calls and as the target of
 * permission requests.
 */
fun setMainActivity(activity: Activity) {
    this.mainActivity = activity
    this.mContext = activity
  }

  fun addDevice(ssid: String, password: String, mode: String, promise: Promise) {
    this.ssid = ssid
    this.password = password
    this.promise = promise
    
    if (mContext == null) {
      mContext = mainActivity
    }
    
    // The home is looked up only when no id is cached yet.
    if (mHomeId == 0L) {
      mHomeId = HomeModel.getCurrentHome(mContext!!)
    }
    
    // An id that is still 0 after the lookup means there is no home, so the call rejects before
    // any pairing starts.
    if (mHomeId == 0L) {
      rejectWith(promise, "Error", "No Home Available")
      this.promise = null
      return
    }
    
    // The mode checks are separate exact string comparisons, so "EZ", "Dual" and "AP" each start
    // exactly one path.
    if (mode == "EZ") {
      addDeviceEZ(mHomeId)
    }
    
    if (mode == "Dual") {
      addDeviceDual(mHomeId)
    }
    
    if (mode == "AP") {
      addDeviceAP()
    }
  }
  
  /**
   * Unlike EZ and Dual, this path fetches no token of its own, so a null or empty cached token
   * rejects at once.
   */
  private fun addDeviceAP() {
    if (mToken == null || mToken == "") {
      rejectWith(promise, "Error", "No token available")
      return
    }
    
    updateStatus("Configuring Device")
    
    // Single-mode AP activator built from the credentials that addDevice stored; it is created
    // with newActivator and kept in mActivator so it can be stopped.
    val builder = ActivatorBuilder()
      .setSsid(ssid)
      .setContext(mContext)
      .setPassword(password)
      .setActivatorModel(ActivatorModelEnum.THING_AP)
      .setTimeOut(100)
      .setToken(mToken)
      .setListener(object : IThingSmartActivatorListener {
        override fun onError(errorCode: String?, errorMsg: String?) {
          rejectWith(promise, errorCode, errorMsg)
          this@DeviceManager.promise = null
        }

        // A null devResp renders as "null" in both the status text and the resolved message.
        override fun onActiveSuccess(devResp: DeviceBean?) {
          updateStatus("Device added: ${devResp?.name}")
          promise?.resolve("Added device: ${devResp?.name}")
        }

        // Each SDK step and its data are forwarded as a "step --> data" status event.
        override fun onStep(step: String?, data: Any?) {
          updateStatus("$step --> $data")
        }
      })
    
    mActivator = ThingHomeSdk.getActivatorInstance().newActivator(builder)
    mActivator?.start()
  }

  /**
   * A fresh token is requested for the home first, and the activator is built only inside the
   * success callback; the token is also cached for later AP runs.
   */
  private fun addDeviceEZ(homeId: Long) {
    ThingHomeSdk.getActivatorInstance().getActivatorToken(homeId, object : IThingActivatorGetToken {
      override fun onSuccess(token: String) {
        mToken = token
        updateStatus("Configuring Device")
        
        val builder = ActivatorBuilder()
          .setSsid(ssid)
          .setContext(mContext)
          .setPassword(password)
          .setActivatorModel(ActivatorModelEnum.THING_EZ)
          .setTimeOut(100)
          .setToken(token)
          .setListener(object : IThingSmartActivatorListener {
            override fun onError(errorCode: String?, errorMsg: String?) {
              rejectWith(promise, errorCode, errorMsg)
              this@DeviceManager.promise = null
            }

            override fun onActiveSuccess(devResp: DeviceBean?) {
              updateStatus("Device added")
              promise?.resolve("Added device: ${devResp?.name}")
            }

            override fun onStep(step: String?, data: Any?) {
              updateStatus("$step --> $data")
            }
          })
        
        // Stored in mActivator before starting so stopConfiguration can stop this activator.
        mActivator = ThingHomeSdk.getActivatorInstance().newMultiActivator(builder)
        mActivator?.start()
      }

      // If no token is available, no activator is started and the pairing promise is rejected and
      // cleared.
      override fun onFailure(errorCode: String, errorMsg: String) {
        rejectWith(promise, errorCode, errorMsg)
        this@DeviceManager.promise = null
      }
    })
  }

  /**
   * checkPermission only asks for missing permissions and does not wait for the user's answer, so
   * the Bluetooth check and scan follow at once.
   */
  private fun addDeviceDual(homeId: Long) {
    updateStatus("Scanning for a device")
    checkPermission()
    
    if (!getBlueToothOn()) {
      rejectWith(promise, "Error", "Please enable Bluetooth access to pair with this device")
      return
    }
    
    // Scans for 60000 ms. The callback runs for each device found, and devices whose config type
    // isn't Wi-Fi are passed over; stopConfiguration ends a scan that finds none.
    ThingHomeSdk.getBleOperator().startLeScan(60000, ScanType.SINGLE) { bean ->
      if (bean.configType == BleConfigType.CONFIG_TYPE_WIFI.type) {
        // Each Wi-Fi-capable device the scan reports triggers its own token request and activator,
        // and mActivator ends up holding the last one.
        ThingHomeSdk.getActivatorInstance().getActivatorToken(homeId, object : IThingActivatorGetToken {
          override fun onSuccess(token: String) {
            mToken = token
            
            // Inside apply the bean is the innermost receiver, so bare ssid, token and homeId
            // would name the bean's members; the qualified this@DeviceManager and this.token pick
            // the intended targets.
            val activatorBean = MultiModeActivatorBean().apply {
              deviceType = bean.deviceType
              uuid = bean.uuid
              address = bean.address
              mac = bean.mac
              ssid = this@DeviceManager.ssid
              pwd = this@DeviceManager.password
              this.token = token
              this.homeId = homeId
              timeout = 120000
            }
            
            updateStatus("Device found - configuring")
            // also stores the activator in mActivator before startActivator runs, so a cancel can
            // reach it.
            ThingHomeSdk.getActivator().newMultiModeActivator().also { mActivator = it }.startActivator(activatorBean, object : IMultiModeActivatorListener {
              override fun onSuccess(deviceBean: DeviceBean) {
                updateStatus("Device configured")
                promise?.resolve("Device configured and added")
              }

              // The numeric code becomes the rejection code; the message is fixed and does not use
              // msg.
              override fun onFailure(code: Int, msg: String?, handle: Any?) {
                updateStatus("Configuration Failed")
                rejectWith(promise, "$code", "Check WiFi Credentials !")
              }
            })
            
            // The product-info lookup runs alongside activation and only adds a status line; its
            // errors are ignored.
            ThingHomeSdk.getActivatorInstance().getActivatorDeviceInfo(bean.productId, bean.uuid, bean.mac, object : IThingDataCallback<ConfigProductInfoBean> {
              override fun onSuccess(result: ConfigProductInfoBean?) {
                updateStatus("Configuring: ${result?.name}")
              }

              override fun onError(errorCode: String, errorMessage: String) {}
            })
          }

          override fun onFailure(errorCode: String?, errorMsg: String?) {
            updateStatus("Token not available")
            rejectWith(promise, errorCode, errorMsg)
          }
        })
      }
    }
  }

  /**
   * Returns only when all four location and Bluetooth permissions are granted; otherwise it
   * requests all four together, and the answer arrives through the activity, not here.
   */
  private fun checkPermission() {
    if (ContextCompat.checkSelfPermission(
        mContext!!,
        Manifest.permission.ACCESS_COARSE_LOCATION
      ) == PackageManager.PERMISSION_GRANTED &&
      ContextCompat.checkSelfPermission(
        mContext!!,
        Manifest.permission.ACCESS_FINE_LOCATION
      ) == PackageManager.PERMISSION_GRANTED &&
      ContextCompat.checkSelfPermission(
        mContext!!,
        Manifest.permission.BLUETOOTH_SCAN
      ) == PackageManager.PERMISSION_GRANTED &&
      ContextCompat.checkSelfPermission(
        mContext!!,
        Manifest.permission.BLUETOOTH_CONNECT
      ) == PackageManager.PERMISSION_GRANTED
    ) {
      return
    } else {
      ActivityCompat.requestPermissions(
        mainActivity!!,
        arrayOf(
          Manifest.permission.ACCESS_COARSE_LOCATION,
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.BLUETOOTH_SCAN,
          Manifest.permission.BLUETOOTH_CONNECT
        ),
        10023
      )
    }
  }

/**
 * Independent of the pairing state: it uses the promise passed in, and a null error code becomes
 * "DeviceManagerError".
 */
fun removeDevice(devId: String, promise: Promise) {
    val mDevice: IThingDevice? = ThingHomeSdk.newDeviceInstance(devId)
    
    mDevice?.removeDevice(object : IResultCallback {
      override fun onError(code: String?, error: String?) {
        promise.reject(code ?: "DeviceManagerError", error, null)
      }

      override fun onSuccess() {
        promise.resolve("Device removed")
      }
    })
  }

  /**
   * Prefetches a token into mToken for AP pairing and reports the outcome only through status
   * events, with no promise.
   */
  fun refreshToken() {
    if (mContext == null) {
      mContext = AppStatus.appContext
    }
    
    // The current home is read into a local, so the cached mHomeId is left unchanged.
    val homeId = HomeModel.getCurrentHome(mContext!!)
    
    // The token is requested only when HomeModel.checkHomeId returns true for this context.
    if (mContext != null && HomeModel.checkHomeId(mContext!!)) {
      ThingHomeSdk.getActivatorInstance().getActivatorToken(homeId, object : IThingActivatorGetToken {
        override fun onSuccess(token: String) {
          mToken = token
          updateStatus("Token available")
        }

        override fun onFailure(errorCode: String?, errorMsg: String?) {
          updateStatus(errorMsg)
        }
      })
    }
  }

/**
 * Example: userCancelled = false emits "Timed out", stops the activator and the BLE scan, then
 * rejects the pending promise with "Error"/"No devices found"; true resolves it with "Operation
 * cancelled".
 */
fun stopConfiguration(userCancelled: Boolean) {
    val state = if (userCancelled) "Cancelling" else "Timed out"
    IgnitionTuyaEventEmitter.emit("EcosystemAddDeviceStatus", mapOf("body" to state))
    mActivator?.stop()
    mActivator?.onDestroy()
    ThingHomeSdk.getBleOperator().stopLeScan()
    
    if (userCancelled) {
      promise?.resolve("Operation cancelled")
    } else {
      rejectWith(promise, "Error", "No devices found")
    }
    
    promise = null
  }

  /**
   * Same pattern as removeDevice: the caller's promise is settled directly by the SDK callback.
   */
  fun renameDevice(devId: String, name: String, promise: Promise) {
    val mDevice: IThingDevice? = ThingHomeSdk.newDeviceInstance(devId)
    
    mDevice?.renameDevice(name, object : IResultCallback {
      override fun onError(code: String?, error: String?) {
        promise.reject(code ?: "DeviceManagerError", error, null)
      }

      override fun onSuccess() {
        promise.resolve("Device renamed")
      }
    })
  }
  
  /**
   * Requests one page of up to 50 log entries, newest first; offset and dpIds are passed through
   * unchanged as strings.
   */
  fun logsForDevice(devId: String, dpIds: String, offset: String, promise: Promise) {
    val apiName = "tuya.m.smart.operate.all.log"
    val version = "1.0"
    val postData =
      mapOf(
        "devId" to devId,
        "dpIds" to dpIds,
        "offset" to offset,
        "limit" to 50,
        "sortType" to "DESC"
      )
    ThingHomeSdk.getRequestInstance()
      .requestWithApiName(
        apiName,
        version,
        postData,
        String::class.java,
        object : IThingDataCallback<String> {
          override fun onSuccess(result: String?) {
            // A null result becomes "{}", so the promise resolves to an empty map.
            val logsData = result ?: "{}"
            val resolvedResult = JSONObject(logsData).toMap()
            promise.resolve(resolvedResult)
          }

          override fun onError(errorCode: String, errorMessage: String) {
            promise.reject(errorCode, errorMessage, null)
          }
        }
      )
  }
  
  /**
   * Reads whether the system Bluetooth adapter is currently enabled.
   */
  private fun getBlueToothOn(): Boolean {
    val mBluetoothManager = mContext?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    val mBluetoothAdapter: BluetoothAdapter = mBluetoothManager.adapter
    return mBluetoothAdapter.isEnabled
  }

  /**
   * Every progress message goes out under one event name with the text in the "body" key, the same
   * shape stopConfiguration emits directly.
   */
  private fun updateStatus(status: String?) {
    IgnitionTuyaEventEmitter.emit("EcosystemAddDeviceStatus", mapOf("body" to status))
  }

  /**
   * Does nothing when no promise is pending; a null code is replaced with "DeviceManagerError".
   */
  private fun rejectWith(promise: Promise?, code: String?, message: String?) {
    promise?.reject(code ?: "DeviceManagerError", message, null)
  }

  companion object {
    /**
     * Volatile makes an instance written by one thread visible to the unsynchronized first read in
     * getInstance on other threads.
     */
    @Volatile private var instance: DeviceManager? = null

    fun getInstance(): DeviceManager {
      // The second null check inside the lock keeps two threads that both saw null from creating
      // separate instances.
      return instance ?: synchronized(this) {
        instance ?: DeviceManager().also { instance = it }
      }
    }
  }
}
