package com.wellerix.sms_api_gateway.android.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.provider.Settings
import android.telephony.TelephonyManager

/**
 * Connectivity facts read from ConnectivityManager and the airplane-mode setting.
 */
object NetworkAvailability {

    private fun connectivityManager(context: Context) =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun activeNetworkInfo(context: Context): NetworkInfo? = connectivityManager(context).activeNetworkInfo

    fun isNetworkConnected(context: Context): Boolean = activeNetworkInfo(context)?.isConnected == true

    fun isWiFiConnected(context: Context): Boolean =
        activeNetworkInfo(context)?.let { it.isConnected && it.type == ConnectivityManager.TYPE_WIFI } == true

    fun isMobileNetworkConnected(context: Context): Boolean =
        activeNetworkInfo(context)?.let { it.isConnected && it.type == ConnectivityManager.TYPE_MOBILE } == true

    /**
     * True while a network is connected or connecting.
     */
    fun isNetworkActive(context: Context): Boolean = activeNetworkInfo(context)?.isConnectedOrConnecting == true

    fun isAirplaneModeOn(context: Context): Boolean =
        Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0

    fun isRoaming(context: Context): Boolean = activeNetworkInfo(context)?.isRoaming == true

    /**
     * Wi-Fi and Ethernet count as fast, and so do mobile networks from 3.5G (HSPA) on.
     */
    fun isConnectedFast(context: Context): Boolean {
        val info = activeNetworkInfo(context) ?: return false
        if (!info.isConnected) return false
        return when (info.type) {
            ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET -> true
            ConnectivityManager.TYPE_MOBILE -> info.subtype in listOf(
                TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA,
                TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_NR
            )
            else -> false
        }
    }

    fun hasInternetAccess(context: Context): Boolean {
        val manager = connectivityManager(context)
        val network = manager.activeNetwork ?: return false
        return manager.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
}
