/*
 * Exposes device and home operations from ThingHomeSdk to JavaScript as an Expo module. Each
 * exported function wraps one SDK call and settles its Promise from the SDK callback. Results also
 * go out as events: through sendEvent directly, and through the shared IgnitionTuyaEventEmitter,
 * which is wired to sendEvent for the module's lifetime. updateHomeDetail checks login, loads the
 * first home's detail, and creates a default home first when the account has none.
 */
package expo.modules.ignitiontuya

import com.calverex.smart.home.sdk.ThingHomeSdk
import com.calverex.smart.home.sdk.bean.HomeBean
import com.calverex.smart.home.sdk.callback.IThingGetHomeListCallback
import com.calverex.smart.home.sdk.callback.IThingHomeResultCallback
import com.calverex.smart.sdk.api.IResultCallback
import com.calverex.smart.sdk.api.IThingExtensionLogManager
import com.calverex.smart.sdk.api.IThingSmartActivatorListener
import com.calverex.smart.sdk.bean.ActivatorModelBean
import com.calverex.smart.sdk.bean.DeviceBean
import com.calverex.smart.sdk.bean.TagEvent
import com.calverex.smart.sdk.constant.ThingActivatorModelConstant
import expo.modules.ignitiontuya.supporting.AppStatus
import expo.modules.ignitiontuya.supporting.IgnitionTuyaEventEmitter
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject

class IgnitionTuyaDeviceModule() : Module() {
  
  // Event Emitter to JS
  private var eventListener: ((String, Map<String, Any?>?) -> Unit)? = null
  
  // -------------- Definition
  override fun definition() = ModuleDefinition {
    Name("IgnitionTuyaDevice")
    
    // Every name passed to sendEvent in this module is one of these four, so a new event name must
    // be added here too.
    Events(
      "EcosystemUserLoggedIn",
      "EcosystemUserLoggedOut",
      "EcosystemDeviceListChanged",
      "EcosystemAddDeviceStatus",
    )
    
    OnCreate {
      // Forward emitter events to JS
      val listener: (String, Map<String, Any?>?) -> Unit = { name, body ->
        sendEvent(name, body)
      }
      // The exact lambda instance is kept so that OnDestroy can unregister the same object it
      // registered.
      this@IgnitionTuyaDeviceModule.eventListener = listener
      IgnitionTuyaEventEmitter.register(listener)
    }
    OnDestroy {
      // If OnCreate never ran, eventListener is still null and nothing is unregistered.
      eventListener?.let {
        IgnitionTuyaEventEmitter.unregister(it)
      }
      eventListener = null
    }
    
    AsyncFunction("updateHomeDetail") { promise: Promise ->
      updateHomeDetail(promise)
    }
    
    // -- Devices

    AsyncFunction("publishDPS") { id: String, dps: Map<String, Any?>, promise: Promise ->
      publishDps(id, dps, promise)
    }
  
    AsyncFunction("addDevice"){ token: String, ssid: String, password: String, promise: Promise ->
      ThingHomeSdk.getActivatorInstance().newGwActivator().run {
        startActivator(ActivatorModelBean().apply {
          timeout = 100
          setToken(token)
          setSsid(ssid)
          setPassword(password)
          activatorModel = ThingActivatorModelConstant.THING_MODE_SMART
        }, object : IThingSmartActivatorListener {
          override fun onSuccess(bean: DeviceBean) {
            // The bean is converted once, and the same value is sent in the success event and used
            // to resolve the promise.
            bean.intoJSON().also {
              // Emit Device discovered
              sendEvent(
                "EcosystemAddDeviceStatus", mapOf(
                  "success" to true,
                  "data" to it
                )
              )
              
              promise.resolve(it)
            }
          }
          
          override fun onStep(step: String?, data: Any?) {
          
          }
          
          override fun onFailure(code: Int, error: String?, handle: Any?) {
            // The handle is passed as the rejection cause only when it is a Throwable, otherwise
            // null.
            promise.reject("$code", error, handle as? Throwable)
            sendEvent(
              "EcosystemAddDeviceStatus", mapOf(
                "failure" to true,
                "code" to code,
                "error" to error
              )
            )
          }
        })
      }
    }
    Function("cancelAddDevice") {
      ThingHomeSdk.getActivatorInstance().run {
        stopActivator()
      }
    }
    Function("refreshTuyaToken"){
      // Logged out returns AppStatus.dummyHomeDataMap() after a logged-out event, and logged in
      // returns null after a logged-in event, so the caller can branch on a null result.
      return@Function if(!ThingHomeSdk.getUserInstance().isLogin()){
        sendEvent("EcosystemUserLoggedOut", mapOf())
        AppStatus.dummyHomeDataMap()
      } else {
        sendEvent("EcosystemUserLoggedIn", mapOf())
        null
      }
    }
    // The device bean is read before removal so the DEVICE_REMOVED event can still carry its data
    // once the device is gone.
    AsyncFunction("removeDevice"){ id: String, promise: Promise ->
      val device = ThingHomeSdk.getDataInstance().getDeviceBean(id)
      ThingHomeSdk.newDeviceInstance(id).removeDevice(object : IResultCallback {
        override fun onSuccess() {
          promise.resolve(true)
          sendEvent(
            "EcosystemDeviceListChanged", mapOf(
              "event" to "DEVICE_REMOVED",
              "id" to id,
              "data" to device.intoJSON()
            )
          )
        }
        
        override fun onError(code: String?, error: String?) {
          // A null SDK code falls back to the function name as the rejection code, and
          // renameDevice does the same.
          promise.reject(code ?: "removeDevice", error, null)
        }
        
      })
    }
    // The bean is fetched before the rename call, and that same object is converted both for the
    // resolved value and for the DEVICE_UPDATED event.
    AsyncFunction("renameDevice"){ id: String, newName:String, promise: Promise ->
      val device = ThingHomeSdk.getDataInstance().getDeviceBean(id)
      ThingHomeSdk.newDeviceInstance(id).renameDevice(newName, object : IResultCallback {
        override fun onSuccess() {
          promise.resolve(device.intoJSON())
          sendEvent(
            "EcosystemDeviceListChanged", mapOf(
              "event" to "DEVICE_UPDATED",
              "id" to id,
              "data" to device.intoJSON()
            )
          )
        }
        
        override fun onError(code: String?, error: String?) {
          promise.reject(code ?: "renameDevice", error, null)
        }
        
      })
    }
    
    AsyncFunction("logsForDevice") { productId: String, deviceId: String, logCodes: String, promise: Promise ->
      ThingHomeSdk.getIThingLogCenter().getTaggedEventListDesc(
        deviceId,
        productId,
        logCodes,
        1,
        50,
          object : IThingExtensionLogManager.IOnLogLoadListener {
            override fun onSuccess(page: Int, total: Int, result: List<TagEvent>?) {
              // A null or empty result resolves to an empty list rather than rejecting.
              if (result.isNullOrEmpty()) {
                promise.resolve(listOf<Map<String, Any>>())
              } else {
                // A missing user becomes an empty string and a missing payload becomes an empty
                // dps map, so every entry has all five keys.
                val mapped = result.map { bean ->
                  mapOf(
                    "dps" to bean.getDps(),
                    "user" to (bean.getUser() ?: ""),
                    "tags" to bean.getTags(),
                    "time" to bean.getTime(),
                    "payloadDps" to (bean.getPayLoad()?.dps ?: mapOf<Any, Any>())
                  )
                }
                promise.resolve(mapped)
              }
            }

            override fun onFail(error: String?) {
              promise.reject("LogCenter", error ?: "Failed to fetch device logs", null)
            }
          }
      )
    }
    
  }
  
