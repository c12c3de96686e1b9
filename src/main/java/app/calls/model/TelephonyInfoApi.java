package app.calls.model;

/**
 * The mobile network the device is on.
 */
public interface TelephonyInfoApi {

    enum NetworkStatus {
        home,
        roaming,
        no_mobile_network,
        no_valid_Operator
    }

    /**
     * The network operator's mobile country code, -1 when there is none.
     */
    int getCountryCode();

    NetworkStatus getNetworkStatus();
}
