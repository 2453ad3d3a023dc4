package com.wellerix.sms_api_gateway.android.sim.datamodel

import com.google.gson.annotations.Expose

/**
 * SIM card
 */
class SimCard
    /**
     * Constructor
     */
(
    var smartphoneDeviceId: String? = null,
    val serial_number: String? = null,
    val network_country_iso: String? = null,
    val country_iso: String? = null,
    val sim_operator: String? = null,
    val sim_operator_name: String? = null,
    val sim_serial_number: String? = null,
    val software_version: String? = null,
    val voice_mail_number: String? = null,
    val roaming: Boolean? = null,
    val phone_number: String? = null
)
{
    /**
     * ID
     */
    @Expose
    var id: String? = null
}
