package shared.MobileVoip;

/**
 * The kind of network the device is on.
 */
public enum NetworkConnectionType {
    connectionTypeNoInternet(0),
    connectionTypeWifi(1),
    connectionTypeMobile(2),
    connectionTypeOther(3);

    private final int code;

    NetworkConnectionType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
