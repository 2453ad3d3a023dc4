/*
 * Callbacks for a token refresh: success, failure, or error without detail.
 */
package com.wellerix.sms_api_gateway.android.backend.service

interface RefreshJwtTokenListener {

    fun onSuccessfullyRefreshed()
    fun onRefreshFailed()
    fun onError()

}
