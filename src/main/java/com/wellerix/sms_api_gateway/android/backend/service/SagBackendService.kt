/*
 * Talks to a JWT-secured REST backend through a Retrofit API built on an OkHttp client that pins
 * the server's public key and trusts only one embedded certificate. login, verifyCredentials,
 * refreshToken and logout each enqueue an asynchronous call, and the outcome is handled later in a
 * Retrofit callback. That callback updates the token kept in LocalSettingsService, reports a STATE
 * to the registered state listeners, and calls back the listener passed to that call. Saving a
 * token rebuilds the client and API through initHttpClientWithApi, so an authentication
 * interceptor attaches the stored token to later requests; the same rebuild runs at construction.
 */
package com.wellerix.sms_api_gateway.android.backend.service

import android.util.Log

import com.wellerix.sms_api_gateway.android.backend.datamodel.authentication.jwt.JwtTokenCredentials
import com.wellerix.sms_api_gateway.android.backend.datamodel.authentication.jwt.JwtUserDataCredentials
import com.wellerix.sms_api_gateway.android.backend.datamodel.authentication.jwt.LoginJwtResponse
import com.wellerix.sms_api_gateway.android.backend.datamodel.authentication.jwt.RefreshJwtTokenResponse
import com.wellerix.sms_api_gateway.android.backend.datamodel.authentication.jwt.SagJwtResponse
import com.wellerix.sms_api_gateway.android.backend.datamodel.authentication.jwt.VerifyJwtTokenResponse
import com.wellerix.sms_api_gateway.android.backend.service.jwt.JwtAuthenticationInterceptor
import com.wellerix.sms_api_gateway.android.login.jwt.LoginJwtListener
import com.wellerix.sms_api_gateway.android.settings.service.LocalSettingsService

import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.TimeUnit

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import okio.Buffer

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The service class communicates to the server api with sag.
 *
 * Backed by Retrofit
 */
class SagBackendService(val localSettingsService: LocalSettingsService) {
    /**
     * Listeners are notified in the order they were added and are kept for the life of the
     * service. A listener added twice is notified twice.
     */
    private val stateListeners = ArrayList<SagBackendStateListener>()

    /**
     * Assigned during construction and replaced on every rebuild, so it is set before any public
     * method can use it.
     */
    lateinit var sagBackendApiInterface: SagBackendApiInterface
    /**
     * Changed only by verifyCredentials outcomes: true on a successful verification, false on a
     * rejected or failed one. Login and logout leave it as it is.
     */
    var userLoggedIn: Boolean = false

    /**
     * Builds the client from any token already stored, so a session restored from settings sends
     * its token without a new login.
     */
    init {
        initHttpClientWithApi()
    }

    /*
     * States the service reports to its state listeners
     */
    enum class STATE {
        /**
         * login fires LOGIN_STARTED, then LOGGED_IN_SUCCESSFULLY or LOGIN_FAILED.
         * verifyCredentials fires only VERIFICATION_SUCCESSFULLY. logout fires LOGGING_OUT, then
         * one of the three logout outcomes. refreshToken fires none of them.
         */
        LOGGING_OUT, LOGOUT_SUCCESSFULLY, LOGOUT_FAILED, LOGOUT_ERROR, LOGIN_STARTED, LOGGED_IN_SUCCESSFULLY, LOGIN_FAILED, VERIFICATION_SUCCESSFULLY
    }

