/*
 * Checks the user's credentials with the backend service as soon as the activity is created and
 * routes on the answer: to the home screen when valid, to the login screen on error. The service
 * comes from the application object unless a test injected one earlier through initBackendService.
 * If the credentials are invalid, the only action is a logout call.
 */
package com.wellerix.sms_api_gateway.android.splash

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.annotation.VisibleForTesting
import android.util.Log
import com.wellerix.sms_api_gateway.android.SagApplication
import com.wellerix.sms_api_gateway.android.backend.service.SagBackendService
import com.wellerix.sms_api_gateway.android.backend.service.VerifyCredentialsListener
import com.wellerix.sms_api_gateway.android.home.HomeActivity
import com.wellerix.sms_api_gateway.android.login.jwt.LoginJwtActivity

class SplashActivity : Activity() {


    val TAG = SplashActivity::class.java.simpleName

    var backendService: SagBackendService? = null

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun initBackendService(backendService: SagBackendService) {
        this.backendService = backendService
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The null check keeps a service injected before onCreate. If the application is not a
        // SagApplication and nothing was injected, backendService stays null and verifyCredentials
        // does nothing, so no screen follows this one.
        if (application is SagApplication && backendService == null) {
            initBackendService((application as SagApplication).sagBackendService)
        }
        verifyCredentials()

    }

    private fun verifyCredentials() {
        if (backendService != null) {
            backendService!!.verifyCredentials(object : VerifyCredentialsListener {
                override fun onValid() {
                    forwardToHomeView()
                }

                override fun onInvalid() {
                    // This branch does not start an activity or call finish itself.
                    backendService?.logout(null)
                }

                override fun onError() {
                    forwardUserToLoginView()
                }

            })
        }
    }

    private fun forwardUserToLoginView() {
        val loginIntent = Intent(this, LoginJwtActivity::class.java)
        startActivity(loginIntent)
        // Calling finish after starting the next screen takes this activity off the back stack, so
        // Back does not return here.
        finish()
    }

    private fun forwardToHomeView() {
        Log.v(TAG, "forwardToHomeView")
        val homeIntent = Intent(this, HomeActivity::class.java)
        startActivity(homeIntent)
        finish()
    }
}
