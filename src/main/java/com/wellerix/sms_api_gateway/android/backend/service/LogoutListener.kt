/*
 * Callbacks telling a caller whether logout succeeded, failed, or threw.
 */
package com.wellerix.sms_api_gateway.android.backend.service

interface LogoutListener {

    fun onLogoutSuccess()
    fun onLogoutFailed()
    fun onError(t: Throwable)

}
