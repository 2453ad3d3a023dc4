package com.wellerix.sms_api_gateway.android.backend.datamodel.authentication.jwt

/**
 * Body of the JWT login call.
 */
class JwtUserDataCredentials(val username: String, val password: String)
