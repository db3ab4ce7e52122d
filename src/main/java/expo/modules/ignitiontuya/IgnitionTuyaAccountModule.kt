/*
 * Exposes account operations of the ThingHomeSdk user instance to JavaScript as an Expo module.
 * Each async function passes its arguments to one SDK call and bridges the SDK callback into the
 * promise. On success it resolves with a fixed message; on error it rejects with the SDK's code
 * and message, or a per-function fallback. Successful login, registration and reset-then-login,
 * and account cancellation and logout, also emit an onChange event whose value is LoggedIn or
 * LoggedOut, so listeners can follow session state. isLoggedIn reads the SDK's login flag
 * synchronously and emits the matching event too.
 */
package expo.modules.ignitiontuya

import com.calverex.smart.android.user.api.ILoginCallback
import com.calverex.smart.android.user.api.ILogoutCallback
import com.calverex.smart.android.user.api.IRegisterCallback
import com.calverex.smart.android.user.api.IResetPasswordCallback
import com.calverex.smart.android.user.bean.User
import com.calverex.smart.home.sdk.ThingHomeSdk
import com.calverex.smart.sdk.api.IResultCallback
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Holds no state of its own; session state lives in the SDK user instance, which every function
 * fetches again through getUserInstance.
 */
class IgnitionTuyaAccountModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("IgnitionTuyaAccount")

    // The only declared event name; every sendEvent call below uses it, and subscribers receive a
    // map with a single value key.
    Events("onChange")
        // Passes the fixed string "44" as the first argument, whereas sendValidationEmail takes
        // its countryCode from the caller. The promise settles from whichever callback the SDK
        // invokes.
        AsyncFunction("tuyaLogin") { identity: String, password: String, promise: Promise ->
            ThingHomeSdk.getUserInstance()
                .loginWithEmail(
                    "44",
                    identity,
                    password,
                    object : ILoginCallback {
                        override fun onSuccess(user: User?) {
                            sendEvent("onChange", mapOf(
                                "value" to "LoggedIn",
                                ))
                            promise.resolve("Logged in !")
                        }

                        // A failed login emits LoggedOut before rejecting, so listeners see the
                        // state even if the caller ignores the rejection.
                        override fun onError(code: String?, error: String?) {
                            sendEvent("onChange", mapOf(
                                "value" to "LoggedOut",
                                ))
                            // Null values fall back per argument, for example onError(null, null)
                            // rejects with code LOGIN_ERROR and message Unknown error.
                            promise.reject(code ?: "LOGIN_ERROR", error ?: "Unknown error", null)
                        }
                    },
                )
        }

        // Only requests a verification code and emits no event, since the session is unchanged.
        // The code the user receives is later passed to registerUser or resetPassword as its code
        // argument.
        AsyncFunction("sendValidationEmail") { identity: String, countryCode: Int, promise: Promise ->
            ThingHomeSdk.getUserInstance()
                .sendVerifyCodeWithUserName(
                    identity,
                    "",
                    "44",
                    countryCode,
                    object : IResultCallback {
                        override fun onSuccess() {
                            promise.resolve("Validation code Sent")
                        }

                        override fun onError(code: String?, error: String?) {
                            promise.reject(code ?: "VALIDATION_ERROR", error ?: "Unknown error", null)
                        }
                    },
                )
        }
        // A successful registration emits LoggedIn, treating the new account as signed in. A
        // failure rejects without an event, so the last emitted state stands.
        AsyncFunction("registerUser") { userName: String, password: String, code: String, promise: Promise ->
            ThingHomeSdk.getUserInstance()
                .registerWithUserName(
                    userName,
                    "",
                    "44",
                    code,
                    password,
                    object : IRegisterCallback {
                        override fun onSuccess(user: User) {
                            sendEvent("onChange", mapOf(
                                "value" to "LoggedIn",
                                ))
                            promise.resolve("User registration completed")
                        }

                        override fun onError(code: String?, error: String?) {
                            promise.reject(code ?: "REGISTER_ERROR", error ?: "Unknown error", null)
                        }
                    }
                )
        }
        // Chains two SDK calls: the password reset, then, on its success, a login with the same
        // email and the new password. The promise settles from the inner login callbacks, so a
        // successful reset followed by a failed login rejects with LOGIN_ERROR, not RESET_ERROR.
        AsyncFunction("resetPassword") { email: String, password: String, code: String, promise: Promise ->
            ThingHomeSdk.getUserInstance()
                .resetEmailPassword(
                    "44",
                    email,
                    code,
                    password,
                    object : IResetPasswordCallback {
                        override fun onSuccess() {
                            ThingHomeSdk.getUserInstance()
                                .loginWithEmail(
                                    "44",
                                    email,
                                    password,
                                    object : ILoginCallback {
                                        override fun onSuccess(user: User?) {
                                            sendEvent("onChange", mapOf(
                                                "value" to "LoggedIn",
                                                ))
                                            promise.resolve("Logged in !")
                                        }

                                        override fun onError(code: String?, error: String?) {
                                            promise.reject(code ?: "LOGIN_ERROR", error ?: "Unknown error", null)
                                        }
                                    },
                                )
                        }

                        override fun onError(code: String?, error: String?) {
                            promise.reject(code ?: "RESET_ERROR", error ?: "Unknown error", null)
                        }
                    }
                )
        }

        // LoggedOut is emitted only after the SDK reports success. On error the promise rejects
        // with CANCEL_ERROR or the SDK code, and no event fires.
        AsyncFunction("cancelAccount") { promise: Promise ->
            ThingHomeSdk.getUserInstance().cancelAccount(object : IResultCallback {
                override fun onSuccess() {
                    sendEvent("onChange", mapOf(
                        "value" to "LoggedOut",
                        ))
                    promise.resolve("Account Cancelled")
                }
    
                override fun onError(code: String?, error: String?) {
                    promise.reject(code ?: "CANCEL_ERROR", error ?: "Unknown error", null)
                }
                })
        }

        // A synchronous Function that returns nothing to JavaScript. The SDK call completes later,
        // so callers learn of a successful logout only through the LoggedOut event.
        Function("logout") {
            ThingHomeSdk.getUserInstance().logout(object : ILogoutCallback {
                override fun onSuccess() {
                    sendEvent("onChange", mapOf(
                        "value" to "LoggedOut",
                        ))
                }
    
                override fun onError(code: String?, error: String?) {
                    
                }
            })
        }

        // Returns the SDK's login flag and also re-emits it as an onChange event, letting
        // listeners resynchronize on demand.
        Function("isLoggedIn") {
            if(ThingHomeSdk.getUserInstance().isLogin()){
                    sendEvent("onChange", mapOf(
                        "value" to "LoggedIn",
                        ))
                    return@Function true
            } else {
                sendEvent("onChange", mapOf(
                    "value" to "LoggedOut",
                    ))
                return@Function false
            }
        }
    }
}
