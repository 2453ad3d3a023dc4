/*
 * Declares the backend's HTTP endpoints for Retrofit, which builds the implementation; each method
 * returns a Call that does nothing until executed or enqueued. The endpoints cover OAuth2 and JWT
 * authentication, logout, device, SIM card and push registration, and the SMS inbox and outbox.
 * Records are found with GET and a query, created with POST, then changed with PATCH or PUT by the
 * id in the path. Every path starts with '/', so Retrofit resolves it against the host of the base
 * URL and drops any path the base URL has.
 */
package com.wellerix.sms_api_gateway.android.backend.service

import com.wellerix.sms_api_gateway.android.backend.datamodel.authentication.jwt.JwtTokenCredentials
import com.wellerix.sms_api_gateway.android.backend.datamodel.authentication.jwt.JwtUserDataCredentials
import com.wellerix.sms_api_gateway.android.backend.datamodel.authentication.jwt.LoginJwtResponse
import com.wellerix.sms_api_gateway.android.backend.datamodel.authentication.jwt.RefreshJwtTokenResponse
import com.wellerix.sms_api_gateway.android.backend.datamodel.authentication.jwt.SagJwtResponse
import com.wellerix.sms_api_gateway.android.backend.datamodel.authentication.jwt.VerifyJwtTokenResponse
import com.wellerix.sms_api_gateway.android.backend.datamodel.authentication.oauth.AccessTokenResponse
import com.wellerix.sms_api_gateway.android.device.SmartphoneDevice
import com.wellerix.sms_api_gateway.android.notifications.service.FCMDevice
import com.wellerix.sms_api_gateway.android.sim.datamodel.SimCard
import com.wellerix.sms_api_gateway.android.sms.datamodel.SmsIn
import com.wellerix.sms_api_gateway.android.sms.datamodel.SmsOut

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface SagBackendApiInterface {

    /**
     * Sends the five fields as a form-encoded body, trading an authorization code for an access
     * token.
     */
    @FormUrlEncoded
    @POST("/api/openid/token/")
    fun getAccessToken(@Field("client_id") client_id: String,
                       @Field("client_secret") client_secret: String,
                       @Field("code") authorization_code: String,
                       @Field("grant_type") grantType: String,
                       @Field("redirect_uri") redirect_uri: String): Call<AccessTokenResponse>

    @POST("/api/rest-auth/logout/")
    fun logout(): Call<SagJwtResponse>

    /**
     * Finds a device by MAC address; the reply is a list, so callers must handle zero or several
     * matches.
     */
    @GET("/api/device/")
    fun getDevice(@Query("deviceMacAddress") deviceMacAddress: String): Call<List<SmartphoneDevice>>

    @POST("/api/device/")
    fun postDevice(@Body device: SmartphoneDevice): Call<SmartphoneDevice>

    /**
     * PATCH sends a partial update for the device whose id is put into {deviceId}.
     */
    @PATCH("/api/device/{deviceId}/")
    fun patchDevice(@Path("deviceId") deviceId: String,
                    @Body device: SmartphoneDevice): Call<SmartphoneDevice>

    /**
     * Finds SIM cards by serial number; as with getDevice, the reply is a list, not one card.
     */
    @GET("/api/v1/sim-card/")
    fun getSimCard(@Query("serial_number") serial_number: String): Call<List<SimCard>>

    @POST("/api/v1/sim-card/")
    fun postSimCard(@Body simCard: SimCard): Call<SimCard>

    @PATCH("/api/v1/sim-card/{simCardId}/")
    fun patchSimCard(@Path("simCardId") simCardId: String,
                     @Body simCard: SimCard): Call<SimCard>

    /**
     * Fetches outgoing messages for one SIM card id, filtered by sent_out_state; both go as query
     * parameters.
     */
    @GET("/api/v1/sms-out/")
    fun getSmsOutbox(@Query("sim_card") simCardId: String,
                     @Query("sent_out_state") sent_out_state: String): Call<List<SmsOut>>

    @POST("/api/v1/sms-in/")
    fun postSmsIn(@Body smsIn: SmsIn): Call<SmsIn>

    /**
     * Posts many incoming messages in one request as a list body, unlike postSmsIn, which sends
     * one.
     */
    @POST("/api/v1/sms-in/list/")
    fun postSmsInbox(@Body smsInbox: List<SmsIn>): Call<List<SmsIn>>

    @PUT("/api/v1/sms-out/{smsOutId}/")
    fun putSmsOut(@Path("smsOutId") smsOutId: String,
                  @Body smsOut: SmsOut): Call<SmsOut>

    @POST("/api/jwt/auth/")
    fun loginJwt(@Body userDataCredentials: JwtUserDataCredentials): Call<LoginJwtResponse>

    @POST("/api/jwt/verify/")
    fun verifyToken(@Body tokenCredentials: JwtTokenCredentials): Call<VerifyJwtTokenResponse>

    /**
     * The token is sent as the raw body, not wrapped in a credentials object as verifyToken does.
     */
    @POST("/api/jwt/refresh/")
    fun refreshTokenJwt(@Body token: String): Call<RefreshJwtTokenResponse>

    @POST("/api/push-notification-device/push/gcm/")
    fun postFcmDevice(@Body gcmDevice: FCMDevice): Call<FCMDevice>

    /**
     * Updates the registered push device whose id is put into {fcmDeviceId}.
     */
    @PATCH("/api/push-notification-device/push/gcm/{fcmDeviceId}/")
    fun patchFcmDevice(@Path("fcmDeviceId") fcmDevice: String, @Body gcmDevice: FCMDevice): Call<FCMDevice>

    /**
     * Keys under which OAuth2 and JWT token values are kept in local settings; the names follow
     * the response fields.
     */
    companion object {
        // Local settings keys.
        const val LOCAL_SETTINGS_KEY_OAUTH2_ACCESS_TOKEN = "backend_service.settings.key.access_token"
        const val LOCAL_SETTINGS_KEY_OAUTH2_TOKEN_TYPE = "backend_service.settings.key.token_type"
        const val LOCAL_SETTINGS_KEY_OAUTH2_EXPIRES_IN = "backend_service.settings.key.expires_in"
        const val LOCAL_SETTINGS_KEY_OAUTH2_REFRESH_TOKEN = "backend_service.settings.key.refreshTokenJwt"
        const val LOCAL_SETTINGS_KEY_OAUTH2_SCOPE = "backend_service.settings.key.scope"
        const val LOCAL_SETTINGS_KEY_JWT_TOKEN = "backend_service.settings.key.token"
        const val LOCAL_SETTINGS_KEY_JWT_EXPIRE = "backend_service.settings.key.expire"
        const val LOCAL_SETTINGS_KEY_JWT_REFRESH_TOKEN = "backend_service.settings.key.refreshTokenJwt"
    }

}