    /**
     * A null username or password throws synchronously, before any state is fired or request is
     * made. Every other outcome arrives later through the callback.
     */
    fun login(username: String?, password: String?, listener: LoginJwtListener?) {
        if (username == null) {
            throw Exception("Username not given")
        }

        if (password == null) {
            throw Exception("Password not given")
        }

        // Fired before the call is enqueued, so state listeners see the start even when the
        // request then fails.
        fireOnStateChanged(STATE.LOGIN_STARTED)

        val credentials = JwtUserDataCredentials(username, password)

        this.sagBackendApiInterface
            .loginJwt(credentials)
            .enqueue(object : Callback<LoginJwtResponse> {
                override fun onFailure(
                    call: Call<LoginJwtResponse>,
                    t: Throwable
                ) {
                    // On a transport failure only the per-call listener hears about it. No state
                    // is fired, so state listeners last saw LOGIN_STARTED.
                    listener?.onError(t)
                }

                @Throws(IOException::class)
                override fun onResponse(
                    call: Call<LoginJwtResponse>,
                    jwtResponse: Response<LoginJwtResponse>
                ) {
                    Log.v(TAG, "-----login-----############# onResponse")

                    // isSuccessful means an HTTP status from 200 to 299.
                    if (jwtResponse.isSuccessful) {
                        Log.v(TAG, "loginJwt response:${jwtResponse.code()}")

                        // A 2xx response without a body makes saveCredentials return false, so it
                        // is reported as a failed login.
                        if (saveCredentials(
                                jwtResponse.body()
                            )
                        ) {
                            Log.v(TAG, "saveCredentials successfully")
                            fireOnStateChanged(STATE.LOGGED_IN_SUCCESSFULLY)
                            listener?.onLoginSuccessfull()
                        } else {
                            Log.e(TAG, "saveCredentials error ")
                            fireOnStateChanged(STATE.LOGIN_FAILED)
                            listener?.onLoginFailed()
                        }
                    } else {
                        // Reading the error body as a string consumes it, so it can be read only
                        // once here.
                        val bodyErrorString: String? = jwtResponse.errorBody()?.string()
                        Log.e(TAG, "error response: $bodyErrorString")
                        fireOnStateChanged(STATE.LOGIN_FAILED)
                        listener?.onLoginFailed()
                    }
                }
            })
    }

    /**
     * Reads the stored token first. If the token is null or empty, onError is called at once, with
     * no request and no state change.
     */
    fun verifyCredentials(listener: VerifyCredentialsListener?) {
        val accessToken: String? = localSettingsService.get(SagBackendApiInterface.LOCAL_SETTINGS_KEY_JWT_TOKEN, defaultValue = null)
        Log.v("JWT", "verifyCredentials")
        Log.v(TAG, "verifyCredentials")
        if (!accessToken.isNullOrEmpty()) {
            val credentials = JwtTokenCredentials(accessToken)

            this.sagBackendApiInterface
                .verifyToken(credentials)
                .enqueue(object : Callback<VerifyJwtTokenResponse> {
                    override fun onResponse(
                        call: Call<VerifyJwtTokenResponse>,
                        response: Response<VerifyJwtTokenResponse>
                    ) {
                        Log.v("JWT", "onResponse t:${response.code()}")
                        if (response.isSuccessful) {
                            Log.v("JWT", "verifyCredentials onResponse isSuccessful")
                            Log.v(TAG, "verifyCredentials onResponse isSuccessful")
                            // The only place that sets userLoggedIn to true.
                            userLoggedIn = true
                            fireOnStateChanged(STATE.VERIFICATION_SUCCESSFULLY)
                            listener?.onValid()
                        } else {
                            Log.v("JWT", "verifyCredentials onResponse isNOTSuccessful")
                            Log.v(TAG, "verifyCredentials onResponse isNOTSuccessful")
                            userLoggedIn = false
                            // A rejected token fires no state, unlike a successful verification.
                            listener?.onInvalid()
                        }
                    }

                    override fun onFailure(
                        call: Call<VerifyJwtTokenResponse>,
                        t: Throwable
                    ) {
                        Log.v("JWT", "onFailure t:${t.message}")
                        Log.e(TAG, "verifyCredentials onFailure")
                        // A transport failure also counts as not logged in, but the listener gets
                        // onError rather than onInvalid.
                        userLoggedIn = false
                        listener?.onError()
                    }
                })
        } else {
            listener?.onError()
        }
    }

