package logging;

import java.util.Locale;

/**
 * Traces guarded sections per thread. enter() and exit() bracket a section; log() writes a
 * formatted trace line naming the caller, the thread and its section depth; REPORTIF() reports
 * an unexpected condition as an error.
 */
public final class ThreadGuard {

    private static final String TAG = "ThreadGuard";

    private static final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    private ThreadGuard() {
    }

    public static void enter() {
        depth.get()[0]++;
    }

    /**
     * An exit without a matching enter is reported and leaves the depth at zero.
     */
    public static void exit() {
        int[] d = depth.get();
        if (d[0] == 0) {
            AppLog.warning(TAG, "exit() without enter() on " + Thread.currentThread().getName());
            return;
        }
        d[0]--;
    }

    public static void log(Object who, String fmt, Object... args) {
        AppLog.debug(TAG, line(who, fmt, args));
    }

    public static void REPORTIF(Object who, String fmt, Object... args) {
        AppLog.error(TAG, line(who, fmt, args));
    }

    private static String line(Object who, String fmt, Object... args) {
        return "[" + who.getClass().getName() + "@" + Thread.currentThread().getName() + "/" + depth.get()[0] + "] "
                + String.format(Locale.US, fmt, args);
    }
}
