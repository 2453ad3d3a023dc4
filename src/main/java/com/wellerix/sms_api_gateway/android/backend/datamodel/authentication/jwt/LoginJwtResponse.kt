/*
 * Carries a login reply: the token, its expiry string and the user, each nullable until set.
 */
package com.wellerix.sms_api_gateway.android.backend.datamodel.authentication.jwt

import com.wellerix.sms_api_gateway.android.backend.datamodel.authentication.User

class LoginJwtResponse {
    var token: String? = null
    var user: User? = null
    var expires: String? = null

    override fun toString(): String {
        return "token:$token expires:$expires user:$user"
    }
}