    /**
     * Sends the stored access token. If no token is stored, onRefreshFailed is called and the
     * method returns without a request. An empty string is not filtered out here, unlike in
     * verifyCredentials.
     */
    fun refreshToken(listener: RefreshJwtTokenListener) {
        val accessToken: String = localSettingsService.get(SagBackendApiInterface.LOCAL_SETTINGS_KEY_JWT_TOKEN, defaultValue = null)
            ?: return listener.onRefreshFailed()

        this
            .sagBackendApiInterface
            .refreshTokenJwt(accessToken)
            .enqueue(object : Callback<RefreshJwtTokenResponse> {
                override fun onFailure(
                    call: Call<RefreshJwtTokenResponse>,
                    t: Throwable
                ) {
                    listener.onError()
                }

                override fun onResponse(
                    call: Call<RefreshJwtTokenResponse>,
                    response: Response<RefreshJwtTokenResponse>
                ) {

                    if (response.isSuccessful) {
                        // The !! cannot throw: a null body makes token null, so the first check
                        // fails first. The refresh counts as successful only when the token is
                        // non-empty and it was saved.
                        if (!response.body()?.token.isNullOrEmpty() && saveCredentials(
                                response.body()!!
                            )
                        ) {
                            listener.onSuccessfullyRefreshed()
                        } else {
                            listener.onRefreshFailed()
                        }
                    } else {
                        listener.onRefreshFailed()
                    }
                }
            })
    }

    /**
     * LOGGING_OUT is fired before the request. The request goes out through the current client, so
     * it carries the token interceptor if a token was stored at the last rebuild.
     */
    fun logout(listener: LogoutListener?) {
        fireOnStateChanged(STATE.LOGGING_OUT)

        this.sagBackendApiInterface
            .logout()
            .enqueue(object : Callback<SagJwtResponse> {
                override fun onFailure(
                    call: Call<SagJwtResponse>,
                    t: Throwable
                ) {
                    Log.v(TAG, "logout onFailure")
                    fireOnStateChanged(STATE.LOGOUT_ERROR)
                    listener?.onError(t)
                }

                override fun onResponse(
                    call: Call<SagJwtResponse>,
                    response: Response<SagJwtResponse>
                ) {
                    Log.v(TAG, "logout onResponse")
                    if (response.isSuccessful) {
                        // Credentials are cleared only on a successful response. A failed or
                        // errored logout keeps the stored token.
                        clearCredentials()
                        fireOnStateChanged(STATE.LOGOUT_SUCCESSFULLY)
                        listener?.onLogoutSuccess()
                    } else {
                        fireOnStateChanged(STATE.LOGOUT_FAILED)
                        listener?.onLogoutFailed()
                    }
                }
            })
    }

    /**
     * Stores the token and expiry and clears the refresh-token key. The values are written before
     * the rebuild because initHttpClientWithApi reads the token back from settings. A null
     * response stores nothing and returns false.
     */
    private fun saveCredentials(loginJwtResponse: LoginJwtResponse?): Boolean {
        if (loginJwtResponse != null) {
            localSettingsService.set(SagBackendApiInterface.LOCAL_SETTINGS_KEY_JWT_TOKEN, loginJwtResponse.token)
            localSettingsService.set(SagBackendApiInterface.LOCAL_SETTINGS_KEY_JWT_EXPIRE, loginJwtResponse.expires)

            localSettingsService.set(SagBackendApiInterface.LOCAL_SETTINGS_KEY_JWT_REFRESH_TOKEN, null)

            initHttpClientWithApi()
            return true
        }

        return false
    }

