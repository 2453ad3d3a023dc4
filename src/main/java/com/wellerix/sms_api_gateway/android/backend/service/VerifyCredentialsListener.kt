/*
 * Callbacks reporting whether credentials were valid, invalid, or errored.
 */
package com.wellerix.sms_api_gateway.android.backend.service

interface VerifyCredentialsListener {

    fun onValid()
    fun onInvalid()
    fun onError()

}
