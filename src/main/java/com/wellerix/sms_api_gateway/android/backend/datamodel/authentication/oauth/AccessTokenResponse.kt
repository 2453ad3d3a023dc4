/*
 * Carries an OAuth2 token reply with fields named as sent, plus a getter that capitalises the
 * token type.
 */
package com.wellerix.sms_api_gateway.android.backend.datamodel.authentication.oauth

class AccessTokenResponse {
    val access_token: String? = null
    var token_type: String? = null
    var expires_in: String? = null
    var refresh_token: String? = null
    var scope: String? = null

    /**
     * Upper-cases the first character and stores it back into token_type, so "bearer" becomes
     * "Bearer"; token_type must be non-null and non-empty, or the !! and index 0 throw.
     */
    val tokenType: String
        get() {
            if (!Character.isUpperCase(token_type!![0])) {
                token_type = Character.toString(token_type!![0]).toUpperCase() + token_type!!.substring(1)
            }
            return token_type as String
        }

    override fun toString(): String {
        return "access_token:$access_token token_type:$token_type expires_in:$expires_in refreshTokenJwt:$refresh_token scope:$scope"
    }
}