    /**
     * The same steps as the login overload. The overload is picked by the static type of the
     * response, so login and refresh share one storage layout.
     */
    private fun saveCredentials(jwtResponse: RefreshJwtTokenResponse?): Boolean {
        if (jwtResponse != null) {
            localSettingsService.set(SagBackendApiInterface.LOCAL_SETTINGS_KEY_JWT_TOKEN, jwtResponse.token)
            localSettingsService.set(SagBackendApiInterface.LOCAL_SETTINGS_KEY_JWT_EXPIRE, jwtResponse.expires)

            localSettingsService.set(SagBackendApiInterface.LOCAL_SETTINGS_KEY_JWT_REFRESH_TOKEN, null)

            initHttpClientWithApi()
            return true
        }

        return false
    }

    /**
     * Writes null to all three token keys. No rebuild happens here.
     */
    private fun clearCredentials() {
        localSettingsService.set(SagBackendApiInterface.LOCAL_SETTINGS_KEY_JWT_TOKEN, null)
        localSettingsService.set(SagBackendApiInterface.LOCAL_SETTINGS_KEY_JWT_REFRESH_TOKEN, null)
        localSettingsService.set(SagBackendApiInterface.LOCAL_SETTINGS_KEY_JWT_EXPIRE, null)
    }

    /**
     * Builds the HTTP client trusting only the bundled server certificate and creates the API with it.
     */
    private fun initHttpClientWithApi() {
        // Read before the client is built. A null token means no authentication interceptor is
        // added.
        val token: String? = localSettingsService
            .get(SagBackendApiInterface.LOCAL_SETTINGS_KEY_JWT_TOKEN, defaultValue = null)

        // Connect timeout 45 s, write timeout 60 s, read timeout 30 s, each applied per operation
        // rather than per call.
        val builder = OkHttpClient.Builder()
            .connectTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)

        // Application interceptors see the request in the order they are added. Logging and
        // CentralErrorInterceptor see it before the header interceptors and the token interceptor
        // (added last) change it, and CentralErrorInterceptor sees the response after those inner
        // ones return.
        builder.addInterceptor(loggingInterceptor)
        builder.addInterceptor(CentralErrorInterceptor())
        builder.addInterceptor(AcceptLanguageInterceptor())
        builder.addInterceptor(AcceptHeaderInterceptor())
        // Pinning is checked in addition to the custom trust manager below, so a listed host must
        // both chain to the embedded certificate and match its pin.
        builder.certificatePinner(createCertificatePinner())

        val trustManager: X509TrustManager
        val sslSocketFactory: SSLSocketFactory

        // A GeneralSecurityException is rethrown unchecked. It can therefore escape the
        // constructor, or escape saveCredentials inside a Retrofit callback.
        try {
            trustManager = trustManagerForCertificates(trustedCertificatesInputStream())
            val sslContext = SSLContext.getInstance("TLS")
            // Null key managers mean no client certificate is presented, and a null SecureRandom
            // selects the default source.
            sslContext.init(null, arrayOf<TrustManager>(trustManager), null)
            sslSocketFactory = sslContext.socketFactory
        } catch (e: GeneralSecurityException) {
            throw RuntimeException(e)
        }

        // The trust manager is passed along with the factory so OkHttp can use the same trust
        // anchors when it cleans certificate chains for pinning.
        builder.sslSocketFactory(sslSocketFactory, trustManager)

        // The check is only for null, so an empty stored string still gets an interceptor.
        if (token != null) {
            builder.addInterceptor(JwtAuthenticationInterceptor(token))
        }

        // The base URL can be overridden with the system property sag.api.url; otherwise the
        // built-in default is used.
        val retrofitBuilder = Retrofit.Builder()
            .baseUrl(System.getProperty("sag.api.url", "https://www.backend.example"))
            .addConverterFactory(GsonConverterFactory.create())

        retrofitBuilder.client(builder.build())

