package com.wellerix.sms_api_gateway.android

import android.content.ContentValues
import android.provider.Telephony
import com.wellerix.sms_api_gateway.android.sms.datamodel.SmsIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date
import java.util.TimeZone

class MessageBoxTest : AppTest() {

    private fun outboxStates() = records("sms-out").associate { it.get("to_number").asString to it.get("sent_out_state").asString }

    @Test
    fun pushSendsQueuedSmsAndReportsThemDelivered() {
        grant("READ_PHONE_STATE", "SEND_SMS")
        logIn()
        device.command("queue +4917612345 Hello from the API")
        device.command("push")

        assertEquals(listOf("sms sent to +4917612345: Hello from the API"), events)
        val sent = records("sms-out").single()
        assertEquals("DL", sent.get("sent_out_state").asString)
        assertTrue(sent.get("sent_out_updated_at").asString.matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ")))
    }

    @Test
    fun withoutSendSmsNothingIsSentAndAFailedSendIsReportedFailed() {
        grant("READ_PHONE_STATE")
        logIn()
        device.queueSms("+4917612345", "Hello")
        device.queueSms("", "to nobody")
        device.command("push")
        assertEquals(emptyList<String>(), events)
        assertEquals(mapOf("+4917612345" to "CR", "" to "CR"), outboxStates())

        grant("SEND_SMS")
        device.command("push")
        assertEquals(mapOf("+4917612345" to "DL", "" to "FL"), outboxStates())
    }

    @Test
    fun incomingSmsIsPostedWithTheSyncedSimCard() {
        grant("READ_PHONE_STATE", "RECEIVE_SMS")
        logIn()
        device.receiveSms("+4915199999", "Hi there")
        device.idle()

        val posted = records("sms-in").single()
        assertEquals(app.simCardService.simCard1!!.id, posted.get("sim_card").asString)
        assertEquals("+4915199999", posted.get("from_number").asString)
        assertEquals("Hi there", posted.get("text").asString)
    }

    @Test
    fun smsArrivingBeforeTheSimCardSyncedIsNotPosted() {
        grant("RECEIVE_SMS")
        logIn()
        device.receiveSms("+4915199999", "Hi there")
        device.idle()
        assertEquals(emptyList<Any>(), records("sms-in"))
    }

    @Test
    fun networkBackPostsTheInboxAsOneList() {
        grant("READ_PHONE_STATE", "READ_SMS")
        logIn()
        for ((from, text) in listOf("+4915111111" to "first", "+4915122222" to "second")) {
            val values = ContentValues()
            values.put(Telephony.Sms.ADDRESS, from)
            values.put(Telephony.Sms.BODY, text)
            values.put(Telephony.Sms.DATE, 1_700_000_000_000L)
            app.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, values)
        }
        device.command("network off")
        device.command("network on")

        assertTrue(backend.requests.contains("POST /api/v1/sms-in/list/"))
        val simCardId = app.simCardService.simCard1!!.id
        assertEquals(
            listOf("+4915111111 first 2023-11-14T22:13:20Z $simCardId", "+4915122222 second 2023-11-14T22:13:20Z $simCardId"),
            records("sms-in").map { "${it.get("from_number").asString} ${it.get("text").asString} ${it.get("received_at").asString} ${it.get("sim_card").asString}" }
        )
    }

    @Test
    fun receivedAtIsUtcOnAPhoneInAnotherZone() {
        val zone = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
            val smsIn = SmsIn("1", "+4915199999", "Hi", Date(0))
            assertEquals("1970-01-01T00:00:00Z", smsIn.received_at)

            val parsed = SmsIn()
            parsed.received_at = "1970-01-01T01:00:00Z"
            assertEquals(Date(3_600_000), parsed.received_at_date)
            assertNull(SmsIn().received_at_date)
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
