/*
 * Opens the SIP provider list from the main menu and checks the three names it shows once the
 * looper has run. The names are read with the provider test's shownNames helper.
 */
package sip;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import finarea.InternetCalls.R;
import finarea.MobileVoip.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import providers.ProviderListFragmentTest;

@RunWith(RobolectricTestRunner.class)
public class SIPProviderListFragmentTest {

    @Test
    public void showsSipProviders() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_sip_providers);
        // Idling delivers the answer to the list request before the names are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("Alpha Voice SIP", "Beta Telecom SIP", "Gamma SIP"), ProviderListFragmentTest.shownNames(
                activity.getSupportFragmentManager(), SIPProviderListFragment.class.getName()));
    }
}
