/*
 * On each broadcast, reads network-info and Wi-Fi extras from the intent, then recomputes
 * connectivity, airplane mode, roaming, speed and internet access through NetworkAvailability and
 * stores each in a field. Only isNetworkActive is compared with its previous value, and a change
 * notifies every registered NetworkChangeListener with the new state. The intent and all flags are
 * then logged at verbose level. Flags live in the instance, so change detection compares against
 * the last broadcast this same instance handled.
 */
package com.wellerix.sms_api_gateway.android.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager.EXTRA_NETWORK_INFO
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.util.Log

import com.wellerix.sms_api_gateway.android.utils.Debug

class NetworkChangeReceiver : BroadcastReceiver() {
    private val TAG = NetworkChangeReceiver::class.java.simpleName

    private var isNetworkConnected = false
    private var isWiFiConnected = false
    private var isMobileNetworkConnected = false
    /**
     * Starts false, so the first broadcast that finds an active network notifies listeners of a
     * change from false to true.
     */
    private var isNetworkActive = false
    private var isAirplaneModeOn = false

    private var isRoaming = false
    private var hasInternetAccess = false
    private var isConnectedFast = false
    /**
     * Kept in registration order and iterated by fireNetworkStateChanged.
     */
    private val networkChangeListeners = ArrayList<NetworkChangeListener>()

    private var wifiState = ""
    private var intentNetworkStateIsConnected = false


    override fun onReceive(context: Context, intent: Intent) {
        // keep the previous value when the intent carries no network info
        (intent.extras?.get(EXTRA_NETWORK_INFO) as NetworkInfo?)?.let {
            intentNetworkStateIsConnected = it.isConnected
        }
        val previousWifiState : String = intent.extras?.get(  WifiManager.EXTRA_PREVIOUS_WIFI_STATE).toString()
        // When the extra is absent, Kotlin's nullable toString stores the literal text "null", so
        // wifiState is never a null reference.
        wifiState = intent.extras?.get(  WifiManager.EXTRA_WIFI_STATE).toString()
        if(wifiState != null){
            this.wifiState = wifiState
        }

        // Each flag is recomputed by NetworkAvailability on every broadcast, independently of the
        // intent extras read above.
        isNetworkConnected = NetworkAvailability.isNetworkConnected(context)
        isWiFiConnected = NetworkAvailability.isWiFiConnected(context)
        isMobileNetworkConnected = NetworkAvailability.isMobileNetworkConnected(context)

        // Captured before the update so fireNetworkStateChanged can see a transition; swapping
        // these two lines would compare equal values and never notify.
        val previousNetworkActive = isNetworkActive
        isNetworkActive = NetworkAvailability.isNetworkActive(context)
        fireNetworkStateChanged(previousNetworkActive, isNetworkActive)

        isAirplaneModeOn = NetworkAvailability.isAirplaneModeOn(context)

        isRoaming = NetworkAvailability.isRoaming(context)
        isConnectedFast = NetworkAvailability.isConnectedFast(context)
        hasInternetAccess = NetworkAvailability.hasInternetAccess(context)

        Debug.debugIntent(intent, TAG)
        debugOutput()
    }

    /**
     * Notifies only on a transition: false then true calls each listener with true, while true
     * then true calls none. Listeners run synchronously inside onReceive, in the order they were
     * added.
     */
    private fun fireNetworkStateChanged(previousNetworkState : Boolean, networkState: Boolean){
        if(previousNetworkState != networkState) {
            for (networkChangeListener in this.networkChangeListeners) {
                networkChangeListener.onNetworkStateChanged(networkState)
            }
        }
    }

    /**
     * Logs one verbose line per flag, prefixed with "!" when false; intentNetworkStateIsConnected
     * reflects the last intent that carried network info.
     */
    private fun debugOutput() {
        if (isAirplaneModeOn) {
            Log.v(TAG, "isAirPlaneMode");
        } else {
            Log.v(TAG, "!isAirPlaneMode");
        }
        if (intentNetworkStateIsConnected) {
            Log.v(TAG, "intentNetworkStateIsConnected");
        } else {
            Log.v(TAG, "!intentNetworkStateIsConnected");
        }

        if (isNetworkConnected) {
            Log.v(TAG, "isNetworkConnected");
        } else {
            Log.v(TAG, "!isNetworkConnected");
        }
        if (isNetworkActive) {
            Log.v(TAG, "isNetworkActive");
        } else {
            Log.v(TAG, "!isNetworkActive");
        }

        if (isWiFiConnected) {
            Log.v(TAG, "isWiFiConnected");
        } else {
            Log.v(TAG, "!isWiFiConnected");
        }
        if (isMobileNetworkConnected) {
            Log.v(TAG, "isMobileNetworkConnected");
        } else {
            Log.v(TAG, "!isMobileNetworkConnected");
        }
        if (isRoaming) {
            Log.v(TAG, "isRoaming");
        } else {
            Log.v(TAG, "!isRoaming");
        }
        if (hasInternetAccess) {
            Log.v(TAG, "hasInternetAccess");
        } else {
            Log.v(TAG, "!hasInternetAccess");
        }
        if (isConnectedFast) {
            Log.v(TAG, "isConnectedFast");
        } else {
            Log.v(TAG, "!isConnectedFast");
        }
    }

    /**
     * Duplicates are not filtered, so adding the same listener twice makes it called twice per
     * change.
     */
    fun addNetworkChangeListener(listener: NetworkChangeListener) {
        this.networkChangeListeners.add( listener);
    }
}
