/*
 * OkHttp interceptor that authenticates each request by appending the token to its URL as an
 * access_token query parameter, then forwards the rewritten request down the chain.
 */
package com.wellerix.sms_api_gateway.android.backend.service.oauth

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class OauthAuthenticationInterceptor(private val authToken: String) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {

        // Add oauth authentication token as parameter
        val url = chain.request().url().newBuilder()
            .addQueryParameter("access_token", authToken)
            .build()

        // Only the URL is changed; method, headers and body are carried over from the original
        // request.
        return chain.proceed(chain.request().newBuilder()
            .url(url)
            .build())
    }
}
