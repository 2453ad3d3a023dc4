/*
 * Every field defaults to null, so any field absent from the populated data stays null; id is an
 * Int here, unlike FCMDevice's String.
 */
package com.wellerix.sms_api_gateway.android.notifications.service

class FcmDevicePostResponse() {
    var id: Int? = null
    var name: String? = null
    var application_id: String? = null
    var device_id: String? = null
    var registration_id: String? = null
    var cloud_message_type: String? = null
    var active: Boolean? = null
    var date_created: String? = null
}
