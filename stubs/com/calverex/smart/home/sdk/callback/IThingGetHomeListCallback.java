// Stand-in for the com.calverex.smart SDK, written from this project's calls alone (README: stand-ins).
package com.calverex.smart.home.sdk.callback;

import com.calverex.smart.home.sdk.bean.HomeBean;
import java.util.List;

public interface IThingGetHomeListCallback {
    void onSuccess(List<HomeBean> homes);

    void onError(String code, String error);
}
