package app.calls.model;

import android.content.Context;

/**
 * Which optional features this app shows. Each feature is on or off by its bool resource
 * feature_&lt;name&gt;; a value stored under &lt;name&gt; in the "feature_flags" preferences wins.
 */
public class FeatureFlags {

    public enum FeatureType {
        call_back,
        local_access,
        sms,
        show_mobile_top_up,
        buy_credit,
        inapp_billing
    }

    private final Context context;

    public FeatureFlags(Context context) {
        this.context = context;
    }

    public boolean isEnabled(FeatureType featureType) {
        String name = featureType.name();
        int id = context.getResources().getIdentifier("feature_" + name, "bool", context.getPackageName());
        return context.getSharedPreferences("feature_flags", Context.MODE_PRIVATE)
                .getBoolean(name, context.getResources().getBoolean(id));
    }
}