  /**
   * Shared by the updateHomeDetail export and by createDefaultHome, which calls it again after
   * creating a home.
   */
  private fun updateHomeDetail(promise: Promise) {
    val homeManager = ThingHomeSdk.getHomeManagerInstance()
    
    // Logged out resolves with the dummy home map and never queries homes. Either branch emits a
    // login-state event first.
    if(!ThingHomeSdk.getUserInstance().isLogin()){
      sendEvent("EcosystemUserLoggedOut", mapOf())
      promise.resolve(AppStatus.dummyHomeDataMap())
      return
    } else {
      sendEvent("EcosystemUserLoggedIn", mapOf())
    }
    homeManager.queryHomeList(object : IThingGetHomeListCallback {
      override fun onError(code: String?, error: String?) {
        promise.reject(code ?: "IgnitionTuyaDevice", error, null)
      }
      
      override fun onSuccess(homes: MutableList<HomeBean>?) {
        // With no homes, a default home is created and this method reruns, emitting the logged-in
        // event a second time.
        if(homes.isNullOrEmpty()){
          createDefaultHome(promise)
          return
        }
        // Only the first home in the list is used, and the promise is handed to HomeDetailCallback
        // to settle.
        val homeId = homes.first().homeId
        ThingHomeSdk.newHomeInstance(homeId).getHomeDetail(HomeDetailCallback(promise))
        AppStatus.updateHome(homes.first())
      }
      
    })
  }
  
  private fun publishDps(id: String, dps: Map<String, Any?>, promise: Promise) {
    val device = ThingHomeSdk.newDeviceInstance(id)
    if(device == null){
      promise.reject("DeviceHelper", "Device ID Not recognised", null)
    } else {
      // The dps map is serialized with JSONObject, for example {"1": true} becomes the string
      // {"1":true}, and success resolves with null.
      device.publishDps(JSONObject(dps).toString(), object : IResultCallback{
        override fun onError(code: String?, error: String?) {
          promise.reject(code ?: "DeviceHelper", error,null )
        }
        
        override fun onSuccess() {
          promise.resolve(null)
        }
        
      })
    }
    
  }
  
  /**
   * Creates a home named DEFAULT_HOME_NAME with zero coordinates, an empty string and an empty
   * list, then hands the same promise back to updateHomeDetail.
   */
  private fun createDefaultHome(promise: Promise){
    ThingHomeSdk.getHomeManagerInstance().createHome(
      DEFAULT_HOME_NAME,
      0.0,
      0.0,
      "",
      listOf(),
      object : IThingHomeResultCallback {
        override fun onSuccess(resultBean: HomeBean) {
          updateHomeDetail(promise)
        }
        
        override fun onError(errorCode: String, errorMsg: String) {
          promise.reject(errorCode, errorMsg, null)
        }
        
      })
  }
  
  companion object {
    private const val DEFAULT_HOME_NAME = "Ignition Home"
  }
}
