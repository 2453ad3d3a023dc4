/*
 * Builds an FCMDevice from a Firebase token and SmartphoneDevice, using an empty name when
 * deviceName is null, an empty application_id, and type FCM.
 */
package com.wellerix.sms_api_gateway.android.notifications.service

import com.wellerix.sms_api_gateway.android.device.SmartphoneDevice

class FcmDeviceFactory {
    companion object {
        fun createFcmDevice(firebaseToken: String, device: SmartphoneDevice) = FCMDevice(
                name = device.deviceName ?: "",
                application_id = "",
                device_id = device.imei,
                registration_id = firebaseToken,
                cloud_message_type = "FCM"
        )
    }
}
