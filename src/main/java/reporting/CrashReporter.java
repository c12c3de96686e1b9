package reporting;

import logging.AppLog;

/**
 * Stand-in for a crash-reporting service, which is not part of this program: it keeps the user
 * the reports are for and writes each log line to AppLog.
 */
public class CrashReporter {
    private static String user;

    public static void setUser(String user) {
        CrashReporter.user = user;
    }

    public static void log(String message) {
        AppLog.info("CrashReporter", "[" + user + "] " + message);
    }
}
