/*
 * Walks the caller-ID verification wizard inside MainActivity: enter a number, choose text
 * message, phone call, auto-verify or a code already at hand, then submit. The core logs each
 * message or call under the tag "VCCB", and the helpers read the code from the last log line. A
 * receiver registered in setUp records every verification-done broadcast. Most tests end by
 * checking that the last broadcast reports success, the number is verified, and the wizard is back
 * at its first step. Countdowns are tested by advancing the main looper's clock rather than
 * waiting.
 */
package verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.autoverify.AutoVerifyCallerIdFragment;
import app.autoverify.CallerIdWizardFragment;
import app.autoverify.EnterVerificationCodeFragment;
import finarea.InternetCalls.R;
import finarea.MobileVoip.enums.VerificationState;
import finarea.MobileVoip.ui.activities.MainActivity;
import shared.MobileVoip.MobileApplication;

@RunWith(RobolectricTestRunner.class)
public class VerificationFragmentTest {
    /**
     * The number used by most tests; "12345" below is one whose request is refused.
     */
    private static final String NUMBER = "+31612345678";
    /**
     * The action must match the app's broadcast exactly for the receiver to hear it.
     */
    private static final String DONE = "MobibleVoipApplication_Broadcast_Verification_Done";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Every done broadcast, in arrival order; tests read the last entry or compare the count.
     */
    private final List<Intent> done = new ArrayList<>();

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Registered on the application rather than the activity, so it keeps receiving across
        // recreate in the rotation test.
        activity.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done.add(intent);
            }
        }, new IntentFilter(DONE), Context.RECEIVER_EXPORTED);
        // Drains startup work so the verification fragment is in place before any test runs.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * idleFor advances the looper's clock and runs every message due by then, which lets countdown
     * timers fire at once.
     */
    private static void after(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private VerificationFragment host() {
        return (VerificationFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(VerificationFragment.class.getName());
    }

    private Fragment step() {
        // The current wizard step is the child fragment held in the verification_wizard container.
        return host().getChildFragmentManager().findFragmentById(R.id.verification_wizard);
    }

    /** Number, Next, then the given way to verify it. */
    private void start(String number, int way) {
        ((EditText) view(R.id.callerid_number)).setText(number);
        // Each click idles the looper, so the next step's views exist before the following click.
        click(R.id.callerid_next);
        click(way);
    }

    private void submit(String code) {
        ((EditText) view(R.id.Input_VerifyCode)).setText(code);
        click(R.id.Button_SubmitVerifyCode);
    }

    /** The last text message or call of the core: "Verification code for <number>: <code>". */
    private static String lastMessage() {
        // Throws if nothing has yet been logged under VCCB.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("VCCB");
        return logs.get(logs.size() - 1).msg;
    }

    private static String lastCode() {
        String msg = lastMessage();
        // The code is everything after the last space. For example, "Verification code for
        // +31612345678: 123456" gives "123456".
        return msg.substring(msg.lastIndexOf(' ') + 1);
    }

    private static boolean verified(String number) {
        return MobileApplication.instance.userControl.getVerifiedPhoneNumbers().contains(number);
    }

    private void assertVerifiedAndBackAtStart() {
        assertVerifiedAndBackAtStart(NUMBER);
    }

    private void assertVerifiedAndBackAtStart(String number) {
        // The default of false makes a missing extra fail the check.
        assertTrue(done.get(done.size() - 1).getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Success", false));
        assertTrue(verified(number));
        assertTrue(step() instanceof CallerIdWizardFragment);
        // A single back-stack entry means the wizard has unwound to its first step.
        assertEquals(1, host().getChildFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void textMessageCodeVerifiesTheNumber() {
        start(NUMBER, R.id.button_text_message);
        // Submitting with an empty field only shows the missing-fields toast.
        click(R.id.Button_SubmitVerifyCode);
        assertEquals(activity.getString(R.string.EnterVerificationCodeActivity_MissingFields), ShadowToast.getTextOfLatestToast());
        // A wrong code keeps the user on the code-entry step, still unverified.
        submit("000000");
        assertTrue(step() instanceof EnterVerificationCodeFragment);
        assertFalse(verified(NUMBER));

        View resend = view(R.id.Button_Resend);
        // Resend stays disabled through 19 s and turns on at 20 s. Clicking it disables it again
        // and sends a second message, so VCCB has two entries.
        after(19);
        assertFalse(resend.isEnabled());
        after(1);
        assertTrue(resend.isEnabled());
        click(R.id.Button_Resend);
        assertFalse(resend.isEnabled());
        assertEquals(2, ShadowLog.getLogsForTag("VCCB").size());

        // lastCode now reads the resent message, so the newer code is the one that verifies.
        submit(lastCode());
        assertVerifiedAndBackAtStart();
    }

    @Test
    public void phoneCallRedialsAfterThirtySeconds() {
        start(NUMBER, R.id.button_phone_call);
        View redial = view(R.id.Button_Redial);
        // The redial countdown is 30 s: the button is off at 29 s and on at 30 s.
        after(29);
        assertFalse(redial.isEnabled());
        after(1);
        assertTrue(redial.isEnabled());
        click(R.id.Button_Redial);
        assertFalse(redial.isEnabled());
        assertEquals(2, ShadowLog.getLogsForTag("VCCB").size());
    }

    @Test
    public void codeAtHandIsValidatedWithoutCountdown() {
        start(NUMBER, R.id.button_text_message);
        String code = lastCode();
        // Popping goes back to the choice step with a code already sent, so the have-code path can
        // use it.
        host().getChildFragmentManager().popBackStackImmediate();
        click(R.id.button_have_code);
        // With a code at hand, the extra info, resend and redial views are all hidden because no
        // countdown applies.
        assertEquals(View.GONE, view(R.id.TextView_ExtraInfo).getVisibility());
        assertEquals(View.GONE, view(R.id.Button_Resend).getVisibility());
        assertEquals(View.GONE, view(R.id.Button_Redial).getVisibility());

        submit(code);
        assertVerifiedAndBackAtStart();
    }

    @Test
    public void refusedRequestRemovesTheNumber() {
        // The request for "12345" is refused with a Retry/Cancel alert. After Retry, the wizard
        // returns to number entry, the done broadcast asks to remove the number, and the phone
        // list is empty.
        start("12345", R.id.button_text_message);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.Global_ButtonTextRetry), alert.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(activity.getString(R.string.Global_ButtonTextCancel), alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(step() instanceof CallerIdWizardFragment);
        assertTrue(done.get(done.size() - 1).getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number", false));
        assertTrue(MobileApplication.instance.userControl.getPhoneNumberInfo().phoneVerifyInfoList.isEmpty());
    }

    @Test
    public void autoVerifyVerifiesTheDetectedNumber() {
        start(NUMBER, R.id.button_auto_verify);
        // Auto-verify shows the entered number in its confirmation text before the user proceeds.
        assertTrue(((TextView) view(R.id.textView)).getText().toString().contains(NUMBER));
        click(R.id.button_proceed);
        assertVerifiedAndBackAtStart();

        // A result stored while the screen is paused is handled by its next resume, once.
        start("+31687654321", R.id.button_auto_verify);
        // The click is not followed by idling, so the pause comes first and the result is stored
        // while the screen is paused.
        view(R.id.button_proceed).performClick();
        controller.pause();
        idle();
        int count = done.size();
        controller.resume();
        idle();
        // Resuming delivers exactly one more done broadcast and removes the stored "Available"
        // preference, so the result is not handled again.
        assertEquals(count + 1, done.size());
        assertVerifiedAndBackAtStart("+31687654321");
        assertFalse(activity.getSharedPreferences("autoverify_prefs", Context.MODE_PRIVATE).contains("Available"));

        // Choosing another number leaves auto-verify for number entry with the state set to
        // addCallerId.
        start("+31611112222", R.id.button_auto_verify);
        assertTrue(step() instanceof AutoVerifyCallerIdFragment);
        click(R.id.button_other_number);
        assertTrue(step() instanceof CallerIdWizardFragment);
        assertEquals(VerificationState.addCallerId, host().getVerificationState());
    }

    @Test
    public void twoAutoVerificationsInARowEachVerifyAndListOnce() {
        String second = "+31687654321";
        start(NUMBER, R.id.button_auto_verify);
        click(R.id.button_proceed);
        start(second, R.id.button_auto_verify);
        assertTrue(step() instanceof AutoVerifyCallerIdFragment);
        click(R.id.button_proceed);
        assertVerifiedAndBackAtStart(second);

        List<String> numbers = MobileApplication.instance.userControl.getVerifiedPhoneNumbers();
        // indexOf equal to lastIndexOf means each number appears at most once, both in the
        // verified list and in the shown text. The later checks rule out absence.
        assertEquals(numbers.indexOf(NUMBER), numbers.lastIndexOf(NUMBER));
        assertEquals(numbers.indexOf(second), numbers.lastIndexOf(second));
        assertTrue(verified(NUMBER));
        String shown = ((TextView) view(R.id.callerid_verified_numbers)).getText().toString();
        assertEquals(shown.indexOf(NUMBER), shown.lastIndexOf(NUMBER));
        assertTrue(shown.contains(second));
    }

    @Test
    public void rotationKeepsTheNumberAndSource() {
        ((EditText) view(R.id.callerid_number)).setText(NUMBER);
        click(R.id.callerid_next);
        // recreate builds a new activity instance, so activity is reassigned and views are looked
        // up on the new one.
        activity = controller.recreate().get();
        idle();
        // The entered number survives the first recreate and shows on the next step.
        assertTrue(((TextView) view(R.id.phone_verification_info)).getText().toString().contains(NUMBER));
        click(R.id.button_text_message);
        activity = controller.recreate().get();
        idle();
        submit(lastCode());
        assertVerifiedAndBackAtStart();
    }

    @Test
    public void retrievedSmsIsValidatedWithoutTyping() {
        start(NUMBER, R.id.button_text_message);
        // The SMS carries a success status and the whole logged message as its body. The app takes
        // the code from it and validates it without the field being filled.
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status.RESULT_SUCCESS)
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, lastMessage());
        activity.sendBroadcast(sms);
        idle();
        assertVerifiedAndBackAtStart();
    }
}