        // Replaces the previous API instance. Calls already created keep the client they were
        // built with.
        this.sagBackendApiInterface = retrofitBuilder.build().create(SagBackendApiInterface::class.java)
    }

    /**
     * A null listener is ignored.
     */
    fun addStateListener(listener: SagBackendStateListener?) {
        if (listener != null) {
            stateListeners.add(listener)
        }
    }

    /**
     * Iterates the list directly. A listener must not call addStateListener from onStateChanged,
     * because modifying an ArrayList while iterating it throws ConcurrentModificationException.
     */
    private fun fireOnStateChanged(state: STATE) {
        for (listener in stateListeners) {
            listener.onStateChanged(state)
        }
    }

    companion object {
        /**
         * Log tag shared by the service and the nested interceptors.
         */
        val TAG = SagBackendService::class.java.simpleName

        /**
         * This interceptor outputs the request / response lines to the console,
         * which is useful for debugging purposes.
         */
        val loggingInterceptor: Interceptor
            get() {
                // logs the request / response lines to the console, without headers or bodies
                val logging = HttpLoggingInterceptor()
                // This is a getter, so each read creates a new interceptor. Each rebuild gets its
                // own instance.
                logging.level = HttpLoggingInterceptor.Level.BASIC
                return logging
            }

        /**
         * Pins the backend hosts to the public key of the server certificate.
         */
        fun createCertificatePinner(): CertificatePinner {
            // All three hosts carry the same pin. Hosts not listed here are not pinned, but they
            // still have to pass the trust manager.
            val config = CertificatePinner.Builder()
                .add(
                    "www.backend.example",
                    "sha256/nj2SEcnM61yv8rd8jSlKrVtA7WIgIM6N5v8yXJsrhdQ="
                )
                .add(
                    "dev.backend.example",
                    "sha256/nj2SEcnM61yv8rd8jSlKrVtA7WIgIM6N5v8yXJsrhdQ="
                )
                .add(
                    "test.backend.example",
                    "sha256/nj2SEcnM61yv8rd8jSlKrVtA7WIgIM6N5v8yXJsrhdQ="
                )

            return config.build()
        }

        /**
         * Makes sure that the domain Accept-Language Header is set.
         *
         */
        class AcceptLanguageInterceptor : Interceptor {

            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                // addHeader appends rather than replaces, so any Accept-Language already on the
                // request is kept next to this one.
                val request = chain.request().newBuilder()
                // Built from the default locale at request time. For example, language de and
                // country DE give "de-DE".
                request.addHeader("Accept-Language", "${Locale.getDefault().language}-${Locale.getDefault().country}")

                return chain.proceed(request.build())
            }
        }

        /**
         * Make sure that the domain - Content-Type Header is set.
         *
         */
        class AcceptHeaderInterceptor : Interceptor {

            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                val request = chain.request().newBuilder()
                // Appended to every outgoing request, whether or not it has a body.
                request.addHeader("Content-Type", "application/json")

                return chain.proceed(request.build())
            }
        }

        /**
         * Made the catching of http codes centralized, when a client reacts to a HTTP return code.
         *
         */
        class CentralErrorInterceptor : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): okhttp3.Response {

                val request = chain.request()
                // Proceeds first, because the outcome depends on the response code.
                val response = chain.proceed(request)

                when {
                    // Only logs the failure. The response is returned unchanged for every code,
                    // 401 included, so callers still detect errors through isSuccessful.
                    !response.isSuccessful -> {
                        // For example, 401 gives "401 Unauthorized", 403 gives "403, Forbidden"
                        // and 500 gives "500, error".
                        val errorText: String = when (response.code()) {
                            401 -> {
                                Log.e(
                                    TAG,
                                    "Logging out and forwarding to the LoginActivity, because the credentials are not valid anymore!"
                                )
                                "${response.code()} Unauthorized"
                            }
                            403 -> "${response.code()}, Forbidden"
                            else -> "${response.code()}, error"
                        }

                        Log.e(TAG, "central error retrofit: $errorText")
                    }
                }

                return response
            }
        }
    }

    /**
     * Supplies the only trust anchor used by the client. Replacing the server certificate means
     * updating both this PEM and the pins in createCertificatePinner.
     */
    private fun trustedCertificatesInputStream(): InputStream {
        // PEM of the server certificate the client trusts.
        val certificates = "-----BEGIN CERTIFICATE-----\n" +
                "MIIFxTCCBK2gAwIBAgIQDUXkY+o2SpDc7iw6+og5djANBgkqhkiG9w0BAQsFADBe\n" +
                "MQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3\n" +
                "d3cuZGlnaWNlcnQuY29tMR0wGwYDVQQDExRUaGF3dGUgVExTIFJTQSBDQSBHMTAe\n" +
                "Fw0xOTAzMTYwMDAwMDBaFw0yMDAzMTUxMjAwMDBaMCAxHjAcBgNVBAMMFSouc21z\n" +
                "LWFwaS1nYXRld2F5LmNvbTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEB\n" +
                "AJ4ajmmj2NGZnV/+Asyxibxh/eb1K8LTDdcvITwbzd5GPNH6lUgmsAVPR6AiyRpr\n" +
                "EIc6lbjL2963fd5M6EitaV6h6EvqUekfBmgVjWoNkRk6XSHcjQFhGn0HzIrKi5Gv\n" +
                "7gIB3nnwWEHTMKDHfRCg75k8ZV8qe6Ra29MhjyDZrR27F1sCPHIK8DA/IJD+6oK/\n" +
                "c/lEkP+ZO6+bantNiOrnhj2du46yz1HvNjbP9bSEW0jc5HGsuFmwKdQ/tMdeH57J\n" +
                "H1zj/LHNROuTZ4NfX4smq5d8UOxo31s8BoB3UZ4abbY9N7EvcR5eAkHfdIYS2KRL\n" +
                "53q8av1wG7/3YbJvuw4AL58CAwEAAaOCArswggK3MB8GA1UdIwQYMBaAFKWM/jLM\n" +
                "6w8s1BnGCLgAJIhdw8W3MB0GA1UdDgQWBBSXsic3AJw4HKHt+eHDg+mVVQPI1TA1\n" +
                "BgNVHREELjAsghUqLnNtcy1hcGktZ2F0ZXdheS5jb22CE3Ntcy1hcGktZ2F0ZXdh\n" +
                "eS5jb20wDgYDVR0PAQH/BAQDAgWgMB0GA1UdJQQWMBQGCCsGAQUFBwMBBggrBgEF\n" +
                "BQcDAjA7BgNVHR8ENDAyMDCgLqAshipodHRwOi8vY2RwLnRoYXd0ZS5jb20vVGhh\n" +
                "d3RlVExTUlNBQ0FHMS5jcmwwTAYDVR0gBEUwQzA3BglghkgBhv1sAQIwKjAoBggr\n" +
                "BgEFBQcCARYcaHR0cHM6Ly93d3cuZGlnaWNlcnQuY29tL0NQUzAIBgZngQwBAgEw\n" +
                "cAYIKwYBBQUHAQEEZDBiMCQGCCsGAQUFBzABhhhodHRwOi8vc3RhdHVzLnRoYXd0\n" +
                "ZS5jb20wOgYIKwYBBQUHMAKGLmh0dHA6Ly9jYWNlcnRzLnRoYXd0ZS5jb20vVGhh\n" +
                "d3RlVExTUlNBQ0FHMS5jcnQwCQYDVR0TBAIwADCCAQUGCisGAQQB1nkCBAIEgfYE\n" +
                "gfMA8QB3AKS5CZC0GFgUh7sTosxncAo8NZgE+RvfuON3zQ7IDdwQAAABaYaNTOcA\n" +
                "AAQDAEgwRgIhAPSUHyfFigaO6Z6YBXQ5GObKWQiVZ/c7U3uONc7c4ivkAiEAg8jN\n" +
                "va8LkxPmVdSuIa4XntiNU1JQv6NNBNzg5AGE4o8AdgBep3P531bA57U2SH3QSeAy\n" +
                "epGaDIShEhKEGHWWgXFFWAAAAWmGjUy8AAAEAwBHMEUCIQDDBVMu2oW1nzbD4+KX\n" +
                "FiM+5cIQ52tQ/tpmeh62SlLBRAIgEGJtUsvGqKLIvsHwn673Te3rVzcVbF+zeEjc\n" +
                "1wCXy+cwDQYJKoZIhvcNAQELBQADggEBAH1DP1thhTGyBve/mCXN4RJMVUuaTzBF\n" +
                "ycpn68TlJPq2RiAi8/u88+G2YMAw/4LcRuVsVoDtPVxTP6rUUkfmqNz4AfOuIYR0\n" +
                "e09yCUJhlqZWI6EbDmS6CzQcaSf25x5iY/MD8YrUjawn6XXPi/vaF30+6rfccbPs\n" +
                "y1M5HdxH0tOTVbO3Zsm4JSgrbD2nrTSwo9x2Xu1s3qYnTnSc2a0IitDRm6L26Kni\n" +
                "Jp/Rhw6GPTI+wduvYRjcIs87XUkMsQLdzF/3B+6vJAKBWIbq1hG/Gj1pdkk+bZS6\n" +
                "f0GfXKJ/LCAhi5ExH05lMXrNCTBRX4sa36xdjmKvnQ+JsBwL/f11qYM=\n" +
                "-----END CERTIFICATE-----\n"
        // The okio Buffer holds the UTF-8 bytes of the PEM text and exposes them as an
        // InputStream.
        return Buffer()
            .writeUtf8(certificates)
            .inputStream()
    }

    /**
     * Parses every certificate in the stream and makes them the only trust anchors of the returned
     * manager. An empty set throws IllegalArgumentException before any key store is built.
     */
    private fun trustManagerForCertificates(`in`: InputStream): X509TrustManager {
        val certificateFactory = CertificateFactory.getInstance("X.509")
        val certificates = certificateFactory.generateCertificates(`in`)
        if (certificates.isEmpty()) {
            throw IllegalArgumentException("expected non-empty set of trusted certificates")
        }

        // Put the certificates a key store.
        val password = "password".toCharArray() // Any password will work.
        // The same password is used to create the store and to initialize the key manager factory
        // below.
        val keyStore = newEmptyKeyStore(password)
        var index = 0
        for (certificate in certificates) {
            // Aliases are the running index as a string. With one certificate the only alias is
            // "0".
            val certificateAlias = Integer.toString(index++)
            keyStore.setCertificateEntry(certificateAlias, certificate)
        }

        // Use it to build an X509 trust manager.
        val keyManagerFactory = KeyManagerFactory.getInstance(
            KeyManagerFactory.getDefaultAlgorithm()
        )
        keyManagerFactory.init(keyStore, password)
        val trustManagerFactory = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm()
        )
        // Initializing from this store rather than from null means the platform's default CAs are
        // not included.
        trustManagerFactory.init(keyStore)
        val trustManagers = trustManagerFactory.trustManagers
        // Anything other than exactly one X509TrustManager throws IllegalStateException, so the
        // cast below cannot fail.
        if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
            throw IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers))
        }
        return trustManagers[0] as X509TrustManager
    }

    /**
     * Creates an empty store of the platform default type. A null stream cannot fail to read, so
     * an IOException is treated as impossible and rethrown as AssertionError.
     */
    private fun newEmptyKeyStore(password: CharArray): KeyStore {
        return try {
            val keyStoreType = KeyStore.getDefaultType()
            val keyStore = KeyStore.getInstance(keyStoreType)
            val `in`: InputStream? = null // By convention, 'null' creates an empty key store.
            keyStore.load(`in`, password)
            keyStore
        } catch (e: IOException) {
            throw AssertionError(e)
        }
    }
}
