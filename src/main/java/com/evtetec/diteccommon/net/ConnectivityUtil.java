/*
 * Maps the device's active network, as reported by the platform ConnectivityManager, onto three
 * connection types: WIFI, MOBILE or NONE.
 */
package com.evtetec.diteccommon.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

/**
 * Providing utility functions for the network.
 */
public class ConnectivityUtil {

    public enum CONNECTION_TYPE {
        WIFI,
        MOBILE,
        NONE
    }

    /**
     * Returns the network connectivity status for the device.
     *
     * @param context hold the context of the activity.
     */
    public static CONNECTION_TYPE getConnectivityStatus(@NonNull Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork) {
            // NONE covers more than having no active network. It is also returned when the network
            // is not fully CONNECTED, or when it is connected through a type other than wifi or
            // mobile, such as ethernet.
            if (activeNetwork.isConnected()
                    && activeNetwork.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    return CONNECTION_TYPE.WIFI;
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return CONNECTION_TYPE.MOBILE;
                }
            }
        }
        return CONNECTION_TYPE.NONE;
    }
}
