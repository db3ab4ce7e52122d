// Stand-in for the com.calverex.smart SDK, written from this project's calls alone (README: stand-ins).
package com.calverex.smart.sdk.api;

import com.calverex.smart.sdk.bean.DeviceBean;

/** The gateway activator answers onSuccess or onFailure; the EZ and AP ones onActiveSuccess or onError. */
public interface IThingSmartActivatorListener {
    default void onSuccess(DeviceBean bean) {}

    default void onFailure(int code, String error, Object handle) {}

    default void onActiveSuccess(DeviceBean bean) {}

    default void onError(String errorCode, String errorMsg) {}

    default void onStep(String step, Object data) {}
}
