/*
 * Defines a timestamp pattern in which the T and Z are quoted literal characters.
 */
package com.wellerix.sms_api_gateway.android.utils

class DateUtils

val DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'"
