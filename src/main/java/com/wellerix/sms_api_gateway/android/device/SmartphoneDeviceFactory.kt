/*
 * Creates a SmartphoneDevice for the running phone by passing its SDK level, release, brand,
 * manufacturer and model from android.os.Build into a builder bound to the given context.
 */
package com.wellerix.sms_api_gateway.android.device

import android.content.Context
import android.os.Build

class SmartphoneDeviceFactory {
    companion object {
        fun createDevice(context: Context): SmartphoneDevice {
            val builder = SmartphoneDevice.Builder(context)
            builder.addAndroidSDK(Build.VERSION.SDK_INT)
            builder.addAndroidVersion(Build.VERSION.RELEASE)
            builder.addAndroidBrand(Build.BRAND)
            builder.addManufactorer(Build.MANUFACTURER)
            builder.addAndroidModel(Build.MODEL)
            // build() runs only after every value has been added.
            return builder.build()
        }
    }
}
