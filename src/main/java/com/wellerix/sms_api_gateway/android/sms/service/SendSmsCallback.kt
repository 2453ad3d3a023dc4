package com.wellerix.sms_api_gateway.android.sms.service

import com.wellerix.sms_api_gateway.android.sms.datamodel.SmsOut

/**
 * This is used to communicate sent messages successfully or not successfully.
 */
interface SendSmsCallback {
    /**
     * Receives the message that was sent; failures report only the exception, not the message.
     */
    fun onSmsSentOutSuccessfully(sms: SmsOut)
    fun onSmsSentFailed(e: Exception)
}
