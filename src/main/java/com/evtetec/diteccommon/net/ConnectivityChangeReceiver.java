/*
 * Forwards every broadcast it receives to the ConnectivityChangeContext given at construction,
 * passing the connection type read fresh through ConnectivityUtil. The intent's contents are
 * ignored, so the filter it is registered with decides which broadcasts trigger an update.
 */
package com.evtetec.diteccommon.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

/**
 * Implement to receive broadcast messages of network state changes.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {
    ConnectivityChangeContext networkChangeContext;

    public ConnectivityChangeReceiver(@NonNull ConnectivityChangeContext networkChangeContext) {
        this.networkChangeContext = networkChangeContext;
    }

    @Override
    public void onReceive(@NonNull Context context, Intent intent) {
        networkChangeContext.setNetworkState(ConnectivityUtil.getConnectivityStatus(context));
    }

}
