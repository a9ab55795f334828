package com.evtetec.diteccommon.net;

import java.io.IOException;

/**
 * Thrown when network activity fails because the network is not available.
 */
public class ConnectivityException extends IOException {

    /**
     * Subclasses IOException, so any catch of IOException also catches this.
     */
    public ConnectivityException(String message) {
        super(message);
    }

}
