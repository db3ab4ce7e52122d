// Stand-in for the com.calverex.smart SDK, written from this project's calls alone (README: stand-ins).
package com.calverex.smart.android.user.api;

import com.calverex.smart.android.user.bean.User;

public interface ILoginCallback {
    void onSuccess(User user);

    void onError(String code, String error);
}
