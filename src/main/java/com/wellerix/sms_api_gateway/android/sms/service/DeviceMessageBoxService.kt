/*
 * The phone's side of the SMS gateway. Outbox delivery fetches the synced SIM card's queued SMS
 * (state CREATED) from the backend, sends each through the platform SmsManager and reports it back
 * as DELIVERED or FAILED. Incoming SMS are posted with the synced SIM card's id, and the phone's
 * inbox is posted as one list. Without the needed permission or a synced SIM card nothing is sent,
 * and failed backend calls are only logged.
 */
package com.wellerix.sms_api_gateway.android.sms.service

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Telephony
import android.telephony.SmsManager
import android.util.Log

import com.wellerix.sms_api_gateway.android.backend.service.SagBackendService
import com.wellerix.sms_api_gateway.android.sim.service.SimCardService
import com.wellerix.sms_api_gateway.android.sms.datamodel.Sms
import com.wellerix.sms_api_gateway.android.sms.datamodel.SmsIn
import com.wellerix.sms_api_gateway.android.sms.datamodel.SmsOut
import com.wellerix.sms_api_gateway.android.utils.DATETIME_FORMAT

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeviceMessageBoxService(
    val context: Context,
    val packageManager: PackageManager,
    val sagBackendService: SagBackendService,
    val simCardService: SimCardService
) {

    private val TAG = DeviceMessageBoxService::class.java.simpleName

    /**
     * The outbox stays queued on the backend until a trigger finds SEND_SMS granted and the SIM
     * card synced.
     */
    fun triggerOutboxDelivery() {
        val simCardId = syncedSimCardId(Manifest.permission.SEND_SMS, "triggerOutboxDelivery") ?: return

        sagBackendService.sagBackendApiInterface.getSmsOutbox(simCardId, SmsOut.State.CREATED.state)
            .enqueue(object : Callback<List<SmsOut>> {
                override fun onFailure(call: Call<List<SmsOut>>, t: Throwable) {
                    Log.e(TAG, "getSmsOutbox onFailure", t)
                }

                override fun onResponse(call: Call<List<SmsOut>>, response: Response<List<SmsOut>>) {
                    if (!response.isSuccessful) {
                        Log.e(TAG, "getSmsOutbox not successful code:" + response.code())
                        return
                    }
                    response.body()?.forEach { deliver(it) }
                }
            })
    }

    private fun deliver(smsOut: SmsOut) {
        sendSms(smsOut, object : SendSmsCallback {
            override fun onSmsSentOutSuccessfully(sms: SmsOut) {
                reportSentOutState(sms, SmsOut.State.DELIVERED)
            }

            override fun onSmsSentFailed(e: Exception) {
                Log.e(TAG, "sending failed: " + smsOut.toReadableString(), e)
                reportSentOutState(smsOut, SmsOut.State.FAILED)
            }
        })
    }

    private fun sendSms(smsOut: SmsOut, callback: SendSmsCallback) {
        try {
            SmsManager.getDefault().sendTextMessage(smsOut.to_number, null, smsOut.text, null, null)
        } catch (e: Exception) {
            callback.onSmsSentFailed(e)
            return
        }
        callback.onSmsSentOutSuccessfully(smsOut)
    }

    private fun reportSentOutState(smsOut: SmsOut, state: SmsOut.State) {
        smsOut.sent_out_state = state.state
        smsOut.sent_out_updated_at = utcDateFormat().format(Date())
        sagBackendService.sagBackendApiInterface.putSmsOut(smsOut.id, smsOut).enqueue(loggingCallback("putSmsOut"))
    }

    fun incomingSmsReceived(smsIn: SmsIn) {
        val simCardId = simCardService.simCard1?.id
        if (simCardId == null) {
            // The SMS stays in the phone's inbox, which the next inbox sync posts.
            Log.v(TAG, "incomingSmsReceived: no synced SIM card, not posted: $smsIn")
            return
        }
        smsIn.sim_card = simCardId
        sagBackendService.sagBackendApiInterface.postSmsIn(smsIn).enqueue(loggingCallback("postSmsIn"))
    }

    fun syncSmsBetweenDeviceAndApi() {
        val simCardId = syncedSimCardId(Manifest.permission.READ_SMS, "syncSmsBetweenDeviceAndApi") ?: return
        val inbox = readInbox().map { sms ->
            SmsIn(simCardId, sms.address ?: "", sms.msg ?: "", Date(sms.time?.toLong() ?: 0L))
        }
        sagBackendService.sagBackendApiInterface.postSmsInbox(inbox).enqueue(loggingCallback("postSmsInbox"))
    }

    /**
     * Reads the phone's SMS inbox through the Telephony SMS provider.
     */
    private fun readInbox(): List<Sms> {
        val inbox = ArrayList<Sms>()
        context.contentResolver.query(Telephony.Sms.Inbox.CONTENT_URI, null, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val sms = Sms()
                sms.id = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms._ID))
                sms.address = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS))
                sms.msg = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.BODY))
                sms.readState = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.READ))
                sms.time = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.DATE))
                sms.folderName = "inbox"
                inbox.add(sms)
            }
        }
        return inbox
    }

    /**
     * The synced SIM card's id when the job's permission is granted; null, logged, otherwise.
     */
    private fun syncedSimCardId(permission: String, job: String): String? {
        if (packageManager.checkPermission(permission, context.packageName) != PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG, "$job: $permission not granted")
            return null
        }
        val simCardId = simCardService.simCard1?.id
        if (simCardId == null) {
            Log.v(TAG, "$job: no synced SIM card")
        }
        return simCardId
    }

    private fun utcDateFormat(): SimpleDateFormat {
        val format = SimpleDateFormat(DATETIME_FORMAT)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format
    }

    private fun <T> loggingCallback(name: String) = object : Callback<T> {
        override fun onFailure(call: Call<T>, t: Throwable) {
            Log.e(TAG, "$name onFailure", t)
        }

        override fun onResponse(call: Call<T>, response: Response<T>) {
            if (response.isSuccessful) {
                Log.v(TAG, "$name done")
            } else {
                Log.e(TAG, "$name not successful code:" + response.code() + " errorBody:" + response.errorBody()?.string())
            }
        }
    }
}
