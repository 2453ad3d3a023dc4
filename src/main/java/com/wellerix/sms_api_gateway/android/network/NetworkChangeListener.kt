/*
 * Callback that NetworkChangeReceiver invokes with the new state whenever network activity
 * changes.
 */
package com.wellerix.sms_api_gateway.android.network

interface NetworkChangeListener {
    fun onNetworkStateChanged(networkState: Boolean)
}
