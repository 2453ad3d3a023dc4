/*
 * Carries a token verify reply with the token, the user and the expiry, each nullable until set.
 */
package com.wellerix.sms_api_gateway.android.backend.datamodel.authentication.jwt

import com.wellerix.sms_api_gateway.android.backend.datamodel.authentication.User

class VerifyJwtTokenResponse {
    var token: String? = null
    var user: User? = null
    var expires: String? = null

    override fun toString(): String {
        return "token:$token user:$user expires:$expires"
    }
}
