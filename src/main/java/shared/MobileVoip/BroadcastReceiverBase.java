package shared.MobileVoip;

import android.content.Context;
import android.content.Intent;

/**
 * The Android receiver that BroadcastSubscription registers; it hands every intent to its
 * {@link BroadcastReceiver}.
 */
public class BroadcastReceiverBase extends android.content.BroadcastReceiver {

    /**
     * What a subscriber does with a broadcast it subscribed to.
     */
    public static abstract class BroadcastReceiver {
        public abstract void receive(Intent intent);
    }

    private final BroadcastReceiver receiver;

    public BroadcastReceiverBase(BroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        receiver.receive(intent);
    }
}
