// Stand-in for the com.calverex.smart SDK, written from this project's calls alone (README: stand-ins).
package com.calverex.smart.android.user.api;

public interface IResetPasswordCallback {
    void onSuccess();

    void onError(String code, String error);
}
