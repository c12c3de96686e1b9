/*
 * Checks that a user-account change reported after startup shows a toast with the LoggedOn state's
 * friendly text.
 */
package userstate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import finarea.MobileVoip.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import shared.MobileVoip.MobileApplication;

@RunWith(RobolectricTestRunner.class)
public class UserStateNotifierTest {

    @Test
    public void logonShowsToast() {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MobileApplication.instance.userControl.setChangedUserAccount("ann", "secret", null, null, 0, null, 0);
        // Idling lets the posted toast be shown before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IUserAccount.UserState.LoggedOn.toUserFriendlyString(), ShadowToast.getTextOfLatestToast());
    }
}
