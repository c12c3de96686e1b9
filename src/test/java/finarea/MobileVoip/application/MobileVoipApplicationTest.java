/*
 * Starts MainActivity under Robolectric and checks app-wide behaviour through the shared user
 * control. This covers the app and activity singletons, the first verification screen, the
 * user-state broadcast, toasts, alert dialogs and exiting. Each test builds the activity with
 * start(), which idles the main looper so work posted during setup has run before any assertion.
 * The two exit tests cover a live activity and one where every activity has been destroyed.
 */
package finarea.MobileVoip.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.Gravity;
import android.widget.Toast;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import app.calls.model.CallType.AlertDialogInfo.AlertButton;
import finarea.InternetCalls.R;
import finarea.MobileVoip.ui.activities.MainActivity;
import shared.MobileVoip.MobileApplication;
import verification.VerificationFragment;

@RunWith(RobolectricTestRunner.class)
public class MobileVoipApplicationTest {

    /**
     * The Robolectric application is the app's own class, so the cast gives access to userControl
     * and isExiting.
     */
    private final MobileVoipApplication app = (MobileVoipApplication) RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start and resume. Idling afterwards drains the messages those steps
     * posted.
     */
    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void appStartsShowsVerificationAndBroadcastsCoreState() {
        MainActivity activity = start().get();

        assertSame(app, MobileApplication.instance);
        assertSame(activity, MainActivity.instance);
        assertNotNull(activity.findViewById(R.id.main_content));
        assertTrue(activity.getSupportFragmentManager()
                .findFragmentByTag(VerificationFragment.class.getName()) instanceof VerificationFragment);
        // The core's first report went to the one user control, which broadcast it.
        assertEquals(IUserAccount.UserState.LoggedOff, app.userControl.getUserState());
        // The loop keeps the last matching broadcast, so the check is on the most recent state
        // that was sent.
        Intent state = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("finarea.MobileVoip.BroadCastId.CURRENT_USER_STATE".equals(intent.getAction())) {
                state = intent;
            }
        }
        assertNotNull(state);
        // The extra holds the state's numeric id. The default of -1 makes a missing extra fail the
        // check.
        assertEquals(IUserAccount.UserState.LoggedOff.getId(),
                state.getIntExtra("finarea.MobileVoip.Value.CURRENT_USER_STATE", -1));
    }

    @Test
    public void toastShowsInFrontOrInLastActivity() {
        ActivityController<MainActivity> controller = start();

        // With the activity resumed, title and text appear as one toast joined by a newline.
        app.userControl.showToastWithTitle("Title", "Text", Toast.LENGTH_LONG, Gravity.CENTER);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Title\nText", ShadowToast.getTextOfLatestToast());

        // After the pause no activity is in front, yet the toast still appears.
        controller.pause();
        app.userControl.showToast("Later", Toast.LENGTH_SHORT, Gravity.CENTER);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Later", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyNewestAlertDialogShowsAndItsButtonRuns() {
        start();
        final int[] pressed = {0};

        // Both dialogs are requested before the looper runs. Only the newer one is shown, and its
        // button listener runs exactly once when clicked; the older one has a null listener.
        app.userControl.showAlertDialog("Old", "old", new AlertButton("OK", null), null);
        app.userControl.showAlertDialog("New", "new", new AlertButton("OK", (dialog, which) -> pressed[0]++), null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("new", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pressed[0]);
    }

    @Test
    public void exitEndsTheApp() {
        MainActivity activity = start().get();

        // Idling runs the posted work, after which the exiting flag is set, the activity is
        // finishing and the process is marked killed.
        app.userControl.exit();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(app.isExiting());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void exitWithNoActivityEndsTheProcess() {
        // With the activity destroyed there is nothing to finish, and the process is marked killed
        // without any looper idle.
        start().pause().stop().destroy();

        app.userControl.exit();

        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
