package expo.modules.ignitiontuya

import com.calverex.smart.sdk.bean.DeviceBean

/** The device as a map that Expo hands to JavaScript. */
internal fun DeviceBean.intoJSON(): Map<String, Any?> = mapOf(
  "devId" to devId,
  "name" to name,
  "productId" to productId,
  "iconUrl" to iconUrl,
  "isOnline" to isOnline,
  "dps" to dps,
)
