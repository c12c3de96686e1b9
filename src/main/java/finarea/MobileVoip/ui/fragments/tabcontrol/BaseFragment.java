package finarea.MobileVoip.ui.fragments.tabcontrol;

import android.content.Context;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;

import finarea.MobileVoip.ui.activities.BaseActivity;

import shared.MobileVoip.Analytics;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

/**
 * Base of the app's fragments. While a fragment is shown (resumed) it holds the broadcast
 * subscriptions that {@link #registerBroadcastReceivers(BroadcastSubscription)} makes; they are
 * dropped when it pauses.
 */
public class BaseFragment extends Fragment {

    protected Analytics mTracker;

    private BroadcastSubscription subscription;

    /**
     * Kept after detach: a step that pops itself off the back stack still broadcasts its result
     * through its activity.
     */
    private BaseActivity baseActivity;

    public MobileApplication getApp() {
        return MobileApplication.instance;
    }

    public BaseActivity getBaseActivity() {
        return baseActivity;
    }

    public Resources getBaseResources() {
        return getApp().getResources();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        baseActivity = (BaseActivity) context;
        mTracker = getApp().getAnalytics();
    }

    @Override
    public void onResume() {
        super.onResume();
        subscription = new BroadcastSubscription(requireContext());
        registerBroadcastReceivers(subscription);
    }

    @Override
    public void onPause() {
        subscription.unsubscribeAll();
        subscription = null;
        super.onPause();
    }

    /**
     * Subclasses subscribe to the broadcasts they handle while shown.
     */
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
    }
}
