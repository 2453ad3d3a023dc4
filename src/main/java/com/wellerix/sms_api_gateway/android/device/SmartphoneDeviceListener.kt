/*
 * Callback that receives the SmartphoneDevice once it has been synced.
 */
package com.wellerix.sms_api_gateway.android.device

interface SmartphoneDeviceListener {
    fun onSmartphoneDeviceSynced(device: SmartphoneDevice)
}
