package com.evtetec.diteccommon.net;

/**
 * Implemented by consumers of the ConnectivityChangeReceiver to receive broadcast messages of network state changes.
 */
public interface ConnectivityChangeContext {

    /**
     * Invoked when receiving broadcast messages of network state changes.
     *
     * @param connectionType hold the value of the network connection.
     */
    void setNetworkState(ConnectivityUtil.CONNECTION_TYPE connectionType);
}
