/*
 * Keeps the backend's record of this phone's Firebase Cloud Messaging registration in step with
 * the current Firebase token and the synced smartphone device. A local token broadcast, a
 * smartphone-device sync event and direct calls all lead into syncFcmDevice, while logout only
 * clears the stored record's id. syncFcmDevice needs a token and a smartphone device with a
 * non-empty id. It then patches the stored FCMDevice when that has a server id and posts a new one
 * otherwise. Successful responses replace fcmDevice with the server's copy and are passed to the
 * single listener, if one is set.
 */
package com.wellerix.sms_api_gateway.android.notifications.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.annotation.VisibleForTesting
import android.support.v4.content.LocalBroadcastManager
import android.util.Log

import com.wellerix.sms_api_gateway.android.backend.service.SagBackendService
import com.wellerix.sms_api_gateway.android.backend.service.SagBackendStateListener
import com.wellerix.sms_api_gateway.android.device.SmartphoneDevice
import com.wellerix.sms_api_gateway.android.device.SmartphoneDeviceListener
import com.wellerix.sms_api_gateway.android.device.SmartphoneDeviceService
import com.wellerix.sms_api_gateway.android.settings.service.LocalSettingsService
import com.google.firebase.iid.FirebaseInstanceId

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FcmPushNotificationService(
        val context: Context,
        val sagBackendService: SagBackendService,
        val localSettingsService: LocalSettingsService,
        smartphoneDeviceService: SmartphoneDeviceService) {

    private val TAG = FcmPushNotificationService::class.java.simpleName

    /**
     * Last device record returned by the backend; whether its id is null decides between patch and
     * post.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var fcmDevice: FCMDevice? = null
    /**
     * Most recent token, set from Firebase, the broadcast or refreshFirebaseToken; while it is
     * null no sync is sent.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var firebaseToken: String? = null

    private var listener: FcmPushNotificationListener? = null
    /**
     * Set by the device-sync event or by setSmartphoneDevice; its id must be non-empty before
     * anything is sent.
     */
    private var smartphoneDevice: SmartphoneDevice? = null

    /**
     * Handles local broadcasts with the action "tokenReceiver"; a broadcast without a "token"
     * string extra is ignored.
     */
    private val tokenReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val refreshedToken = intent.getStringExtra("token")
            run {
                if (refreshedToken != null) {
                    Log.v(TAG, "onReceive token:" + refreshedToken)
                    fireFirebaseTokenRefreshed(refreshedToken)
                    syncFcmDevice()
                }
            }
        }
    }

    /**
     * Subscriptions start as soon as the service is constructed, so events can arrive before
     * setListener is called and are then not reported.
     */
    init {
        LocalBroadcastManager.getInstance(context).registerReceiver(tokenReceiver, IntentFilter("tokenReceiver"))
        sagBackendService.addStateListener(object : SagBackendStateListener {
            override fun onStateChanged(state: SagBackendService.STATE) {
                when (state) {
                    // Clearing only the id keeps the record but makes the next sync post a fresh
                    // device instead of patching the old one.
                    SagBackendService.STATE.LOGOUT_SUCCESSFULLY -> resetFcmDevice()
                    else -> {
                    }
                }
            }

        })
        smartphoneDeviceService.addListener(object : SmartphoneDeviceListener {
            override fun onSmartphoneDeviceSynced(device: SmartphoneDevice) {
                smartphoneDevice = device
                syncFcmDevice()
            }
        })
    }

    private fun resetFcmDevice() {
        fcmDevice?.id = null
    }

    fun syncFcmDevice() {
        // If fetching throws, firebaseToken keeps whatever value it already held; VerifyError is
        // an Error, not an Exception, so it needs its own catch.
        try {
            val instance = FirebaseInstanceId.getInstance()
            firebaseToken = instance.token
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        } catch (e: VerifyError) {
            Log.e(TAG, e.message, e)
        }

        if (firebaseToken == null) {
            Log.v(TAG, "FirebaseToken not available.")
            // Only a token fetched from Firebase, or one already stored earlier, gets past this
            // point; when neither exists nothing is synced.
            return
        }
        when {
            // Nothing is sent for a smartphone device with a missing or empty id.
            firebaseToken == null
                    || smartphoneDevice == null
                    || smartphoneDevice?.id == null
                    || smartphoneDevice?.id == "" -> {
                Log.v(TAG, "SmartphoneDevice not set or not synced with the server.")
                return
            }
        }
        // A device already known to the server is patched instead of posted again
        when {
            fcmDevice != null && fcmDevice?.id != null -> {
                fcmDevice?.let {
                    // The patch carries the current token, which may differ from the posted one.
                    val current = FCMDevice(it.name, it.application_id, it.device_id, firebaseToken!!, it.cloud_message_type)
                    // The id is set after construction, and updateFcmDevice sends nothing when it
                    // is null.
                    current.id = it.id
                    updateFcmDevice(current)
                    return
                }
            }
        }

        // Reached only when no stored device id exists: a new FCMDevice built from the token and
        // smartphone device is posted.
        firebaseToken?.let {
            smartphoneDevice?.let {
                val fcmDevice = FcmDeviceFactory.createFcmDevice(firebaseToken!!, smartphoneDevice!!)
                postFcmDevice(fcmDevice)
            }
            return
        }

    }

    /**
     * On success the server's copy replaces fcmDevice and is reported to the listener; a failed
     * call or an empty body is only logged.
     */
    private fun updateFcmDevice(fcmDevice: FCMDevice) {
        fcmDevice.id?.let {
            sagBackendService.sagBackendApiInterface.patchFcmDevice(it, fcmDevice).enqueue(object : Callback<FCMDevice> {
                override fun onFailure(call: Call<FCMDevice>, t: Throwable) {
                    Log.e(TAG, t.message.toString())
                }

                override fun onResponse(call: Call<FCMDevice>, response: Response<FCMDevice>) {
                    when {
                        response.isSuccessful -> when {
                            response.body() != null -> {
                                this@FcmPushNotificationService.fcmDevice = response.body()!!
                                return fireFcmDeviceSynced(response.body()!!)
                            }
                            else -> Log.e(TAG, "Update fcm device failed (the server responsed with an invalid fcm device)")
                        }
                        else -> Log.e(TAG, "Update fcm device failed (the update on api failed)")
                    }
                }

            })
        }
    }

    /**
     * Posts a new device after a token change, under the same token and device-id preconditions
     * that syncFcmDevice checks.
     */
    private fun refreshFcmDevice() {
        when {
            firebaseToken == null
                    || smartphoneDevice == null
                    || smartphoneDevice?.id == null
                    || smartphoneDevice?.id == "" -> return
            fcmDevice != null -> TODO()
        }

        // Exceptions from building or enqueuing the request are logged instead of reaching the
        // caller.
        try {
            FcmDeviceFactory.createFcmDevice(firebaseToken!!, smartphoneDevice!!).let { postFcmDevice(it) }
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    /**
     * Stores the token before notifying, so the listener and the following sync see the same
     * value.
     */
    private fun fireFirebaseTokenRefreshed(firebaseToken: String) {
        this.firebaseToken = firebaseToken
        listener?.onFirebaseTokenRefreshed(firebaseToken)
    }

    ////////////////////////////////////////
    // Firebase Notification Service
    ////////////////////////////////////////
    internal fun postFcmDevice(fcmDevice: FCMDevice) {

        // The returned device carries the server-side id, which later lets syncFcmDevice patch
        // instead of post; a successful response with an empty body changes nothing.
        sagBackendService.sagBackendApiInterface.postFcmDevice(fcmDevice).enqueue(object : Callback<FCMDevice> {
            override fun onFailure(call: Call<FCMDevice>, t: Throwable) {
                Log.v(TAG, "updateFirebaseToken onFailure" + t.message)
            }

            override fun onResponse(call: Call<FCMDevice>, response: Response<FCMDevice>) {
                if (response.isSuccessful) {
                    Log.v(TAG, "updateFirebaseToken onResponse" + response.body().toString())
                    response.body()?.let {
                        this@FcmPushNotificationService.fcmDevice = it
                        fireFcmDeviceSynced(it)
                    }
                } else
                    Log.e(TAG, "updateFirebaseToken onResponse errorBody: " + response.errorBody()?.string())
            }
        })
    }

    private fun fireFcmDeviceSynced(device: FCMDevice) {
        listener?.onFcmDeviceSynced(device)
    }

    /**
     * Undoes the receiver registration made in init; the backend-state and device listeners stay
     * registered.
     */
    fun onTerminate(context: Context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(tokenReceiver)
    }

    /**
     * Does nothing when Firebase has no token or the token is unchanged, so repeated calls do not
     * post the device again.
     */
    internal fun refreshFirebaseToken() {
        FirebaseInstanceId.getInstance()?.token?.let {
            if (it != firebaseToken) {
                firebaseToken = it
                fireFcmTokenRefreshed(it)
                refreshFcmDevice()
            }
        }
    }

    private fun fireFcmTokenRefreshed(firebaseToken: String) {
        listener?.onFirebaseTokenRefreshed(firebaseToken)
    }


    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    fun setListener(listener: FcmPushNotificationListener) {
        this.listener = listener
    }

    /**
     * Only stores the device; unlike the device-sync event it does not start a sync.
     */
    fun setSmartphoneDevice(device: SmartphoneDevice) {
        smartphoneDevice = device
    }

}
