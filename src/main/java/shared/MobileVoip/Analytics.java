package shared.MobileVoip;

import logging.AppLog;

/**
 * Stand-in for the analytics service: it sends nothing and writes each event to the log
 * (tag "Analytics").
 */
public class Analytics {

    private static final String TAG = "Analytics";

    public void trackEvent(String category, String action, String label, long value) {
        AppLog.info(TAG, "event category=" + category + " action=" + action + " label=" + label + " value=" + value);
    }

    public void logEvent(String name, String value) {
        AppLog.info(TAG, "log " + name + " value=" + value);
    }

    public void logEventWithValue(String name, String action, String value) {
        AppLog.info(TAG, "log " + name + " action=" + action + " value=" + value);
    }
}
