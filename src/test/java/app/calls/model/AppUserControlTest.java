/*
 * Robolectric tests start a real MainActivity and then drive the app's AppUserControl by calling
 * its IUserAccount callbacks and public methods directly. Each test checks states, broadcasts,
 * toasts, dialogs and shared preferences. idle() drains the main looper, so work posted by the
 * user control finishes before the asserts that follow it. An assert placed before an idle() shows
 * what happens synchronously, so the order of calls and idles is part of what each test checks.
 * Broadcasts are read back from the shadow application and filtered by action. Permission denials
 * and alert texts are read through small helpers.
 */
package app.calls.model;

import static JavaVoipCommonCodebaseItf.UserAccount.IUserAccount.UserState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage.ApplicationType;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.calls.model.CallType.PermissionType;
import finarea.InternetCalls.R;
import finarea.MobileVoip.ui.activities.MainActivity;
import shared.MobileVoip.DebugLog;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.NetworkConnectionType;

/**
 * The user control's jobs, through the app as it starts, with the core stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUserControlTest {
    /**
     * Action of the user-state broadcasts. The test builds the _CHANGED action and the extras it
     * reads from the same package prefix.
     */
    private static final String STATE = "finarea.MobileVoip.BroadCastId.CURRENT_USER_STATE";
    /**
     * Action of the alert broadcasts. The dialog id travels in the extra named with this string
     * plus "_ID".
     */
    private static final String ALERT = "finarea.MobileApplication.Value.ALERTDIALOG";
    private static final String CREATION = "finarea.MobileVoip.BroadCastId.CREATION";

    /**
     * The Robolectric application. The user control is read from it only after the activity has
     * started.
     */
    private final MobileApplication app = (MobileApplication) RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private AppUserControl uc;

    /**
     * setup() takes the activity through create, start and resume. The idle lets posted startup
     * work finish before uc is read, so uc is the instance the app wired up.
     */
    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        uc = app.userControl;
    }

    /**
     * Runs only the tasks queued on the main looper now. Work on other threads is not waited for.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The account fields after the password are the same in every call. The idle lets the posted
     * logon result land. An empty password is used elsewhere to end in LoggedOnFailed.
     */
    private void logOn(String password) {
        assertTrue(uc.setChangedUserAccount("alice", password, null, null, 0, null, 0));
        idle();
    }

    /**
     * Sends a logon result as the core would, over TCP with code 0 and empty text. There is no
     * idle, so the caller sees only the synchronous effect.
     */
    private void report(IUserAccount.UserState state) {
        uc.IUserAccountUserLogonResult(IUserAccount.ConnectionType.TCP, state, 0, "");
    }

    /**
     * Keeps send order, and covers everything since app start or the last clearBroadcastIntents.
     */
    private List<Intent> sent(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }

    private String str(int id) {
        return app.getString(id);
    }

    private String lastAlertMessage() {
        List<Intent> alerts = sent(ALERT);
        // Uses the newest alert broadcast; -1 is read when the id extra is missing. This throws
        // when no alert was sent.
        return uc.getAlertDialog(alerts.get(alerts.size() - 1).getIntExtra(ALERT + "_ID", -1)).message;
    }

    /** The denial reason, null when permitted. */
    private String denial(PermissionType type) {
        CallType.PermissionDetails details = new CallType.PermissionDetails();
        // The reason is read only on denial, so a permitted type gives null.
        return uc.checkPermissionWithDetails(type, details) ? null : details.reason;
    }

    @Test
    public void logsOnByAccountAndByNameAndSignsOut() {
        logOn("secret");
        assertEquals(LoggedOn, uc.getUserState());

        uc.signOut();
        // Need-login at once, before the core reports the log off.
        assertEquals(str(R.string.AppUserControl_PermissionShouldLoginReason), denial(PermissionType.BuyCredit));
        // The core's log-off answer arrives only after the looper runs.
        idle();
        assertEquals(LoggedOff, uc.getUserState());

        // Signing in by name works only for the account that logOn stored: another name gives a
        // nonzero code, and the stored name gives 0 and logs on.
        assertNotEquals(0, uc.startSignIn("bob"));
        assertEquals(0, uc.startSignIn("alice"));
        idle();
        assertEquals(LoggedOn, uc.getUserState());
        assertNull(denial(PermissionType.BuyCredit));
    }

    @Test
    public void userStateBroadcastsRetriesAndLogonWork() {
        // A stored postponed-test value makes reaching LoggedOn write one debug entry. The later
        // part of the test checks that this entry is written only once.
        new ConfigStorage(app).putString("PostponedDycoloTest", "nightly");
        shadowOf(app).clearBroadcastIntents();
        logOn("secret");

        List<Intent> states = sent(STATE);
        // One logon sends four state broadcasts. The first leaves LoggedOff and the last goes from
        // LoggingOn to LoggedOn; the middle two are not checked.
        assertEquals(4, states.size());
        assertEquals(LoggedOff.getId(), states.get(0).getIntExtra("finarea.MobileVoip.Value.PREVIOUS_USER_STATE", -1));
        assertEquals(LoggingOn.getId(), states.get(3).getIntExtra("finarea.MobileVoip.Value.PREVIOUS_USER_STATE", -1));
        assertEquals(LoggedOn.getId(), states.get(3).getIntExtra("finarea.MobileVoip.Value.CURRENT_USER_STATE", -1));
        assertEquals(4, sent(STATE + "_CHANGED").size());
        // Reporting the current state again, or setting it directly, sends nothing, so both counts
        // stay at 4.
        report(LoggedOn);
        uc.setCurrentUserState(LoggedOn, 0, "", "");
        assertEquals(4, sent(STATE).size());
        assertEquals(4, sent(STATE + "_CHANGED").size());

        // LoggedOn stored the anonymous caller-ID answer and ran the postponed test once.
        assertFalse(app.getSharedPreferences("anonymous_callerid", 0).getBoolean("Allowed", true));
        // The exact entry text that is counted at the end of this part.
        String test = "User: Dynamic test requested: Postponed nightly";
        assertTrue(DebugLog.instance.getEntries().contains(test));
        uc.signOut();
        idle();
        // After a sign-out, a failed logon and a second success, the count is still 1.
        logOn("");
        logOn("secret");
        assertEquals(1, DebugLog.instance.getEntries().stream().filter(test::equals).count());

        // NoInternet logs on again (here into LoggedOnFailed) three times, not a fourth.
        logOn("");
        // With the empty password in place, each NoInternet report leads to a new logon that
        // fails. For i = 0, 1 and 2 the state ends LoggedOnFailed; at i = 3 no retry is made and
        // NoInternet stays.
        for (int i = 0; i < 4; i++) {
            report(NoInternet);
            idle();
            assertEquals(i < 3 ? LoggedOnFailed : NoInternet, uc.getUserState());
        }
        // A logon re-arms the retries.
        logOn("secret");
        // With the retries re-armed, one NoInternet report is retried and ends LoggedOn again.
        report(NoInternet);
        idle();
        assertEquals(LoggedOn, uc.getUserState());
    }

    @Test
    public void balanceBroadcastsLowCreditAndToastsOnlyOnRise() {
        logOn("secret");
        String increased = str(R.string.AppUserControl_Credit_Increased);
        shadowOf(app).clearBroadcastIntents();
        // The first balance after logon goes out on three broadcast actions, each carrying the
        // display text. It shows no increase toast.
        uc.IUserAccountUserBalanceInformationString(2.0f, "EUR", "EUR 2.00");
        idle();
        for (String id : new String[]{"USERBALANCE_INFORMATION_MAIN", "BROADCASTID_USERBALANCE_INFORMATION_DRAWER",
                "BROADCASTID_USERBALANCE_INFORMATION_LOGIN"}) {
            List<Intent> balance = sent("finarea.Scydo.BroadCastId." + id);
            assertEquals("EUR 2.00", balance.get(0).getStringExtra("finarea.Scydo.Value.USERBALANCE_INFORMATION"));
        }
        // Together with the 2.01 check below, this pins the low-balance line: 2.00 counts as low
        // and 2.01 does not.
        assertTrue(uc.getBalanceInfo().lowBalance);
        assertFalse(ShadowToast.showedToast(increased));

        // A rise from 2.00 to 2.50 shows the increase toast once the looper runs.
        uc.IUserAccountUserBalanceInformationString(2.5f, "EUR", "EUR 2.50");
        idle();
        assertFalse(uc.getBalanceInfo().lowBalance);
        assertTrue(ShadowToast.showedToast(increased));
        uc.IUserAccountUserBalanceInformationString(2.01f, "EUR", "EUR 2.01");
        // Checked without idle, so the low flag is updated synchronously.
        assertFalse(uc.getBalanceInfo().lowBalance);

        // The toast record is cleared so the last check sees only toasts from here on.
        ShadowToast.reset();
        uc.IUserAccountUserBalanceInformationString(1.5f, "EUR", "EUR 1.50");
        uc.signOut();
        idle();
        // Signing out clears the balance text to empty.
        assertEquals("", uc.getBalanceInfo().balanceText);
        logOn("secret");
        // 9.00 is above the 1.50 seen before sign-out, yet no toast appears, so the earlier
        // balance does not carry across the sign-out.
        uc.IUserAccountUserBalanceInformationString(9f, "EUR", "EUR 9.00");
        idle();
        assertFalse(ShadowToast.showedToast(increased));
    }

    @Test
    public void accountCreationMovesThroughItsStates() {
        shadowOf(app).clearBroadcastIntents();
        // With an empty phone number, registration reports false and creation goes Creating and
        // then back to Idle.
        uc.createMVUser(0, 0, 31, "", "", 1, "", "");
        idle();
        assertFalse(sent("finarea.Scydo.BroadCastId.REGISTRATION").get(0)
                .getBooleanExtra("finarea.Scydo.Value.REGISTRATION_RESULT", true));
        List<Intent> creation = sent(CREATION);
        assertEquals(CreationState.Creating.getCode(), creation.get(0).getIntExtra("finarea.MobileVoip.Value.CREATION_TO_STATE", -1));
        assertEquals(CreationState.Idle.getCode(), creation.get(1).getIntExtra("finarea.MobileVoip.Value.CREATION_TO_STATE", -1));

        shadowOf(app).clearBroadcastIntents();
        // With a phone number, registration reports true. Exactly two creation broadcasts follow,
        // and the second asks for a validation code.
        uc.createMVUser(0, 0, 31, "phone-1", "", 1, "", "");
        idle();
        assertTrue(sent("finarea.Scydo.BroadCastId.REGISTRATION").get(0)
                .getBooleanExtra("finarea.Scydo.Value.REGISTRATION_RESULT", false));
        creation = sent(CREATION);
        assertEquals(2, creation.size());
        Intent asking = creation.get(1);
        assertEquals(CreationState.Asking_Validate_Code.getCode(), asking.getIntExtra("finarea.MobileVoip.Value.CREATION_TO_STATE", -1));
        assertEquals(1, asking.getIntExtra("finarea.MobileVoip.Value.VALIDATION_TYPE", -1)); // the stand-in's SMS type

        // Checked without idle: a new-verification-code answer sends no further creation
        // broadcast, so the count stays 2.
        uc.IUserAccountNewVerificationCodeResult(0, 0, 2);
        assertEquals(2, sent(CREATION).size());
    }

    @Test
    public void sipGoLogsOnLogsOffAndParksALogonWhileBusy() {
        // Swaps in a ConfigStorage whose application info reports SipGo, so sipLogin follows the
        // SIP path. The fourth object is null.
        uc.setApplicationObjects(new VoipCallControl(), new ConfigStorage(app) {
            @Override
            public boolean IConfigurationStorageGetApplicationInfo(CApplicationInfo info) {
                super.IConfigurationStorageGetApplicationInfo(info);
                info.eApplicationType = ApplicationType.SipGo;
                return true;
            }
        }, new ConnectionStatus(app), null, new VoipClientContacts(), new TelephonyInfo(app));
        shadowOf(app).clearBroadcastIntents();
        uc.sipLogin("bob", "pw", "Alpha", "sip.example", "", 5060);
        // The UI-state broadcast is sent before any idle, so it is synchronous.
        assertFalse(sent("finarea.MobileVoip.BroadCastId.UI_STATE").isEmpty());
        idle();
        assertEquals(LoggedOn, uc.getUserState());
        assertEquals("sip.example", uc.getAccountInfo().RegistrarHost);

        uc.signOut();
        idle();
        assertEquals(LoggedOff, uc.getUserState());
        // The masked password logs on the stored account unchanged.
        uc.sipLogin("bob", "     ", "Alpha", "sip.example", "", 5060);
        idle();
        assertEquals(LoggedOn, uc.getUserState());
        // The stored password is kept, so the all-space password did not overwrite it.
        assertEquals("pw", uc.getAccountInfo().sPassword);
        uc.logoffSip();
        idle();
        assertEquals(LoggedOff, uc.getUserState());

        // While Connecting is reported, the new SIP logon is held back: the account stays on the
        // old user. Once LoggedOff is reported and the looper runs, the held logon runs with the
        // new user, registrar and proxy.
        report(Connecting);
        uc.sipLogin("carol", "pw2", "", "sip.example", "proxy.example", 5060);
        assertEquals("bob", uc.getAccountInfo().sUserName);
        report(LoggedOff);
        idle();
        assertEquals("carol", uc.getAccountInfo().sUserName);
        assertEquals(LoggedOn, uc.getUserState());
        assertEquals("sip.example", uc.getAccountInfo().RegistrarHost);
        assertEquals("proxy.example", uc.getAccountInfo().ProxyHost);
    }

    @Test
    public void permissionsFollowTheirRules() {
        shadowOf(app).clearBroadcastIntents();
        // isPermitted also posts an alert on denial. Its message contains the action's
        // description, the reason and the suggestion.
        assertFalse(uc.isPermitted(PermissionType.LogOut));
        String message = lastAlertMessage();
        for (int id : new int[]{R.string.AppUserControl_DescriptionLogOut, R.string.AppUserControl_PermissionShouldLoginReason,
                R.string.AppUserControl_PermissionShouldLoginSuggestion}) {
            assertTrue(message, message.contains(str(id)));
        }
        assertEquals(str(R.string.AppUserControl_PermissionShouldLoginReason), denial(PermissionType.CallVoip));
        // checkPermissionWithDetails posts no alert, so the count is still the one from
        // isPermitted.
        assertEquals(1, sent(ALERT).size());
        String notAllowed = str(R.string.AppUserControl_PermissionNotAllowedReason);
        // While logged off, these two types are refused as not allowed rather than with the
        // need-login reason. Account creation and username recovery stay allowed.
        assertEquals(notAllowed, denial(PermissionType.SendMessage));
        assertEquals(notAllowed, denial(PermissionType.MobileTopUp));
        assertNull(denial(PermissionType.CreateUser));
        assertNull(denial(PermissionType.ForgotUsername));

        logOn("secret");
        for (PermissionType type : new PermissionType[]{PermissionType.BuyCredit, PermissionType.CallVoip,
                PermissionType.CallBack, PermissionType.SendMessage, PermissionType.MobileTopUp}) {
            assertNull(type.name(), denial(type));
        }
        String logout = str(R.string.AppUserControl_PermissionShouldLogoutReason);
        // Once logged on, logging in again and password recovery are refused with the
        // should-log-out reason.
        assertEquals(logout, denial(PermissionType.LogIn));
        assertEquals(logout, denial(PermissionType.ForgotPassword));
        // Invitations need a caller id. After setCli stores one, the denial goes away.
        assertEquals(str(R.string.AppUserControl_PermissionNoCallerIdReason), denial(PermissionType.SendInvitations));
        uc.setCli("+31612345678", true);
        assertNull(denial(PermissionType.SendInvitations));

        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // Local access checks the phone network in steps. An empty operator gives the no-country
        // reason. An absent SIM gives no mobile network. With a ready SIM, a three-digit operator
        // still gives no mobile network, while the five-digit one is allowed. Roaming does not
        // change the result.
        shadowOf(phone).setNetworkOperator("");
        assertEquals(str(R.string.AppUserControl_PermissionNoPhoneCountryReason), denial(PermissionType.LocalAccess));
        shadowOf(phone).setNetworkOperator("20404");
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        String noNetwork = str(R.string.AppUserControl_PermissionNoMobileNetworkReason);
        assertEquals(noNetwork, denial(PermissionType.LocalAccess));
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setNetworkOperator("204");
        assertEquals(noNetwork, denial(PermissionType.LocalAccess));
        shadowOf(phone).setNetworkOperator("20408");
        assertNull(denial(PermissionType.LocalAccess));
        shadowOf(phone).setIsNetworkRoaming(true);
        assertNull(denial(PermissionType.LocalAccess));

        // Reports without idle change permissions at once. NoInternet refuses even account
        // creation.
        report(NoInternet);
        assertEquals(str(R.string.AppUserControl_PermissionNoInternetReason), denial(PermissionType.CreateUser));
        report(Connected);
        // In Connected, calls are refused as temporarily not authorised, and password recovery as
        // not yet logged out.
        assertEquals(str(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedReason), denial(PermissionType.CallVoip));
        assertEquals(str(R.string.AppUserControl_PermissionNotYetLoggedoutReason), denial(PermissionType.ForgotPassword));
        assertFalse(uc.isPermitted(PermissionType.BuyCredit));
        // The alert from isPermitted in this state carries the temporary action text.
        assertTrue(lastAlertMessage().contains(str(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedAction)));
        report(Connecting);
        assertEquals(str(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedReason), denial(PermissionType.LogOut));
        // LoggedOnFailed asks for credentials instead.
        report(LoggedOnFailed);
        assertEquals(str(R.string.AppUserControl_PermissionShouldProvideCredentialsReason), denial(PermissionType.LogOut));
    }

    @Test
    public void buyCreditDialogAndPurchaseEndUnpaid() {
        logOn("secret");
        // Returns true when the dialog is offered. The dialog appears after idle, and its positive
        // button starts a purchase that ends as billing not possible, with a toast.
        assertTrue(uc.showBuyCreditDialog());
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.AppUserControl_ShowBuyCreditDialogBuyMessage), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        InAppPurchase first = uc.getBuyCreditPurchase();
        assertTrue(first.isInAppBillingNotPossible());
        assertEquals(str(R.string.MainActivity_InAppBillingNotPossible), ShadowToast.getTextOfLatestToast());

        shadowOf(app).clearBroadcastIntents();
        // A second start cancels the earlier purchase object, creates a new one and sends exactly
        // one update broadcast.
        uc.startBuyCredit();
        assertTrue(first.isCancelled());
        assertTrue(uc.getBuyCreditPurchase().isInAppBillingNotPossible());
        assertEquals(1, sent("finarea.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE").size());

        SharedPreferences flags = app.getSharedPreferences("feature_flags", 0);
        // commit writes at once, so the flags count for the next calls. With both off,
        // startBuyCredit still creates a billing-not-possible purchase without broadcasting, and
        // the dialog is refused.
        flags.edit().putBoolean("inapp_billing", false).putBoolean("buy_credit", false).commit();
        shadowOf(app).clearBroadcastIntents();
        uc.startBuyCredit();
        assertTrue(uc.getBuyCreditPurchase().isInAppBillingNotPossible());
        assertFalse(uc.showBuyCreditDialog());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void feedbackIsSubmittedFailsCancelsAndIgnoresOtherAnswers() {
        FeedbackSenderApi sender = uc.getFeedbackSender();
        uc.submitFeedback("Hi", "", UserAccount.EIssueType.General, "me");
        uc.submitFeedback("Hi", "Works", UserAccount.EIssueType.General, "me");
        // Reference -1 belongs to no pending request, so the error is ignored. The state stays
        // WaitResponse until the posted answer turns it into Submitted.
        uc.IUserAccountSendFeedbackError(-1, 1);
        assertEquals(FeedbackState.WaitResponse, sender.getState());
        idle();
        assertEquals(FeedbackState.Submitted, sender.getState());

        // An empty message ends in Error once the looper runs.
        uc.submitFeedback("Hi", "", UserAccount.EIssueType.Call, "me");
        idle();
        assertEquals(FeedbackState.Error, sender.getState());

        uc.submitFeedback("Hi", "Again", UserAccount.EIssueType.Other, "me");
        // Cancelling while waiting leaves the sender Idle after the looper runs.
        sender.cancelFeedback();
        idle();
        assertEquals(FeedbackState.Idle, sender.getState());
    }

    @Test
    public void websiteAndUrlRequests() {
        // While logged off, the public site opens as a VIEW intent with FLAG_ACTIVITY_NEW_TASK.
        uc.openWebsite();
        idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.product-one.example/mobile/", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        logOn("secret");
        uc.openWebsite();
        // While logged on, a second call during the pending auto-login only shows the wait toast.
        // Exactly one activity starts, for the auto-login URL.
        uc.openWebsite();
        assertEquals(str(R.string.AppUserControl_OpenWebsiteWaitFor), ShadowToast.getTextOfLatestToast());
        idle();
        assertEquals("https://myaccount.vendor.example/autologin?user=alice",
                shadowOf(app).getNextStartedActivity().getDataString());
        assertNull(shadowOf(app).getNextStartedActivity());

        final List<String> got = new ArrayList<>();
        AutoLoginCallback callback = new AutoLoginCallback() {
            @Override
            public void onUrlReceived(String url) {
                got.add(url);
            }

            @Override
            public void onUrlFailed() {
                got.add("failed");
            }
        };
        // A null number is refused with -1 and no request.
        assertEquals(-1, uc.requestMobileTopUpUrl(callback, null));
        uc.requestMobileTopUpUrl(callback, "0612345678");
        int login = uc.requestAutoLoginUrl(callback);
        int dropped = uc.requestAutoLoginUrl(callback);
        // The cancelled reference never reaches its callback. The results sent after idle, for
        // both references, add nothing, so only the first answer of each live request is kept: the
        // top-up URL, then the auto-login URL.
        uc.cancelUrlRequest(dropped);
        idle();
        uc.IUserAccountGetAutoLoginUrlResult(login, 0, "again");
        uc.IUserAccountGetAutoLoginUrlResult(dropped, 0, "late");
        assertEquals(Arrays.asList("https://myaccount.vendor.example/mobiletopup?user=alice&number=0612345678",
                "https://myaccount.vendor.example/autologin?user=alice"), got);
    }

    @Test
    public void phoneNumbersAndCallerId() {
        // Creating a user with a phone number gives a non-empty VoIP-in number.
        uc.createMVUser(0, 0, 31, "0612345678", "", 1, "", "");
        idle();
        String voip = uc.getPhoneNumberInfo().VoipInNr;
        assertFalse(voip.isEmpty());
        // Added numbers are kept in order with their type, but stay unverified: the verified list
        // still holds only the VoIP number.
        uc.addPhoneNumber(UserAccount.PhoneNumberType.Mobile, "+31611111111");
        uc.addPhoneNumber(UserAccount.PhoneNumberType.Home, "+31202222222");
        List<UserAccount.PhoneVerifyInfo> list = uc.getPhoneNumberInfo().phoneVerifyInfoList;
        assertEquals("+31611111111", list.get(0).phoneInfo.phoneNr);
        assertEquals(UserAccount.PhoneNumberType.Home, list.get(1).phoneInfo.phoneNrType);
        assertEquals(Arrays.asList(voip), uc.getVerifiedPhoneNumbers());

        // A call-end verification adds a third entry and marks it verified. Repeating it for the
        // same number fails.
        uc.startCallEndVerification("+31633333333");
        idle();
        assertEquals(3, uc.getPhoneNumberInfo().phoneVerifyInfoList.size());
        assertEquals(Arrays.asList(voip, "+31633333333"), uc.getVerifiedPhoneNumbers());
        CallType.VerificationResult again = uc.startCallEndVerification("+31633333333");
        idle();
        assertFalse(again.isSucceeded());

        // The caller id is empty until setCli returns 0 for the verified number.
        assertEquals("", uc.getCallerIdNumber());
        assertEquals(0, uc.setCli("+31633333333", true));
        assertEquals("+31633333333", uc.getCallerIdNumber());
    }

    @Test
    public void anonymousCallerIdAndAllowedTypesAreStored() {
        // The allowed verification types for the number are stored as booleans in the
        // "allowed_types" preferences.
        uc.getAllowedVerificationTypes("+31612345678");
        idle();
        SharedPreferences types = app.getSharedPreferences("allowed_types", 0);
        assertTrue(types.getBoolean("tpSms", false));
        assertTrue(types.getBoolean("tpNarrator", false));

        uc.startCallEndVerification("+31612345678");
        idle();
        // After a verification, the anonymous caller-id answer is stored as allowed. This differs
        // from the false stored at logon in another test.
        uc.requestAnonymousCallerIdAllowed();
        idle();
        assertTrue(app.getSharedPreferences("anonymous_callerid", 0).getBoolean("Allowed", false));
    }

    @Test
    public void bannerUpdatesAndCoreQuestionsAnswered() {
        shadowOf(app).clearBroadcastIntents();
        // Each of the three banner callbacks sends its own control-update broadcast.
        uc.IUserAccountBannerShowContent("https://ad.example/", "ad");
        uc.IUserAccountBannerThirdParty(new String[]{"k"}, new String[]{"v"});
        uc.IUserAccountBannerHide();
        assertEquals(3, sent("finarea.MobileVoip.BANNER_CONTROL_UPDATE").size());

        // The device identifier is non-empty and the same on every call.
        String id = uc.IUserAccountGetDeviceIdentifier();
        assertFalse(id.isEmpty());
        assertEquals(id, uc.IUserAccountGetDeviceIdentifier());
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        // The connection type follows the active network: Wi-Fi gives the Wi-Fi code, and no
        // network gives the no-internet code.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(NetworkConnectionType.connectionTypeWifi.getCode(), uc.IUserAccountGetConnectionType());
        shadowOf(network).setActiveNetworkInfo(null);
        assertEquals(NetworkConnectionType.connectionTypeNoInternet.getCode(), uc.IUserAccountGetConnectionType());
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("LTE", uc.IUserAccountGetNativeCellularNetworkType());
        // The product number is parsed from the fifth argument of createMVUser, so "42" gives 42.
        uc.createMVUser(0, 0, 31, "phone-1", "42", 1, "", "");
        assertEquals(42, uc.IUserAccountGetWxxProductNumber());
        // No location is given for this request.
        assertFalse(uc.IUserAccountGetLocation(1, new IUserAccount.LocationResult()));
    }

    @Test
    public void pushTokenRunsWakeUpPushTaskWithOneIdEachTime() throws InterruptedException {
        // Each call runs a wake-up push task on another thread. The loop polls the ThreadGuard log
        // every 10 ms, up to 500 times, until two entries appear.
        uc.IUserAccountGetPushToken();
        uc.IUserAccountGetPushToken();
        List<String> ids = new ArrayList<>();
        for (int wait = 0; ids.size() < 2 && wait < 500; wait++) {
            Thread.sleep(10);
            ids.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ThreadGuard")) {
                if (item.msg.contains("wakeUpId=")) {
                    // "wakeUpId=" is 9 characters, so adding 9 keeps only the id after it. Both
                    // runs must log the same non-null id.
                    ids.add(item.msg.substring(item.msg.indexOf("wakeUpId=") + 9));
                }
            }
        }
        assertEquals(2, ids.size());
        assertNotEquals("null", ids.get(0));
        assertEquals(ids.get(0), ids.get(1));
    }

    @Test
    public void exitEndsCallsThenTheApp() {
        // The audio mode is set to in-communication before exit. After idle the app is exiting and
        // the activity is finishing.
        app.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_COMMUNICATION);
        uc.exit();
        idle();
        assertTrue(app.isExiting());
        assertTrue(activity.isFinishing());
    }
}
