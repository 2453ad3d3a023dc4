package com.wellerix.sms_api_gateway.android.settings.view

/**
 * Two private string keys, visible only within this file.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
