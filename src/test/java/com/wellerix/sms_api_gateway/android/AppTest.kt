package com.wellerix.sms_api_gateway.android

import com.wellerix.sms_api_gateway.android.backend.service.SagBackendApiInterface
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.Backend
import stubs.phone.Device
import stubs.phone.PhonePermissions
import java.net.ServerSocket

/**
 * Runs the app as freshly installed on the phone stand-in, against the backend stand-in; what the
 * phone reports (toasts, sent SMS, intents) is collected in events.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val events = ArrayList<String>()
    lateinit var device: Device
    val app: SagApplication
        get() = device.app

    @Before
    fun startPhone() {
        backend.clear()
        device = Device { events.add(it) }
    }

    /** The next test's app starts before its @Before, freshly installed. */
    @After
    fun revokePermissions() = PhonePermissions.granted.clear()

    fun grant(vararg permissions: String) {
        permissions.forEach { PhonePermissions.granted.add("android.permission.$it") }
    }

    /** Logs in as alice through the app's backend service and verifies the token. */
    fun logIn() {
        app.sagBackendService.login("alice", "s3cret", null)
        device.idle()
        app.sagBackendService.verifyCredentials(null)
        device.idle()
    }

    val storedToken: String?
        get() = app.localSettingsService.get(SagBackendApiInterface.LOCAL_SETTINGS_KEY_JWT_TOKEN, null)

    fun records(collection: String, user: String = "alice") = backend.records(user, collection)

    companion object {
        lateinit var backend: Backend

        fun freePort() = ServerSocket(0).use { it.localPort }

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend = Backend("alice:s3cret,bob:hunter2").start()
            System.setProperty("sag.api.url", backend.url)
            if (System.getProperty("sag.mqtt.uri") == null) {
                System.setProperty("sag.mqtt.uri", "tcp://127.0.0.1:" + freePort())
            }
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = backend.stop()
    }
}
