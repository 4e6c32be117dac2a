/*
 * Drives MainActivity's sign-in screen end to end against the in-process stub server under
 * Robolectric, covering the captcha, e-mail codes, registration and login. Each test types into
 * fields and clicks buttons, then reads back the stub's captchas, mailbox and users, together with
 * NetworkConfigManager's session fields and the "ArtSet_Secure_Vault" preferences. The stub's
 * request_code route removes the captcha it checks, so each code request that reaches the server
 * is followed by a wait for a new captcha id.
 */
package com.elnono.popitka2

import android.content.Context
import android.webkit.WebView
import com.elnono.popitka2.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start, the captcha, the e-mail code, registration and login against the stub. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * Empties the stub and signs the app out before every test: a null authToken and a
     * currentUserId of -1 mean signed out.
     */
    @Before fun setUp() = freshServer()

    @Test
    fun launchStartsProxyAndShowsCaptchaThatRefreshes() {
        // launchApp runs the services MainActivity asked for, after which the proxy must report
        // ready, and returns only once a captcha id is set.
        val activity = launchApp()
        assertTrue(XrayVpnService.isProxyReady())
        // The stub keeps each captcha's answer under its id and writes that answer as text into
        // the SVG, so the HTML loaded into the WebView must contain it.
        val answer = StubServer.state.captchas[activity.currentCaptchaId]!!
        val shown = shadowOf(activity.findViewById<WebView>(R.id.wvCaptcha)).lastLoadDataWithBaseURL
        assertTrue(shown.data.contains(answer))
        assertEquals(NetworkConfigManager.BASE_URL, shown.baseUrl)

        val first = activity.currentCaptchaId
        activity.click(R.id.btnRefreshCaptcha)
        // The stub gives every captcha a new random UUID, so a changed id proves the refresh reply
        // arrived.
        waitFor("refreshed captcha") { activity.currentCaptchaId != first }
    }

    @Test
    fun codeNeedsTheRightCaptchaAnswer() {
        val activity = signUp("anna")
        // Any code found in the mailbox after this point was sent during this test.
        StubServer.state.mailbox.clear()
        activity.click(R.id.btnTabLogin)

        activity.type(R.id.etEmail, "")
        activity.click(R.id.btnRequestCode)
        // The toast is read without waiting, so this refusal is expected on the click itself,
        // before any request.
        assertEquals("Введите e-mail и ответ с картинки", latestToast())

        activity.type(R.id.etEmail, "anna@mail.test")
        activity.type(R.id.etCaptchaAnswer, "wrong")
        val before = activity.currentCaptchaId
        activity.click(R.id.btnRequestCode)
        // The stub drops the captcha even on a wrong answer, so the app is expected to show a new
        // one, and the changed id is the sign that the refusal came back.
        waitFor("refusal") { activity.currentCaptchaId != before }
        assertTrue(latestToast()!!.contains("Неверный ответ капчи"))
        // Mailbox keys are (lower-cased e-mail, intent), and the refused request stored nothing.
        assertNull(StubServer.state.mailbox["anna@mail.test" to "login"])

        // The stub formats codes with "%06d", so they always have six digits; 42 becomes "000042".
        assertTrue(activity.requestCode("anna@mail.test", register = false)!!.matches(Regex("\\d{6}")))
        assertEquals("Код отправлен на anna@mail.test", latestToast())
    }

    @Test
    fun registrationStoresKeysThatOpenWithThePassword() {
        val activity = signUp("boris", password = "s3cret")
        val user = StubServer.state.userByName("boris")!!
        val prefs = activity.getSharedPreferences("ArtSet_Secure_Vault", Context.MODE_PRIVATE)
        assertEquals(user.id, NetworkConfigManager.currentUserId)
        // The server holds only encrypted key copies. Decrypting them with the password and the
        // user's salt must give the same strings that the app keeps in its preferences.
        assertEquals(prefs.getString("private_key", null),
            DragonflyCryptoEngine.decryptPrivateKeyWithPassword(user.encPrivateKey, "s3cret", user.salt))
        assertEquals(prefs.getString("signing_key", null),
            DragonflyCryptoEngine.decryptPrivateKeyWithPassword(user.encPrivateSigningKey, "s3cret", user.salt))
    }

    @Test
    fun loginKeepsTheSessionAndAWrongPasswordIsRefused() {
        val registered = signUp("vera", password = "right")
        val keys = registered.getSharedPreferences("ArtSet_Secure_Vault", Context.MODE_PRIVATE).getString("private_key", null)
        // With the token cleared, the waits below can tell a new login apart from the sign-up's
        // session.
        NetworkConfigManager.authToken = null

        val activity = launchApp()
        activity.type(R.id.etPassword, "wrong")
        activity.type(R.id.etOtp, activity.requestCode("vera@mail.test", register = false)!!)
        activity.click(R.id.btnLogin)
        // The stub checks the password before the code and answers 401, so the code stays unused
        // in the mailbox.
        waitFor("refusal") { latestToast()?.contains("Неверный e-mail или пароль") == true }
        assertNull(NetworkConfigManager.authToken)

        activity.type(R.id.etPassword, "right")
        // Requesting again overwrites the (e-mail, "login") mailbox entry, so only this newest
        // code matches.
        activity.type(R.id.etOtp, activity.requestCode("vera@mail.test", register = false)!!)
        activity.click(R.id.btnLogin)
        waitFor("login") { NetworkConfigManager.authToken != null }
        val user = StubServer.state.userByName("vera")!!
        assertEquals(user.id, NetworkConfigManager.extractUserIdFromToken(NetworkConfigManager.authToken!!))
        val prefs = activity.getSharedPreferences("ArtSet_Secure_Vault", Context.MODE_PRIVATE)
        // After login, the private key in the preferences equals the one stored at sign-up.
        assertEquals(keys, prefs.getString("private_key", null))
        assertNotEquals(-1, prefs.getInt("user_id", -1))
    }
}
