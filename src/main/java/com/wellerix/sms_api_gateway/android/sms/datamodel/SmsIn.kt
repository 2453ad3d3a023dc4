/*
 * Models an incoming SMS as string fields and keeps its receive time both as a UTC-formatted
 * string and as a Date. The four-argument constructor formats the given Date into received_at and
 * also stores the Date itself. When no Date was stored, the received_at_date getter parses
 * received_at back on first read. Fields marked @Expose are the ones Gson includes when it is set
 * to skip fields without that annotation.
 */
package com.wellerix.sms_api_gateway.android.sms.datamodel

import com.wellerix.sms_api_gateway.android.utils.DATETIME_FORMAT
import com.google.gson.annotations.Expose

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * This class is used to model SMS which we received to our phone.
 */
class SmsIn {
    @Expose
    var id: String? = null
    @Expose
    var sim_card_api_url: String? = null
    var sim_card: String? = null
    var from_number: String? = null
    /**
     * Received Time (Time at which we received sms)
     */
    var received_at: String? = null
    //Text
    var text: String? = null
    @Expose
    var created_at: String? = null
    @Expose
    var updated_at: String? = null
    @Expose
    var updated_counter: String? = null
    @Expose
    var api_url: String? = null

    @Expose
    private var _received_at_date: Date? = null

    // Lazily parsed from received_at when not set explicitly
    internal var received_at_date: Date?
        get() {
            // The result is cached once parsed. A null received_at or a ParseException leaves the
            // cache null, so the next read tries again.
            if (_received_at_date == null) {
                val date = SimpleDateFormat(DATETIME_FORMAT)
                // UTC must match the zone the constructor formats with, or the parsed instant
                // would shift by the device's offset.
                date.timeZone = TimeZone.getTimeZone("UTC")
                try {
                    _received_at_date = received_at?.let { date.parse(it) }
                } catch (e: ParseException) {
                }

            }
            return _received_at_date
        }
        set(_received_at_date) {
            this._received_at_date = _received_at_date
        }

    constructor() {}

    constructor(
            sim_card_id: String,
            from_number: String,
            text: String,
            received_at_date: Date
    ) {
        val date = SimpleDateFormat(DATETIME_FORMAT)
        date.timeZone = TimeZone.getTimeZone("UTC")
        val received_at = date.format(received_at_date)
        this.sim_card = sim_card_id
        this.from_number = from_number
        this.text = text
        this.received_at = received_at
        // Stores the caller's Date so the getter returns it directly instead of reparsing
        // received_at.
        this.received_at_date = received_at_date
    }

    override fun toString(): String {
        return "from_number:[" + from_number + "], [" + received_at + "], text:[" + text + "]"
    }
}
