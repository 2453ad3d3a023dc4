/*
 * Listens for telephony broadcasts and passes each incoming non-email SMS to the application's
 * deviceMessageBoxService as an SmsIn. onReceive acts only on SMS_RECEIVED_ACTION; the other SMS
 * actions are matched but do nothing. triggerIncomingSmsReceived logs every message, then builds
 * each SmsIn with an empty sim card id and the current time. The application context must be a
 * SagApplication, or the cast throws.
 */
package com.wellerix.sms_api_gateway.android.sms.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsMessage
import android.util.Log

import com.wellerix.sms_api_gateway.android.SagApplication
import com.wellerix.sms_api_gateway.android.sms.datamodel.SmsIn
import com.wellerix.sms_api_gateway.android.utils.Debug

import java.util.Date

class SmsBroadcastReceiver : BroadcastReceiver() {

    val TAG = SmsBroadcastReceiver::class.java.simpleName

    override fun onReceive(context: Context, intent: Intent) {
        Debug.debugIntent(intent, TAG)
        val messages: Array<SmsMessage>?
        if (intent.action == Telephony.Sms.Intents.SMS_RECEIVED_ACTION) {
            // getMessagesFromIntent returns one SmsMessage per PDU, so a multipart text arrives as
            // several entries and is forwarded as several SmsIn objects.
            messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
            Log.v(TAG, "onReceive SMS_RECEIVED_ACTION smsMessages:" + messages.size)
            triggerIncomingSmsReceived(context, messages)
        } else if (intent.action == Telephony.Sms.Intents.SMS_REJECTED_ACTION) {
        } else if (intent.action == Telephony.Sms.Intents.SMS_DELIVER_ACTION) {
        } else if (intent.action == Telephony.Sms.Intents.SMS_CB_RECEIVED_ACTION) {
        } else if (intent.action == Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION) {
        }
    }

    private fun triggerIncomingSmsReceived(context: Context, smsMessages: Array<SmsMessage>) {
        val deviceMessageBoxService = (context.applicationContext as SagApplication).deviceMessageBoxService
        for (sms in smsMessages) {
            Log.v(TAG, "sms: isEmail:" + sms.isEmail
                    + " from:" + sms.displayOriginatingAddress
                    + " from2:" + sms.originatingAddress
                    + " body:" + sms.displayMessageBody
                    + " messageClass:" + sms.messageClass
                    + " timestampMillis" + sms.timestampMillis
                    + " status:" + sms.status
                    + " getDisplayOriginatingAddress:" + sms.displayOriginatingAddress)

            if (!sms.isEmail) {
                val from = sms.displayOriginatingAddress
                val body = sms.messageBody
                // Uses the device clock at broadcast time rather than sms.timestampMillis, so
                // received_at records when this receiver ran.
                val date = Date()
                val sim_card_id = ""
                deviceMessageBoxService.incomingSmsReceived(SmsIn(sim_card_id, from, body, date))
            }
        }
    }
}
