package reporting;

import logging.AppLog;

/**
 * Stand-in for a crash-reporting service, which is not part of this program: it keeps the user
 * the reports are for and writes each log line to AppLog.
 */
public class ImageFonts {
    private static String user;

    public static void setUser(String user) {
        ImageFonts.user = user;
    }

    public static void log(String message) {
        AppLog.info("ImageFonts", "[" + user + "] " + message);
    }
}
