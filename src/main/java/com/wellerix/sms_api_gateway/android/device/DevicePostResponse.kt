/*
 * Gson data holder for a device record exchanged with the backend, where every field is a nullable
 * string that defaults to null, so keys missing from the JSON stay null.
 */
package com.wellerix.sms_api_gateway.android.device

import com.google.gson.annotations.Expose

class DevicePostResponse {

    var androidBrand: String? = null

    var androidModel: String? = null

    var androidVersion: String? = null


    @Expose
    var api_url: String? = null


    var contactId: String? = null

    /**
     * Numeric or date values such as years, memory, CPU figures and sdkInt are also kept as text,
     * so callers must parse them before use.
     */
    var deviceCurrentDateTimeZeroGMT: String? = null


    var deviceCurrentYear: String? = null

    var deviceDatetime: String? = null


    var deviceFreeMemory: String? = null


    var deviceHardwareModel: String? = null


    var deviceInInch: String? = null


    var deviceIpAddressIPv4: String? = null


    var deviceIpAddressIPv6: String? = null

    var deviceLanguage: String? = null


    var deviceLocalCountryCode: String? = null


    var deviceLocale: String? = null


    var deviceMacAddress: String? = null


    var deviceManufacture: String? = null


    var deviceName: String? = null


    var deviceNetwork: String? = null


    var deviceNetworkType: String? = null


    var deviceNumberOfProcessors: String? = null


    var deviceSystemName: String? = null


    var deviceSystemVersion: String? = null


    var deviceTimezone: String? = null


    var deviceToken: String? = null


    var deviceTotalCpuIdle: String? = null


    var deviceTotalCpuUsage: String? = null


    var deviceTotalCpuUsageSystem: String? = null

    var deviceTotalCpuUsageUser: String? = null


    var deviceTotalMemory: String? = null


    var deviceType: String? = null


    var deviceUsedMemory: String? = null


    var deviceUuid: String? = null


    var deviceVersion: String? = null

    var id: String? = null


    var iphoneType: String? = null

    var manufacturer: String? = null

    var name: String? = null

    var sdkInt: String? = null

    @Expose
    var user: String? = null

}
