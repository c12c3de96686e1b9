/*
 * Runs each HTTP GET on a new thread and hands the result back through a handler on the main
 * looper, so UrlOpenListener callbacks run on the main thread. One shared instance holds that
 * handler. The body is read only for 2xx answers. An IOException while connecting or reading
 * becomes status -1 with an empty array.
 */
package web;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import logging.AppLog;

/**
 * Fetches URLs with an HTTP GET off the main thread and answers on the main thread.
 */
public class UrlRequester {
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static UrlRequester instance;

    /**
     * Bound to the main looper, so posts made from worker threads run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private UrlRequester() {
    }

    /**
     * Synchronized so two threads calling at once still share one instance and one handler.
     */
    public static synchronized UrlRequester getInstance() {
        if (instance == null) {
            instance = new UrlRequester();
        }
        return instance;
    }

    /**
     * Returns at once and starts its own thread for every call. The reference and url come back
     * unchanged in the callback, which lets the caller match answers to requests.
     */
    public void request(final int reference, final String url, final UrlOpenListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status;
                // Starts empty so that a non-2xx status, such as 404, reaches the listener with a
                // zero-length array.
                byte[] data = new byte[0];
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        status = connection.getResponseCode();
                        // Integer division picks the class: 200 through 299 give 2, so a 304 or a
                        // 404 is not read.
                        if (status / 100 == 2) {
                            data = readAll(connection.getInputStream());
                        }
                    } finally {
                        // Runs even when reading throws, and the IOException still reaches the
                        // catch below.
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    AppLog.warning("UrlRequester", "GET " + url + " failed: " + e);
                    // Matches the listener contract, where -1 means no answer came.
                    status = -1;
                    data = new byte[0];
                }
                // Copied into finals because the anonymous Runnable can only capture effectively
                // final locals, and status and data are assigned more than once above.
                final int answerStatus = status;
                final byte[] answer = data;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The length is always answer.length, so it is 0 on failure or for a
                        // non-2xx status.
                        listener.onUrlResponse(reference, answerStatus, answer, answer.length, url);
                    }
                });
            }
        }).start();
    }

    /**
     * Reads in 4096-byte chunks until read returns -1 and keeps the whole body in memory. The
     * stream is closed in finally, even when a read fails.
     */
    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
        } finally {
            input.close();
        }
        return output.toByteArray();
    }
}
