/*
 * Tests the account module's JavaScript functions through JsTest's Js wrapper. Each test signs up
 * or mails codes as it needs, then checks the settled value or error, or the direct return of
 * isLoggedIn, and the order of the onChange events, whose body value is LoggedIn or LoggedOut.
 */
package expo.modules.ignitiontuya

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountModuleTest : JsTest() {
  /**
   * The value of each onChange body, in the order sent; the !! fails the test if an event came
   * without a body.
   */
  private fun values() = account.bodies("onChange").map { it!!["value"] }

  @Test
  fun `A1 tuyaLogin logs in with the stored password`() {
    val name = signUp()
    account.call("logout")
    // The events are cleared after logout, so only what tuyaLogin sends is checked.
    account.events.clear()
    assertEquals("Logged in !", account.call("tuyaLogin", name, "secret").value)
    assertEquals(listOf("LoggedIn"), values())
  }

  @Test
  fun `A2 sendValidationEmail mails a code`() {
    // lateinit because the call is made inside the lambda that mailedCode runs; reading sent
    // before that would throw.
    lateinit var sent: Settled
    val code = mailedCode { sent = account.call("sendValidationEmail", "ann@example.com", 44) }
    assertEquals("Validation code Sent", sent.value)
    assertTrue(Regex("\\d{6}").matches(code))
  }

  @Test
  fun `A3 registerUser with the mailed code logs in`() {
    val code = mailedCode { account.call("sendValidationEmail", "bob@example.com", 44) }
    assertEquals("User registration completed", account.call("registerUser", "bob@example.com", "pw", code).value)
    assertEquals(listOf("LoggedIn"), values())
  }

  @Test
  fun `A4 resetPassword sets the new password and logs in with it`() {
    val name = signUp()
    account.call("logout")
    // A second code is mailed for the existing account, and resetPassword uses it.
    val code = mailedCode { account.call("sendValidationEmail", name, 44) }
    assertEquals("Logged in !", account.call("resetPassword", name, "new", code).value)
    account.call("logout")
    assertEquals("Logged in !", account.call("tuyaLogin", name, "new").value)
  }

  @Test
  fun `A5 cancelAccount deletes the account`() {
    val name = signUp()
    assertEquals("Account Cancelled", account.call("cancelAccount").value)
    assertEquals(listOf("LoggedOut"), values())
    // isLoggedIn answers as a plain return, so the test reads returned, not a resolved value.
    assertEquals(false, account.call("isLoggedIn").returned)
    assertNotNull(account.call("tuyaLogin", name, "secret").error)
  }

  @Test
  fun `A6 logout ends the session`() {
    signUp()
    account.call("logout")
    assertEquals(listOf("LoggedOut"), values())
    assertEquals(false, account.call("isLoggedIn").returned)
  }

  @Test
  fun `A7 isLoggedIn tells and sends the matching event`() {
    assertEquals(false, account.call("isLoggedIn").returned)
    signUp()
    assertEquals(true, account.call("isLoggedIn").returned)
    assertEquals(listOf("LoggedIn"), values())
  }

  @Test
  fun `a wrong password rejects tuyaLogin and sends LoggedOut`() {
    val name = signUp()
    // The rejection reads as code, colon, message, the format Settled.reject builds.
    assertEquals("USER_PASSWD_WRONG: Wrong user name or password", account.call("tuyaLogin", name, "wrong").error)
    assertEquals(listOf("LoggedOut"), values())
  }

  @Test
  fun `a wrong code rejects registerUser with no event`() {
    val code = mailedCode { account.call("sendValidationEmail", "cy@example.com", 44) }
    // Adding 1 modulo 1,000,000 and padding to six digits always gives a different six-digit code:
    // "041230" becomes "041231", and "999999" becomes "000000".
    val wrong = ((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
    assertEquals("CODE_INVALID: Wrong validation code", account.call("registerUser", "cy@example.com", "pw", wrong).error)
    // The whole event list must be empty, so not even LoggedOut may be sent. Nothing was recorded
    // before, because startApp cleared the events and signUp is not called here.
    assertEquals(emptyList<Any>(), account.events)
  }
}
