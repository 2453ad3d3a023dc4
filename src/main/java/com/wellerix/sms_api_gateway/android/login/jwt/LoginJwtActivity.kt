/*
 * Shows a username and password form and runs a two-step sign-in against the backend service. A
 * login click sends the fields to SagBackendService.login, and only a successful login goes on to
 * verifyCredentials. Only a valid verification opens HomeActivity and closes this screen. A
 * failure at either step ends in a toast, with SSL handshake and certificate errors given their
 * own messages. The backend service comes from SagApplication unless one was injected first.
 */
package com.wellerix.sms_api_gateway.android.login.jwt

import android.content.Intent
import android.os.Bundle
import android.support.annotation.VisibleForTesting
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.wellerix.sms_api_gateway.android.BuildConfig
import com.wellerix.sms_api_gateway.android.R
import com.wellerix.sms_api_gateway.android.SagApplication
import com.wellerix.sms_api_gateway.android.backend.service.SagBackendApiInterface
import com.wellerix.sms_api_gateway.android.backend.service.SagBackendService
import com.wellerix.sms_api_gateway.android.backend.service.VerifyCredentialsListener
import com.wellerix.sms_api_gateway.android.home.HomeActivity

import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * The click handlers take a View argument they never read, hence the suppression.
 */
@Suppress("UNUSED_PARAMETER")
class LoginJwtActivity : AppCompatActivity() {

    val TAG = LoginJwtActivity::class.java.simpleName

    /**
     * Both stay null when the application is not a SagApplication and nothing was injected; every
     * use goes through ?., so clicks then do nothing.
     */
    private var backendService: SagBackendService? = null
    private var backendApiInterface : SagBackendApiInterface? = null

    /**
     * Must be called before onCreate to take effect, because onCreate only fills a still-null
     * field from the application.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun initBackendService(backendService: SagBackendService) {
        this.backendService = backendService
        this.backendApiInterface = backendService.sagBackendApiInterface
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_jwt_native)

        if (application is SagApplication && backendService == null) {
            initBackendService((application as SagApplication).sagBackendService)
        }

        // Only the local build flavor prefills both fields with fixed values.
        if (BuildConfig.FLAVOR == "local") {
            findViewById<EditText>(R.id.username_edit_text).setText("tester@mail.example")
            findViewById<EditText>(R.id.password_edit_text).setText("PASSWORD_PLACEHOLDER")
        }

    }

    /**
     * The fields are read at click time and sent as they are, empty strings included, with no
     * checks here.
     */
    fun onClickLogin(view: View) {

        Log.v(TAG, "onClick_Login username:" + findViewById<EditText>(R.id.username_edit_text).text.toString())

        val username = findViewById<EditText>(R.id.username_edit_text).text.toString()
        val password = findViewById<EditText>(R.id.password_edit_text).text.toString()

        backendService?.login(username, password, object : LoginJwtListener {

            override fun onLoginSuccessfull() {
                Log.v(TAG, "onLoginSuccessfull")
                Toast.makeText(this@LoginJwtActivity, "onLoginSuccessfull Verifying token...", Toast.LENGTH_SHORT).show()
                // A successful login alone does not open the home screen; the token is verified
                // first.
                verifyCredentials()
            }

            override fun onLoginFailed() {
                Log.v(TAG, "onLoginFailed")
                Toast.makeText(this@LoginJwtActivity, R.string.login_failed, Toast.LENGTH_SHORT).show()
            }

            override fun onError(t: Throwable) {
                Log.e(TAG, "onError t:" + t)

                // Matched by exception type so the two TLS failures get their own messages; any
                // other error gets the generic one.
                if (t is SSLHandshakeException) {
                    Toast.makeText(this@LoginJwtActivity, "SSL-Handshake with server failed", Toast.LENGTH_SHORT).show()
                } else if (t is SSLPeerUnverifiedException) {
                    Toast.makeText(this@LoginJwtActivity, "SSL-Certificate could not be verified.", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@LoginJwtActivity, "Login failed", Toast.LENGTH_SHORT).show()
                }

            }
        })
    }

    private fun verifyCredentials() {

        Log.v("JWT", "verifyCredentials")

        backendService?.verifyCredentials(object: VerifyCredentialsListener {

            override fun onValid() {
                Log.v("JWT", "onValid")
                Log.v(TAG, "verifyCredentials onValid")
                forwardToHomeActivity()
            }

            override fun onInvalid() {
                Log.v("JWT", "onInvalid")
                Log.v(TAG, "verifyCredentials onInvalid")
                Toast.makeText(this@LoginJwtActivity, R.string.login_credentials_invalid, Toast.LENGTH_SHORT).show()
            }

            override fun onError() {
                Log.v("JWT", "onError")
                Log.v(TAG, "verifyCredentials onError")
                Toast.makeText(this@LoginJwtActivity, "onError", Toast.LENGTH_SHORT).show()
            }
        })

    }

    private fun forwardToHomeActivity() {
        val intent = Intent(this, HomeActivity::class.java)
        startActivity(intent)
        // finish removes the login screen from the back stack, so Back from home does not return
        // here.
        finish()
    }

    /**
     * Only logs the click; nothing else happens.
     */
    fun onClickPasswordForgotten(view: View) {
        Log.v(TAG, "onClick_PasswordForgotten")
    }

}
