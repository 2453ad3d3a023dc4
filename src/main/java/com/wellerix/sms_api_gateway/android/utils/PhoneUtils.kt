/*
 * Converts a phone number to E.164 form for a given country code. It uses the platform formatter
 * on Lollipop and later, and the libphonenumber parser on older releases. Whenever formatting
 * cannot happen, the caller gets the input back unchanged.
 */
package com.wellerix.sms_api_gateway.android.utils

import android.os.Build
import android.telephony.PhoneNumberUtils
import android.text.TextUtils
import android.util.Log
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

class PhoneUtils {

    companion object {

        private val TAG = PhoneUtils::class.java.simpleName

        fun formatE164Number(countryCode: String, phNum: String): String {
            var formattedPhoneNumber = phNum

            // An empty or null country code skips formatting, and phNum is returned as given.
            if (!TextUtils.isEmpty(countryCode)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    //Returns null if the number can't be formatted; keep the input then
                    formattedPhoneNumber = PhoneNumberUtils.formatNumberToE164(phNum, countryCode) ?: phNum

                } else {
                    val phoneUtil = PhoneNumberUtil.getInstance()
                    try {
                        val phoneProto = phoneUtil.parse(phNum, countryCode)
                        formattedPhoneNumber = phoneUtil.format(phoneProto, PhoneNumberUtil.PhoneNumberFormat.E164)
                    } catch (e: NumberParseException) {
                        // Parse failures are logged and swallowed, so the unformatted input is
                        // returned.
                        Log.e(TAG, "Caught: " + e.message, e)
                    }
                }
            }
            return formattedPhoneNumber
        }

    }
}
