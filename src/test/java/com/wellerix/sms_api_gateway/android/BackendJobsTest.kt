package com.wellerix.sms_api_gateway.android

import android.telephony.TelephonyManager
import com.google.gson.JsonObject
import com.wellerix.sms_api_gateway.android.backend.service.LogoutListener
import com.wellerix.sms_api_gateway.android.backend.service.RefreshJwtTokenListener
import com.wellerix.sms_api_gateway.android.backend.service.SagBackendService
import com.wellerix.sms_api_gateway.android.backend.service.SagBackendStateListener
import com.wellerix.sms_api_gateway.android.backend.service.VerifyCredentialsListener
import com.wellerix.sms_api_gateway.android.device.SmartphoneDeviceFactory
import com.wellerix.sms_api_gateway.android.utils.exceptions.PermissionNotGrantedException
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelephonyManager
import stubs.phone.Device
import stubs.phone.PhonePermissions
import java.net.HttpURLConnection
import java.net.URL

class BackendJobsTest : AppTest() {

    private val states = ArrayList<SagBackendService.STATE>()
    private val answers = ArrayList<String>()

    private val verifyListener = object : VerifyCredentialsListener {
        override fun onValid() { answers.add("valid") }
        override fun onInvalid() { answers.add("invalid") }
        override fun onError() { answers.add("error") }
    }

    private val logoutListener = object : LogoutListener {
        override fun onLogoutSuccess() { answers.add("logged out") }
        override fun onLogoutFailed() { answers.add("logout failed") }
        override fun onError(t: Throwable) { answers.add("logout error") }
    }

    private fun listenToStates() = app.sagBackendService.addStateListener(object : SagBackendStateListener {
        override fun onStateChanged(state: SagBackendService.STATE) { states.add(state) }
    })

    /** A record that another client of the API created for user. */
    private fun postAs(user: String, password: String, path: String, record: JsonObject) {
        fun call(path: String, body: String, token: String?): String {
            val connection = URL(backend.url + path).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            token?.let { connection.setRequestProperty("Authorization", "JWT $it") }
            connection.outputStream.use { it.write(body.toByteArray()) }
            return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        }
        val login = call("/api/jwt/auth/", """{"username":"$user","password":"$password"}""", null)
        call(path, record.toString(), com.google.gson.JsonParser.parseString(login).asJsonObject.get("token").asString)
    }

    @Test
    fun verifyCredentialsLogsInOnlyWithALiveToken() {
        listenToStates()
        app.sagBackendService.verifyCredentials(verifyListener)
        assertEquals(listOf("error"), answers)
        assertEquals(emptyList<String>(), backend.requests)

        logIn()
        app.sagBackendService.verifyCredentials(verifyListener)
        device.idle()
        assertTrue(app.sagBackendService.userLoggedIn)
        assertEquals(listOf("error", "valid"), answers)
        assertTrue(states.containsAll(listOf(SagBackendService.STATE.LOGGED_IN_SUCCESSFULLY, SagBackendService.STATE.VERIFICATION_SUCCESSFULLY)))

        backend.clear()
        app.sagBackendService.verifyCredentials(verifyListener)
        device.idle()
        assertFalse(app.sagBackendService.userLoggedIn)
        assertEquals(listOf("error", "valid", "invalid"), answers)
    }

    @Test
    fun refreshedTokenIsStoredAndSentFromThenOn() {
        grant("READ_PHONE_STATE")
        logIn()
        val oldToken = storedToken
        app.sagBackendService.refreshToken(object : RefreshJwtTokenListener {
            override fun onSuccessfullyRefreshed() { answers.add("refreshed") }
            override fun onRefreshFailed() { answers.add("refresh failed") }
            override fun onError() { answers.add("refresh error") }
        })
        device.idle()
        assertEquals(listOf("refreshed"), answers)
        assertNotEquals(oldToken, storedToken)

        // The old token died on the backend; an authenticated call still goes through.
        app.smartphoneDeviceService.device.id = "1"
        app.smartphoneDeviceService.syncSmartphoneDeviceToServer()
        device.idle()
        assertEquals("PATCH /api/device/1/", backend.requests.last())
        assertNotNull(app.smartphoneDeviceService.device.id)
    }

    @Test
    fun logoutClearsCredentialsOnlyOnSuccess() {
        logIn()
        listenToStates()
        System.setProperty("sag.api.url", "http://127.0.0.1:" + freePort())
        val unreachable = try {
            SagBackendService(app.localSettingsService)
        } finally {
            System.setProperty("sag.api.url", backend.url)
        }
        unreachable.addStateListener(object : SagBackendStateListener {
            override fun onStateChanged(state: SagBackendService.STATE) { states.add(state) }
        })
        unreachable.logout(logoutListener)
        device.idle()
        assertNotNull(storedToken)

        app.sagBackendService.logout(logoutListener)
        device.idle()
        assertNull(storedToken)
        assertEquals(listOf("logout error", "logged out"), answers)
        assertEquals(
            listOf(
                SagBackendService.STATE.LOGGING_OUT, SagBackendService.STATE.LOGOUT_ERROR,
                SagBackendService.STATE.LOGGING_OUT, SagBackendService.STATE.LOGOUT_SUCCESSFULLY
            ),
            states
        )
    }

