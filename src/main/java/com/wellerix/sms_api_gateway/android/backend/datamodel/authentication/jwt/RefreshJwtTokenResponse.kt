/*
 * Carries a token refresh reply; the token is read-only here, and toString prints token and expiry
 * but not the user.
 */
package com.wellerix.sms_api_gateway.android.backend.datamodel.authentication.jwt

import com.wellerix.sms_api_gateway.android.backend.datamodel.authentication.User

class RefreshJwtTokenResponse {
    val token: String? = null
    var user: User? = null
    var expires: String? = null

    override fun toString(): String {
        return "token:$token expires:$expires"
    }
}
