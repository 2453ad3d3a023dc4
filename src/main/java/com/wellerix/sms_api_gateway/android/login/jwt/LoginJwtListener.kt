/*
 * Callbacks reporting a login request's success, rejection or error.
 */
package com.wellerix.sms_api_gateway.android.login.jwt

interface LoginJwtListener {

    fun onLoginSuccessfull()
    fun onLoginFailed()

    fun onError(t: Throwable)
}
