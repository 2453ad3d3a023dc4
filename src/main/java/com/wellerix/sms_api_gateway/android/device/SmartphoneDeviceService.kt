/*
 * Keeps one SmartphoneDevice record for this phone and mirrors it to the backend. The constructor
 * restores the record from local settings as JSON, or builds a fresh one from the Context, then
 * listens to backend state: a successful verification triggers a sync when READ_PHONE_STATE is
 * granted, and a logout clears the device id. A sync without an id looks the device up by MAC
 * address and either adopts the server's first match or posts a new one. With an id, it patches
 * the existing record. Each server reply that yields a device replaces the field and is sent to
 * the listeners.
 */
package com.wellerix.sms_api_gateway.android.device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.support.annotation.VisibleForTesting
import android.util.Log

import com.wellerix.sms_api_gateway.android.backend.service.SagBackendService
import com.wellerix.sms_api_gateway.android.backend.service.SagBackendStateListener
import com.wellerix.sms_api_gateway.android.settings.service.LocalSettingsService
import com.wellerix.sms_api_gateway.android.utils.exceptions.PermissionNotGrantedException
import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SmartphoneDeviceService (
        val context: Context,
        val sagBackendService: SagBackendService,
        val localSettingsService: LocalSettingsService) {

    private val TAG = SmartphoneDeviceService::class.java.simpleName
    /**
     * Settings key whose JSON value seeds the device at construction; this class only reads it.
     */
    private val SETTINGS_KEY_SMARTPHONE = "smartphone.device.service.device.key"

    /**
     * A null id means the device has no server record yet, which decides between lookup and patch
     * in syncSmartphoneDeviceToServer.
     */
    var device: SmartphoneDevice
    /**
     * Notified in registration order after every successful sync; nothing here removes entries.
     */
    private val listeners = ArrayList<SmartphoneDeviceListener>()

    init {

        // A missing key makes getString return null, which Gson turns into a null result;
        // malformed JSON throws and is caught, so both cases fall through to creating a new
        // device.
        val savedDevice: SmartphoneDevice? = try {
            Gson().fromJson(localSettingsService.settings.getString(SETTINGS_KEY_SMARTPHONE, null), SmartphoneDevice::class.java)
        } catch (e: Exception) {
            // Logged under the settings service's tag, not this class's.
            Log.e(localSettingsService.TAG, e.message, e)
            null
        }

        if (savedDevice == null) {
            device = SmartphoneDeviceFactory.createDevice(context)
        } else {
            device = savedDevice
        }

        // The permission is checked before syncing because syncSmartphoneDeviceToServer throws
        // PermissionNotGrantedException without it; states other than these two are ignored.
        sagBackendService.addStateListener(object : SagBackendStateListener {
            override fun onStateChanged(state: SagBackendService.STATE) {
                when (state) {
                    SagBackendService.STATE.VERIFICATION_SUCCESSFULLY -> {
                        if (checkReadPhoneStatePermissionWasGranted()) {
                            syncSmartphoneDeviceToServer()
                        }
                    }
                    SagBackendService.STATE.LOGOUT_SUCCESSFULLY -> {
                        resetDevice()
                    }
                    else -> {
                    }
                }
            }
        })

    }

    /**
     * Only the id is cleared, so after the next login the sync looks the device up again by MAC
     * address instead of patching the old record.
     */
    private fun resetDevice() {
        device.id = null
    }

    /**
     * Throws PermissionNotGrantedException when READ_PHONE_STATE is missing; all network work is
     * enqueued, so the method returns before the device field changes.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun syncSmartphoneDeviceToServer() {

        if (!checkReadPhoneStatePermissionWasGranted()) {
            throw PermissionNotGrantedException()
        }

        // Snapshot so the branch choice uses one device even if a callback replaces the field
        // later.
        val thisDevice = this.device

        if (thisDevice.id == null) {

            // A non-empty result means this phone is already registered on the server.
            val call = sagBackendService.sagBackendApiInterface.getDevice(thisDevice.deviceMacAddress.toString())

            call.enqueue(object : Callback<List<SmartphoneDevice>> {

                // A transport failure only logs; the device keeps a null id until another
                // verification triggers a new sync.
                override fun onFailure(call: Call<List<SmartphoneDevice>>, t: Throwable) {
                    Log.e(TAG, "syncSmartphoneDeviceToServer onFailure")
                }

                override fun onResponse(call: Call<List<SmartphoneDevice>>, response: Response<List<SmartphoneDevice>>) {

                    // true whenever a body is present, whether the list is empty or not
                    val hasBody = response.body()?.isEmpty() != null

                    // A successful non-empty list adopts its first entry, so with two matches only
                    // result[0] is kept; an empty list posts the current device as new. After an
                    // unsuccessful response it is unknown whether the phone is registered, so
                    // nothing is posted.
                    if (response.isSuccessful && response.body() != null && hasBody) {
                        response.body()?.let { result ->
                            if (!result.isEmpty()) {
                                device = result.first()
                                fireSmartphoneDeviceSynced(device)
                            } else {
                                Log.v(TAG, "isEmpty")
                                createDevice(device)
                            }

                        }

                    } else {
                        val code = response.code()
                        Log.e(TAG, "syncSmartphoneDeviceToServer getDevice not successful code:" + code)
                    }
                }
            })

        } else if (thisDevice != null) {
            updateDevice()
        } else {
            syncOnNextPosssiblityFlag = true
        }

    }

    /**
     * Queried for this app's own package at call time, so a grant made after construction is seen.
     */
    private fun checkReadPhoneStatePermissionWasGranted() : Boolean {
        val pm = context.packageManager
        return pm.checkPermission(Manifest.permission.READ_PHONE_STATE, context.packageName) == PackageManager.PERMISSION_GRANTED
    }

    private var syncOnNextPosssiblityFlag = false

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    private fun updateDevice() {

        // Without a server id there is nothing to patch, so the call is skipped.
        if (device == null || device.id == null) {
            return
        }

        val call: Call<SmartphoneDevice> =
                sagBackendService.sagBackendApiInterface.patchDevice(device.id!!, device)

        call.enqueue(object : Callback<SmartphoneDevice> {
            override fun onFailure(call: Call<SmartphoneDevice>, t: Throwable) {
                Log.e(TAG, t.message, t)
            }

            override fun onResponse(call: Call<SmartphoneDevice>, response: Response<SmartphoneDevice>) {
                if (response.isSuccessful) {
                    val result = response.body()
                    if (result != null) {
                        // The server's copy replaces the local one, so any fields the server
                        // changed win.
                        device = result
                        fireSmartphoneDeviceSynced(result)
                    }
                } else {
                    val code = response.code()
                    val errorBody = response.errorBody()
                    Log.e(TAG, " patchDevice not successful code:" + code + " errorBody:" + errorBody)
                    val message = response.message()
                    Log.v(TAG, "message: " + message)
                }
            }
        })

    }

    /**
     * On success the response body becomes the current device; once that body carries an id, later
     * syncs take the patch path instead of posting again.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    private fun createDevice(device: SmartphoneDevice) {

        val call: Call<SmartphoneDevice> = sagBackendService.sagBackendApiInterface.postDevice(device)

        call.enqueue(object : Callback<SmartphoneDevice> {
            override fun onFailure(call: Call<SmartphoneDevice>, t: Throwable) {
                Log.v(TAG, "createDevice onFailure" + t.message)
            }

            override fun onResponse(call: Call<SmartphoneDevice>, response: Response<SmartphoneDevice>) {
                if (response.isSuccessful) {
                    Log.v(TAG, "createDevice resultCode:" + response.code() + " onResponse" + response.body().toString())

                    val device = response.body()
                    if (device != null) {
                        // The qualified assignment is needed because the local val device shadows
                        // the field.
                        this@SmartphoneDeviceService.device = device
                        fireSmartphoneDeviceSynced(device)
                    }

                } else {
                    val errorBody = response.errorBody()?.string()
                    Log.e(TAG, "createDevice onResponse errorBody: " + errorBody)
                    val resultCode = response.code()
                }
            }
        })
    }

    /**
     * Null is ignored; adding the same listener twice makes it fire twice.
     */
    fun addListener(listener: SmartphoneDeviceListener?) {
        if (listener != null) {
            listeners.add(listener)
        }
    }

    /**
     * Runs inside Retrofit callbacks, which on Android are delivered on the main thread.
     */
    private fun fireSmartphoneDeviceSynced(device: SmartphoneDevice) {
        for (listener in listeners) {
            listener.onSmartphoneDeviceSynced(device)
        }
    }

}
