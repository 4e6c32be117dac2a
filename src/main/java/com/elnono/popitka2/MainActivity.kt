/*
 * Runs the sign-in screen, where one form serves both login and registration, switched by
 * setRegisterMode. requestCode needs an e-mail and a captcha answer, asks the server for a code
 * and then reloads the captcha. submit sends that code with the password. For registration, key
 * pairs are built off the main thread and their public halves are sent. For login, both private
 * keys are derived from the auth response and the password. In both cases keepSession stores the
 * token and the keys, opens DialogsActivity and closes this screen.
 */
package com.elnono.popitka2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.security.KeyPair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The launcher: starts the proxy service and signs the user in (captcha, e-mail code, then login or
 * registration with keys made on the device).
 */
class MainActivity : AppCompatActivity() {

    val TAG = "ArtSet_Auth"

    /**
     * Bundles the salt, the encryption and signing key pairs, and the encrypted private keys as
     * JSON strings.
     */
    class GeneratedCryptoPackage(
        val saltHex: String,
        val keyPair: KeyPair,
        val keyPairSign: KeyPair,
        val encPrivKeyJson: String,
        val encSignKeyJson: String
    )

    /**
     * Id of the captcha now on screen; it is sent with the typed answer when a code is requested.
     */
    var currentCaptchaId = ""
    lateinit var wvCaptcha: WebView
    lateinit var etCaptchaAnswer: EditText
    lateinit var pbCaptcha: View
    private lateinit var tvAuthTitle: TextView
    private lateinit var etEmail: EditText
    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var etOtp: EditText
    private lateinit var btnLogin: Button
    private var isRegisterMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        wvCaptcha = findViewById(R.id.wvCaptcha)
        etCaptchaAnswer = findViewById(R.id.etCaptchaAnswer)
        pbCaptcha = findViewById(R.id.pbCaptcha)
        tvAuthTitle = findViewById(R.id.tvAuthTitle)
        etEmail = findViewById(R.id.etEmail)
        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        etOtp = findViewById(R.id.etOtp)
        btnLogin = findViewById(R.id.btnLogin)

        // Configuration is set up before anything else on this screen uses NetworkConfigManager.
        NetworkConfigManager.init(this)
        ContextCompat.startForegroundService(this, Intent(this, XrayVpnService::class.java))
        // Preloading runs on the IO dispatcher, so this work stays off the main thread.
        lifecycleScope.launch(Dispatchers.IO) { preloadGifs(applicationContext) }

        findViewById<Button>(R.id.btnTabLogin).setOnClickListener { setRegisterMode(false) }
        findViewById<Button>(R.id.btnTabRegister).setOnClickListener { setRegisterMode(true) }
        findViewById<Button>(R.id.btnRefreshCaptcha).setOnClickListener { reloadCaptcha() }
        findViewById<Button>(R.id.btnRequestCode).setOnClickListener { requestCode() }
        // submit is a suspend function, so the click launches it in the activity's lifecycle
        // scope, which is cancelled when the activity ends.
        btnLogin.setOnClickListener { lifecycleScope.launch { submit() } }
        reloadCaptcha()
    }

    private fun setRegisterMode(register: Boolean) {
        isRegisterMode = register
        etUsername.visibility = if (register) View.VISIBLE else View.GONE
        tvAuthTitle.text = if (register) "Регистрация" else "Вход в систему"
        btnLogin.text = if (register) "Зарегистрироваться" else "Войти"
    }

    private fun reloadCaptcha() {
        pbCaptcha.visibility = View.VISIBLE
        // The spinner is shown at once, and 3 is passed as the retry count for loading a new
        // captcha.
        lifecycleScope.launch { loadNewCaptchaWithRetry(3) }
    }

    private fun requestCode() {
        val email = etEmail.text.toString().trim()
        val answer = etCaptchaAnswer.text.toString().trim()
        if (email.isEmpty() || answer.isEmpty()) {
            Toast.makeText(this, "Введите e-mail и ответ с картинки", Toast.LENGTH_SHORT).show()
            return
        }
        // Tells the server whether the code is for registration or for login.
        val intentName = if (isRegisterMode) "register" else "login"
        lifecycleScope.launch {
            try {
                val res = withContext(Dispatchers.IO) {
                    // The password and trimmed username go with the request in both modes,
                    // whatever the fields hold.
                    requestSecurityCodeResponse(email, intentName, currentCaptchaId, answer,
                        etPassword.text.toString(), etUsername.text.toString().trim())
                }
                Toast.makeText(this@MainActivity, res.message, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, e.message ?: "Ошибка отправки кода", Toast.LENGTH_SHORT).show()
            }
            // The server takes each captcha answer once.
            reloadCaptcha()
        }
    }

    private suspend fun submit() {
        val email = etEmail.text.toString().trim()
        val password = etPassword.text.toString()
        val otp = etOtp.text.toString().trim()
        // The button stays disabled until the finally block, so a second tap cannot start a
        // parallel submit.
        btnLogin.isEnabled = false
        try {
            if (isRegisterMode) {
                // Key generation is CPU work, so it runs on the Default dispatcher; network calls
                // run on IO.
                val pkg = withContext(Dispatchers.Default) { buildCryptoPackage(this@MainActivity, password) }
                val auth = withContext(Dispatchers.IO) {
                    registerAuthResponse(email, etUsername.text.toString().trim(), password, otp, pkg,
                        DragonflyCryptoEngine.exportPublicKeyToBase64(pkg.keyPair.public),
                        DragonflyCryptoEngine.exportPublicKeyToBase64(pkg.keyPairSign.public))
                }
                keepSession(auth,
                    DragonflyCryptoEngine.exportPrivateKeyToBase64(pkg.keyPair.private),
                    DragonflyCryptoEngine.exportPrivateKeyToBase64(pkg.keyPairSign.private))
            } else {
                val auth = withContext(Dispatchers.IO) { loginAuthResponse(email, password, otp) }
                // Both private keys are computed together off the main thread from the auth
                // response and the typed password, and returned as a pair.
                val keys = withContext(Dispatchers.Default) {
                    decryptedPrivKeyB64(auth, password) to decryptedSignKeyB64(auth, password)
                }
                keepSession(auth, keys.first, keys.second)
            }
        } catch (e: Exception) {
            Toast.makeText(this, e.message ?: "Ошибка входа", Toast.LENGTH_SHORT).show()
        } finally {
            btnLogin.isEnabled = true
        }
    }

    private fun keepSession(auth: AuthResponse, privKeyB64: String, signKeyB64: String) {
        NetworkConfigManager.authToken = auth.access_token
        // A missing user_id becomes -1, both in memory and in the stored preferences.
        NetworkConfigManager.currentUserId = auth.user_id ?: -1
        // The token, the profile fields and both private keys go into private preferences so the
        // session lasts past this process; apply writes them asynchronously.
        getSharedPreferences("ArtSet_Secure_Vault", Context.MODE_PRIVATE).edit()
            .putString("access_token", auth.access_token)
            .putInt("user_id", auth.user_id ?: -1)
            .putString("public_id", auth.public_id)
            .putString("username", auth.username)
            .putString("salt", auth.salt)
            .putString("public_key", auth.public_key)
            .putString("avatar_url", auth.avatar_url)
            .putString("private_key", privKeyB64)
            .putString("signing_key", signKeyB64)
            .putBoolean("is_premium", auth.is_premium == true)
            .apply()
        startActivity(Intent(this, DialogsActivity::class.java))
        // finish removes the sign-in screen, so pressing Back from the dialogs does not return to
        // it.
        finish()
    }
}
