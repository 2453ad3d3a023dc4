package com.wellerix.sms_api_gateway.android

import com.google.firebase.iid.FirebaseInstanceId
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.Socket
import java.net.URI
import java.util.Collections

class PushAndMqttTest : AppTest() {

    @Test
    fun newTokenPatchesThePushDevice() {
        grant("READ_PHONE_STATE")
        logIn()
        val pushDevice = records("gcm").single()

        device.command("token NEW-TOKEN-1")
        assertEquals("NEW-TOKEN-1", FirebaseInstanceId.getInstance().token)
        assertEquals("PATCH /api/push-notification-device/push/gcm/${pushDevice.get("id").asString}/", backend.requests.last())
        assertEquals(listOf("NEW-TOKEN-1"), records("gcm").map { it.get("registration_id").asString })
    }

    @Test
    fun pushDeviceIsPostedOnlyWithATokenAndASyncedPhone() {
        grant("READ_PHONE_STATE")
        val token = FirebaseInstanceId.getInstance().token
        FirebaseInstanceId.getInstance().setToken(null)
        try {
            logIn()
        } finally {
            FirebaseInstanceId.getInstance().setToken(token)
        }
        assertEquals(1, records("device").size)
        assertEquals(emptyList<Any>(), records("gcm"))

        // After a logout the phone's registration is gone until it syncs again.
        app.sagBackendService.logout(null)
        device.idle()
        device.command("token NEW-TOKEN-2")
        assertFalse(backend.requests.any { it.startsWith("POST /api/push-notification-device/") })
    }

    @Test
    fun mqttConnectsSubscribesAndAnswersTheFirstMessageOnce() {
        val broker = URI(SagApplication.mqttServerUri)
        val mosquitto = ProcessBuilder("mosquitto", "-p", broker.port.toString()).redirectErrorStream(true).start()
        try {
            val end = System.currentTimeMillis() + 10_000
            while (runCatching { Socket(broker.host, broker.port).close() }.isFailure) {
                assertTrue("mosquitto did not start", System.currentTimeMillis() < end)
                Thread.sleep(100)
            }
            device.command("mqtt")
            assertTrue(SagApplication.mqttClient!!.isConnected)

            val received = Collections.synchronizedList(ArrayList<String>())
            val caller = MqttClient(SagApplication.mqttServerUri, "test-caller", MemoryPersistence())
            caller.connect()
            caller.subscribe(SagApplication.publishTopicMqtt) { _, message -> received.add(String(message.payload)) }
            caller.publish(SagApplication.publishTopicMqtt, "ping".toByteArray(), 0, false)
            device.idle(quietMillis = 1000)
            caller.publish(SagApplication.publishTopicMqtt, "ping again".toByteArray(), 0, false)
            device.idle(quietMillis = 1000)
            caller.disconnect()

            assertEquals(listOf("ping", "Hello World", "ping again"), received.toList())
        } finally {
            mosquitto.destroy()
        }
    }
}
