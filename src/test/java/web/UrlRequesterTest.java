/*
 * Runs a local HTTP server on a free loopback port. It checks that the registration URL call
 * reports success for a 200 answer and failure for a path with no handler.
 */
package web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.calls.model.AppUserControl;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shared.MobileVoip.MobileApplication;

@RunWith(RobolectricTestRunner.class)
public class UrlRequesterTest {

    /**
     * Polls up to 500 times, 10 ms apart, idling the main looper so the answer posted from the
     * request thread is delivered. On timeout it returns quietly, and the assertion that follows
     * reports the failure.
     */
    private static void awaitSuccess(AppUserControl control, boolean success) throws InterruptedException {
        for (int i = 0; i < 500 && control.getRegistrationResult().mSuccess != success; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void registrationUrlAnswerReachesCore() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/register", exchange -> {
            byte[] body = "registered".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        AppUserControl control = MobileApplication.instance.userControl;
        try {
            control.IUserAccountCallRegistrationUrl(base + "/register");
            awaitSuccess(control, true);
            assertTrue(control.getRegistrationResult().mSuccess);

            // No context handles /missing, so the server answers 404, which must turn success to
            // false.
            control.IUserAccountCallRegistrationUrl(base + "/missing");
            awaitSuccess(control, false);
            assertFalse(control.getRegistrationResult().mSuccess);
        } finally {
            // stop(0) closes the server at once, even when an assertion has failed.
            server.stop(0);
        }
    }
}
