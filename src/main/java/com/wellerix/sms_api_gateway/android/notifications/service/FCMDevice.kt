/*
 * Push-device record; id and date_created carry @Expose, which matters only if Gson excludes
 * fields lacking that annotation.
 */
package com.wellerix.sms_api_gateway.android.notifications.service

import com.google.gson.annotations.Expose

class FCMDevice(
        val name: String,
        val application_id: String,
        val device_id: String?,
        val registration_id: String,
        val cloud_message_type: String = "GCM"
) {
    @Expose var id: String? = null
    var active: Boolean? = null
    @Expose var date_created: String? = null
}
