package com.wellerix.sms_api_gateway.android.utils

import android.content.Intent
import android.util.Log

object Debug {

    /**
     * Logs the intent's action and each of its extras under the given tag.
     */
    fun debugIntent(intent: Intent, tag: String) {
        Log.v(tag, "action: " + intent.action)
        val extras = intent.extras ?: return
        for (key in extras.keySet()) {
            Log.v(tag, "extra $key: " + extras.get(key))
        }
    }
}
