package com.wellerix.sms_api_gateway.android.backend.datamodel.authentication.jwt

/**
 * Body of the JWT verify call.
 */
class JwtTokenCredentials(val token: String)
