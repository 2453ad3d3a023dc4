/*
 * Models an outgoing SMS, mostly as nullable string fields. id, to_number and text are non-null
 * and start as empty strings. toReadableString gives a one-line summary, and the nested State enum
 * pairs each delivery state with a two-letter code.
 */
package com.wellerix.sms_api_gateway.android.sms.datamodel

import com.google.gson.annotations.Expose

class SmsOut {
    @Expose
    var id: String
    @Expose
    var sim_card: String? = null
    /**
     * Forwarding phone number
     */
    var to_number: String
    /**
     * Forwarding phone SMS text
     */
    var text: String
    @Expose
    var sim_card_api_url: String? = null
    var sent_out_updated_at: String? = null
    var sent_out_state: String? = null
    @Expose
    var max_delivery_date: String? = null
    @Expose
    var updated_at: String? = null
    var updated_counter: String? = null
    @Expose
    var created_at: String? = null
    @Expose
    var api_url: String? = null

    /**
     * Non-null properties need an initial value; empty strings stand until a caller assigns real
     * ones.
     */
    init {
        id = ""
        to_number = ""
        this.text = ""
    }

    fun toReadableString(): String {
        return ("SmsOut _to_number:" + this.to_number + " _sim_card:" + this.sim_card
                + " _max_delivery_date:" + this.max_delivery_date
                + " _text:" + this.text
                + " _sent_out_updated_at:" + this.sent_out_updated_at)
    }

    enum class State(val state: String) {
        CREATED("CR"), IN_DELIVERY("ID"), FAILED("FL"), DELIVERED("DL")
    }
}
