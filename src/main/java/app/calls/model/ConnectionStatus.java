/*
 * Maps Android's connectivity and telephony state to the app's connection values and can ask the
 * core to log in again. getConnectionType reports no internet unless there is an active, connected
 * network, then sorts by network type. getNativeCellularNetworkType turns TelephonyManager's
 * numeric type into a name through a lookup table. retryConnection reads the SIP account from the
 * core's UserAccount singleton and starts a login with its user name.
 */
package app.calls.model;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import shared.MobileVoip.NetworkConnectionType;

/**
 * The network connection as ConnectivityManager and TelephonyManager tell it.
 */
public class ConnectionStatus implements ConnectionStatusApi {
    /**
     * Names of TelephonyManager's NETWORK_TYPE_* values, indexed by value.
     */
    private static final String[] CELLULAR_TYPES = {"UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0",
            "EVDO_A", "1xRTT", "HSDPA", "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE", "EHRPD", "HSPAP", "GSM",
            "TD_SCDMA", "IWLAN", "LTE_CA", "NR"};

    /**
     * Used only to look up system services on each call; nothing is cached between calls.
     */
    private final Context context;

    public ConnectionStatus(Context context) {
        this.context = context;
    }

    @Override
    public NetworkConnectionType getConnectionType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that exists but is not yet connected counts as no internet.
        if (info == null || !info.isConnected()) {
            return NetworkConnectionType.connectionTypeNoInternet;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkConnectionType.connectionTypeWifi;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkConnectionType.connectionTypeMobile;
            // Any type other than Wi-Fi and mobile, Ethernet for example, is reported as other.
            default:
                return NetworkConnectionType.connectionTypeOther;
        }
    }

    @Override
    public String getNativeCellularNetworkType() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int type = manager.getNetworkType();
        // Example: type 13 gives LTE; a negative value or one past the 21 table entries gives
        // UNKNOWN.
        return type >= 0 && type < CELLULAR_TYPES.length ? CELLULAR_TYPES[type] : CELLULAR_TYPES[0];
    }

    /**
     * Logs on again with the account the core keeps; nothing when it keeps none.
     */
    @Override
    public void retryConnection() {
        IUserAccount.UserAccountInfo info = new IUserAccount.UserAccountInfo();
        // Only a zero return from GetSIPUserAccount leads to a login; any other value skips it.
        if (UserAccount.getInstance().GetSIPUserAccount(info) == 0) {
            UserAccount.getInstance().StartLogin(info.sUserName);
        }
    }
}
