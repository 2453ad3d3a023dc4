/*
 * Callbacks for a refreshed Firebase token and for an FCMDevice once synced.
 */
package com.wellerix.sms_api_gateway.android.notifications.service

interface FcmPushNotificationListener {
    fun onFirebaseTokenRefreshed (firebaseToken: String)
    fun onFcmDeviceSynced (fcmDevice: FCMDevice)
}
