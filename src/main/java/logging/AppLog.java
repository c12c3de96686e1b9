/*
 * Passes each of four levels straight to android.util.Log's d, i, w and e calls; ThreadGuard,
 * Analytics and CrashReporter all log through it.
 */
package logging;

import android.util.Log;

/**
 * The app's logger, written over android.util.Log.
 */
public final class AppLog {

    /**
     * No instances; every method is static.
     */
    private AppLog() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
