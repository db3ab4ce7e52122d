/*
 * Turns a home-detail request into a promise: success resolves AppStatus.buildHomeDataMap of the
 * home, and an error rejects with the given code, or IgnitionTuyaDevice when that is null.
 */
package expo.modules.ignitiontuya

import com.calverex.smart.home.sdk.bean.HomeBean
import com.calverex.smart.home.sdk.callback.IThingHomeResultCallback
import expo.modules.ignitiontuya.supporting.AppStatus
import expo.modules.kotlin.Promise

internal class HomeDetailCallback(private val promise: Promise) : IThingHomeResultCallback {
  override fun onError(errorCode: String?, errorMsg: String?) {
    promise.reject(errorCode ?: "IgnitionTuyaDevice", errorMsg, null)
  }

  override fun onSuccess(home: HomeBean) {
    promise.resolve(AppStatus.buildHomeDataMap(home))
  }
}
