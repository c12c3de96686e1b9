package app.calls.model;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The mobile network as TelephonyManager tells it. Without a SIM there is no mobile network; a
 * network operator whose code is not an MCC+MNC of 5 or 6 digits is no valid operator; otherwise
 * the network is home or roaming.
 */
public class TelephonyInfo implements TelephonyInfoApi {
    private final Context context;

    public TelephonyInfo(Context context) {
        this.context = context;
    }

    private TelephonyManager getManager() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public int getCountryCode() {
        String operator = getManager().getNetworkOperator();
        return operator != null && operator.matches("\\d{3}.*") ? Integer.parseInt(operator.substring(0, 3)) : -1;
    }

    @Override
    public NetworkStatus getNetworkStatus() {
        TelephonyManager manager = getManager();
        if (manager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            return NetworkStatus.no_mobile_network;
        }
        String operator = manager.getNetworkOperator();
        if (operator == null || !operator.matches("\\d{5,6}")) {
            return NetworkStatus.no_valid_Operator;
        }
        return manager.isNetworkRoaming() ? NetworkStatus.roaming : NetworkStatus.home;
    }
}
