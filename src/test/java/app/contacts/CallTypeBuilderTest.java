/*
 * Checks that CallTypeBuilder returns only the call types the user control permits, in a fixed
 * order, and that a feature flag can remove one. A real MainActivity is started, and the network
 * operator is set to a five-digit code so local access can pass. Before logon the list is empty;
 * after logon five items come back. The boolean argument of buildCallTypes decides the icons: true
 * leaves no color filter and false sets one.
 */
package app.contacts;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import finarea.InternetCalls.R;
import finarea.MobileVoip.ui.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import shared.MobileVoip.MobileApplication;

@RunWith(RobolectricTestRunner.class)
public class CallTypeBuilderTest {

    /**
     * Keeps list order, so the equality checks below also check order.
     */
    private static List<Integer> ids(List<CallTypeItem> items) {
        List<Integer> ids = new ArrayList<>();
        for (CallTypeItem item : items) {
            ids.add(item.id);
        }
        return ids;
    }

    @Test
    public void buildsPermittedTypesInOrder() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((TelephonyManager) activity.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("20408");
        CallTypeBuilder builder = CallTypeBuilder.getInstance();
        shadowOf(Looper.getMainLooper()).idle();
        // Nobody is logged on yet, so no type is permitted.
        assertEquals(0, builder.buildCallTypes(activity, true).size());

        MobileApplication.instance.userControl.setChangedUserAccount("ann", "secret", null, null, 0, null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        List<CallTypeItem> light = builder.buildCallTypes(activity, true);
        assertEquals(asList(R.id.fab_voip_type, R.id.fab_call_back_type, R.id.fab_local_access_type, R.id.fab_sms_type,
                R.id.fab_topup_type), ids(light));
        // The last item, top-up, carries its name but no permission type.
        assertEquals("Top Up", light.get(4).name);
        assertNull(light.get(4).permissionType);
        assertNull(light.get(0).icon.getColorFilter());
        assertNotNull(builder.buildCallTypes(activity, false).get(0).icon.getColorFilter());

        // commit writes at once. Turning the sms flag off drops only the SMS item, and the rest
        // keep their order.
        activity.getSharedPreferences("feature_flags", Context.MODE_PRIVATE).edit().putBoolean("sms", false).commit();
        assertEquals(asList(R.id.fab_voip_type, R.id.fab_call_back_type, R.id.fab_local_access_type, R.id.fab_topup_type),
                ids(builder.buildCallTypes(activity, true)));
    }
}
