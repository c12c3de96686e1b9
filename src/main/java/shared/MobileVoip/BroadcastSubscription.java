package shared.MobileVoip;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;

/**
 * A set of broadcast subscriptions on one context that are dropped together.
 */
public class BroadcastSubscription {

    private final Context context;
    private final ArrayList<BroadcastReceiverBase> receivers = new ArrayList<>();

    public BroadcastSubscription(Context context) {
        this.context = context;
    }

    /**
     * Registers a receiver for the action. The app's broadcasts are its own, so the receiver is
     * not exported where the platform asks.
     */
    public void subscribe(String action, BroadcastReceiverBase.BroadcastReceiver receiver) {
        BroadcastReceiverBase androidReceiver = new BroadcastReceiverBase(receiver);
        IntentFilter filter = new IntentFilter(action);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(androidReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(androidReceiver, filter);
        }
        receivers.add(androidReceiver);
    }

    public void unsubscribeAll() {
        for (BroadcastReceiverBase receiver : receivers) {
            context.unregisterReceiver(receiver);
        }
        receivers.clear();
    }
}
