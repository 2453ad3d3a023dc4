/*
 * OkHttp interceptor that adds the stored token to every outgoing request as an Authorization
 * header with the JWT scheme prefix.
 */
package com.wellerix.sms_api_gateway.android.backend.service.jwt

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class JwtAuthenticationInterceptor(private val authToken: String?) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {

        // Add JWT authentication token as header
        val url = chain.request().url().newBuilder().build()

        // header() replaces any Authorization value already present instead of adding a second
        // one.
        return chain.proceed(chain.request().newBuilder()
            .header("Authorization", "JWT $authToken")
            .url(url)
            .build())
    }

}