    @Test
    fun verifiedPhoneRegistersItsDeviceSimCardAndPushDevice() {
        grant("READ_PHONE_STATE")
        logIn()

        val registered = records("device").single()
        assertEquals(registered.get("id").asString, app.smartphoneDeviceService.device.id)
        val simCard = records("sim-card").single()
        assertEquals(Device.E164_NUMBER, simCard.get("phone_number").asString)
        assertEquals(Device.SIM_SERIAL, simCard.get("serial_number").asString)
        assertEquals(simCard.get("id").asString, app.simCardService.simCard1!!.id)
        val pushDevice = records("gcm").single()
        assertEquals(FirebaseInstanceId.getInstance().token, pushDevice.get("registration_id").asString)
        assertEquals(pushDevice.get("id").asString, app.fcmPushNotificationService.fcmDevice!!.id)

        // Verifying again patches the device and the push device instead of posting them again.
        backend.requests.clear()
        app.sagBackendService.verifyCredentials(null)
        device.idle()
        assertEquals(1, records("device").size)
        assertEquals(1, records("gcm").size)
        assertEquals(1, records("sim-card").size)
        assertTrue(backend.requests.containsAll(listOf(
            "PATCH /api/device/${registered.get("id").asString}/",
            "PATCH /api/push-notification-device/push/gcm/${pushDevice.get("id").asString}/"
        )))
        app.simCardService.syncSimCard()
        device.idle()
        assertEquals("PATCH /api/v1/sim-card/${simCard.get("id").asString}/", backend.requests.last())

        app.sagBackendService.logout(null)
        device.idle()
        assertNull(app.smartphoneDeviceService.device.id)
        assertNull(app.simCardService.simCard1!!.id)
        assertNull(app.fcmPushNotificationService.fcmDevice!!.id)
    }

    @Test
    fun registeredDeviceAndSimCardAreAdoptedByTheirMacAddressAndSerial() {
        val known = JsonObject()
        known.addProperty("deviceMacAddress", app.smartphoneDeviceService.device.deviceMacAddress)
        known.addProperty("deviceName", "registered before")
        postAs("alice", "s3cret", "/api/device/", known)
        val knownSim = JsonObject()
        knownSim.addProperty("serial_number", Device.SIM_SERIAL)
        postAs("alice", "s3cret", "/api/v1/sim-card/", knownSim)

        grant("READ_PHONE_STATE")
        logIn()
        assertEquals(listOf("registered before"), records("device").map { it.get("deviceName").asString })
        assertEquals(records("device").single().get("id").asString, app.smartphoneDeviceService.device.id)
        assertEquals(records("sim-card").single().get("id").asString, app.simCardService.simCard1!!.id)
    }

    @Test
    fun withoutPhoneStateTheDeviceSyncThrowsAndTheSimCardWaits() {
        logIn()
        assertEquals(emptyList<Any>(), records("device"))
        try {
            app.smartphoneDeviceService.syncSmartphoneDeviceToServer()
            throw AssertionError("synced without READ_PHONE_STATE")
        } catch (expected: PermissionNotGrantedException) {
        }

        // Revoked while the device's registration is under way.
        grant("READ_PHONE_STATE")
        app.smartphoneDeviceService.syncSmartphoneDeviceToServer()
        PhonePermissions.granted.clear()
        device.idle()
        assertEquals(1, records("device").size)
        assertEquals(emptyList<Any>(), records("sim-card"))
    }

    @Test
    @Config(shadows = [UnprivilegedTelephony::class])
    fun onAndroid10ThePhoneRegistersWithoutTheIdentifiersItMayNotRead() {
        grant("READ_PHONE_STATE")
        logIn()
        assertEquals(1, records("device").size)
        assertEquals(1, records("gcm").size)
        // No SIM serial number: no card to look up or register.
        assertEquals(emptyList<Any>(), records("sim-card"))

        val snapshot = SmartphoneDeviceFactory.createDevice(app)
        assertNull(snapshot.imei)
        assertNull(snapshot.meid)
    }

    @Test
    fun refusedSimCardPostIsShownAndUnauthorizedOneIsNot() {
        logIn()
        grant("READ_PHONE_STATE")
        app.sagBackendService.logout(null)
        device.idle()
        app.simCardService.syncSimCard()
        device.idle()
        assertEquals("POST /api/v1/sim-card/", backend.requests.last())
        assertEquals(emptyList<String>(), events)

        val bobsSim = JsonObject()
        bobsSim.addProperty("serial_number", Device.SIM_SERIAL)
        postAs("bob", "hunter2", "/api/v1/sim-card/", bobsSim)
        logIn()
        assertEquals(emptyList<Any>(), records("sim-card"))
        assertEquals(listOf("toast: {\"serial_number\":\"sim card with this serial number already exists.\"}"), events)
    }
}

/** Android 10 and later: an app that is not privileged may not read the phone's or SIM's identifiers. */
@Implements(TelephonyManager::class)
class UnprivilegedTelephony : ShadowTelephonyManager() {
    @Implementation override fun getImei(): String = throw SecurityException()
    @Implementation override fun getImei(slotIndex: Int): String = throw SecurityException()
    @Implementation override fun getMeid(): String = throw SecurityException()
    @Implementation override fun getMeid(slotIndex: Int): String = throw SecurityException()
    @Implementation override fun getSimSerialNumber(): String = throw SecurityException()
}
