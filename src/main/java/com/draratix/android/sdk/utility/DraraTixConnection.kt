/*
 * Produces a text label for the device's current network, for use in requests.
 * getConnectionTypeForRequest first checks the shared connectionType override and only queries
 * ConnectivityManager when it is ACTUAL. It then picks the capabilities-based helper on API 23 and
 * up and the NetworkInfo-based helper on older releases. On cellular networks both helpers return
 * "roaming" when roaming, and otherwise the cellular subtype name. A null result becomes
 * "Undetermined", and each detected label is logged before it is returned.
 */
package com.draratix.android.sdk.utility

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import androidx.annotation.Keep
import androidx.core.content.ContextCompat

@Keep
object DraraTixConnection {
    /**
     * Shared by every caller. Any value other than ACTUAL skips detection and returns its
     * networkTransport, so THREE_G yields "3g".
     */
    var connectionType: ConnectionType = ConnectionType.ACTUAL

    /**
     * Get the network type for the devices current connection
     *
     * @param context that can be used to access the device's connectivity service.
     * @return network type
     */
    fun getConnectionTypeForRequest(context: Context): String {
        if (connectionType != ConnectionType.ACTUAL) {
            return connectionType.networkTransport
        }
        val connectivityManager =
            ContextCompat.getSystemService(context, ConnectivityManager::class.java)
        // Greater than LOLLIPOP_MR1 means API 23 and up, where activeNetwork and
        // getNetworkCapabilities are used. There a missing ConnectivityManager gives
        // "Undetermined" at once, while the older helper accepts null.
        val connectionTypeForRequest = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (connectivityManager != null) {
                getNetworkTypeLollipop(context, connectivityManager)
            } else {
                "Undetermined"
            }
        } else {
            getNetworkType(context, connectivityManager)
        }

        DraraTixLog.d("Connection Type:$connectionTypeForRequest")
        // Either helper may return null when the cellular subtype name is absent, so null falls
        // back here.
        return connectionTypeForRequest ?: "Undetermined"
    }

    /**
     * Get network type on API 23 and above. May return more network info than getNetworkType()
     *
     * @param connectivityManager system service for network information
     * @return network type
     */
    private fun getNetworkTypeLollipop(context: Context, connectivityManager: ConnectivityManager): String? {
        val activeNetwork = connectivityManager.activeNetwork
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)

        // check for internet connection
        return if (networkCapabilities != null
            && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        ) {
            // Transports are tested in this order, so a network carrying several, such as VPN over
            // Wi-Fi, reports the first match, "WIFI".
            when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                    "WIFI"
                }
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                    // check if the cellular connection is "roaming"
                    val telephonyManager =
                        ContextCompat.getSystemService(context, TelephonyManager::class.java)
                    // Roaming takes precedence over the subtype, and a null TelephonyManager
                    // counts as not roaming.
                    if (telephonyManager?.isNetworkRoaming == true) {
                        return "roaming"
                    }
                    // The explicit return leaves the function directly. The subtype comes from the
                    // older NetworkInfo API and can be null.
                    return connectivityManager.activeNetworkInfo?.subtypeName
                }
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> {
                    "Bluetooth"
                }
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                    "Ethernet"
                }
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> {
                    "VPN"
                }
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) -> {
                    "Wifi Aware"
                }
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) -> {
                    "Lowpan"
                }
                else -> {
                    "Undetermined"
                }
            }
        } else {
            "Undetermined"
        }
    }

    /**
     * Gets the network type on API 22 and below
     *
     * @param connectivityManager system service for network information
     * @return network type
     */
    private fun getNetworkType(context: Context, connectivityManager: ConnectivityManager?): String? {
        val networkInfo = connectivityManager?.activeNetworkInfo
        // With no active NetworkInfo, isConnected is false and the type comparisons below are
        // false, so the result is "Undetermined".
        val isConnected = networkInfo?.isConnected ?: false
        val isWIFI = networkInfo?.type == ConnectivityManager.TYPE_WIFI
        val isMobile = networkInfo?.type == ConnectivityManager.TYPE_MOBILE

        return if(!isConnected) {
            "Undetermined"
        } else if (isWIFI) {
            "WIFI"
        } else if (isMobile) {
            // check if the cellular connection is "roaming"
            val telephonyManager =
                ContextCompat.getSystemService(context, TelephonyManager::class.java)
            if (telephonyManager?.isNetworkRoaming == true) {
                return "roaming"
            }

            networkInfo?.subtypeName
        } else {
            "Undetermined"
        }
    }

    @Keep
    enum class ConnectionType(val networkTransport: String) {
        WIFI("WIFI"),
        THREE_G("3g"),
        ACTUAL("actual");
    }
}
