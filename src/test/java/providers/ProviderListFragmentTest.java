/*
 * Drives the provider list screen from the main menu and reads what its ListView shows. The test
 * leaves the screen while its answer is pending, reopens it and sees an empty list until the
 * looper runs. It then feeds results straight to the user control to check the sort order and the
 * alert shown for an empty result. shownNames is also used by the SIP list test.
 */
package providers;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import app.calls.model.AppUserControl;

import finarea.InternetCalls.R;
import finarea.MobileVoip.ui.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import shared.MobileVoip.MobileApplication;

@RunWith(RobolectricTestRunner.class)
public class ProviderListFragmentTest {

    /**
     * The fragment's root view is the ListView itself, and each of its items is a String name.
     */
    public static List<String> shownNames(FragmentManager manager, String tag) {
        ListView list = (ListView) manager.findFragmentByTag(tag).getView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add((String) list.getItemAtPosition(i));
        }
        return names;
    }

    @Test
    public void showsSortedListOwnFirstCancelsOnLeavingAlertsOnEmpty() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager manager = activity.getSupportFragmentManager();
        AppUserControl control = MobileApplication.instance.userControl;
        String tag = ProviderListFragment.class.getName();
        shadowOf(Looper.getMainLooper()).idle();

        // Left while receiving: the answer is cancelled, so showing it again asks anew.
        shadowOf(activity).clickMenuItem(R.id.menu_providers);
        manager.executePendingTransactions();
        // Popping the back stack before the looper runs leaves the screen while its request is
        // still outstanding.
        manager.popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.menu_providers);
        manager.executePendingTransactions();
        // Straight after reopening, the list is empty because the new request has not been
        // answered yet.
        assertEquals(0, shownNames(manager, tag).size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("Home Provider", "Alpha Voice", "Beta Telecom"), shownNames(manager, tag));

        // The names arrive as "b", "Own", "A" and are shown as "Own", "A", "b": Own first, then
        // the rest in order.
        control.IUserAccountProviderListResult(7, 3, new int[]{5, 0, 6}, new int[3], new int[]{2, 3, 1},
                new String[]{"b", "Own", "A"});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("Own", "A", "b"), shownNames(manager, tag));

        // A result with zero entries does not show an empty list; it raises an alert with the
        // connection-down message.
        control.IUserAccountProviderListResult(8, 0, new int[0], new int[0], new int[0], new String[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.VCCBError_userAccountConnectionDown),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
