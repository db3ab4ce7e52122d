// Stand-in for the com.calverex.smart SDK, written from this project's calls alone (README: stand-ins).
package com.calverex.smart.home.sdk.callback;

import com.calverex.smart.home.sdk.bean.HomeBean;

public interface IThingHomeResultCallback {
    void onSuccess(HomeBean home);

    void onError(String errorCode, String errorMsg);
}
