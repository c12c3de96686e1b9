package app.calls.model;

import shared.MobileVoip.NetworkConnectionType;

/**
 * The device's network connection.
 */
public interface ConnectionStatusApi {

    NetworkConnectionType getConnectionType();

    String getNativeCellularNetworkType();

    /**
     * Asks the core to log on again.
     */
    void retryConnection();
}
