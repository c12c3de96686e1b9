/*
 * Connects the UserAccount core to the Android UI. Outgoing requests call
 * UserAccount.getInstance() (most under CLock), store the returned request reference, and match it
 * when the matching IUserAccount* callback comes back. Callback results update shared fields such
 * as userState, balance, the provider list and the verification requests, and are turned into
 * Intent broadcasts, toasts and alert dialogs. Nested helpers each keep their own state: creation
 * events, a SIP login state machine, feedback submission, a buy-credit purchase and a permission
 * checker that reads userState. setApplicationObjects must run after the constructor and before
 * any method that touches callControl, configStorage, networkInfo, voipClientContacts,
 * telephonyInfo or applicationType.
 */
package app.calls.model;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.ErrorServerInfo.ErrorServerInfo;
import JavaVoipCommonCodebaseItf.LocalAccess.LocalAccess;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.Phone2PhoneControl;
import JavaVoipCommonCodebaseItf.Sms.Sms;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.VerificationType;
import JavaVoipCommonCodebaseItf.VCCBException;
import JavaVoipCommonCodebaseItf.WakeUp.IWakeUp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import app.autoverify.AutoVerifyCallerIdFragment;
import calllog.CallLog;
import contacts.ContactList;
import contacts.ContactListProvider;
import contacts.ContactListener;
import app.calls.model.CallType.VerificationResult.VerificationResultCode;
import finarea.InternetCalls.R;
import finarea.MobileVoip.ui.activities.BaseActivity;
import finarea.MobileVoip.ui.activities.MainActivity;
import logging.AppLog;
import logging.ThreadGuard;
import providers.ProviderListFragment;
import reporting.CrashReporter;
import sip.SIPProviderListFragment;
import tasks.FingerprintTask;
import tasks.PushMessagesTask;
import userstate.UserStateNotifier;
import web.UrlOpenListener;
import web.UrlRequester;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shared.MobileVoip.DebugLog;
import shared.MobileVoip.ErrorCode;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.NetworkConnectionType;

/**
 * Application-level user control.
 *
 * This directly implements the low-level VCCB interfaces and wraps higher-level
 * version of them, including finer-grained states.
 */
public class AppUserControl
        implements
        CallType,
        ContactListener,
        UrlOpenListener,
        CallLog.CallLogListener
{
    /**
     * Buy credit purchase, if any.
     */
    private BuyCreditPurchase buyCreditPurchase;

    /**
     * Injected by setApplicationObjects and null until then; setCurrentUserState marks it
     * available or reset on logon and logoff, and exit ends calls through it.
     */
    private CallControlApi callControl;

    /**
     * Injected by setApplicationObjects; supplies the application type, the device identifier and
     * the "PostponedDycoloTest" string read after logon.
     */
    private ConfigStorageApi configStorage;

    /**
     * Internet connection status.
     */
    private ConnectionStatusApi networkInfo;

    /**
     * Injected by setApplicationObjects. IUserAccountGetPushToken checks it for null before use
     * and returns early without it.
     */
    private WakeUpControlApi wakeUpControl;

    /**
     * Receives each IUserAccountVoipClientContact callback and is cleared when the user state
     * becomes LoggedOff or Disconnected.
     */
    private VoipClientContactsApi voipClientContacts;

    /**
     * Telephony info.
     */
    private TelephonyInfoApi telephonyInfo;

    /**
     * The application type (MobileVoip, SoftDialer, SipGo ...)
     */
    private IConfigurationStorage.ApplicationType applicationType;

    /**
     * Verification type last reported by IValidateVerificationCode or
     * IUserAccountNewVerificationCodeResult; setCreationState adds it to the CREATION broadcast
     * whenever the new state is Asking_Validate_Code.
     */
    private int validationType;

    /**
     * Current core user state, written only by setCurrentUserState and read by the permission
     * checker, the SIP state machine and canChangeAccount.
     */
    private IUserAccount.UserState userState;

    /**
     * The chained assignment gives userState and previousUserState the same starting value,
     * Unknown, so the first real state change is seen as coming from Unknown.
     */
    private IUserAccount.UserState previousUserState = userState = IUserAccount.UserState.Unknown;

    /**
     * Last balance reported by the core, or null when none has been seen since start or since the
     * last LoggedOff/Disconnected; while null, the next balance report cannot trigger the
     * credit-increased toast.
     */
    private Float balance = null;

    /**
     * Set to true when the list of contacts on the phone has been requested.
     */
    private boolean contactListRequested = false;

    /**
     * Request id while waiting for the auto login URL of the website.
     */
    private int[] autoLoginRequestId = null;

    // Provider list ----------------------------------------------------------

    private ArrayList<ProviderInfo> providerList = new ArrayList<>();

    /**
     * Moves Idle to Receiving when GetProviderList is accepted, Receiving to Received when the
     * result arrives, and Receiving back to Idle on cancel; requestProviderList and
     * cancelProviderList switch on it under CLock.
     */
    private ProviderListState providerListState = ProviderListState.Idle;

    /**
     * One-element out-parameter for GetProviderList; element 0 keeps the reference that
     * cancelProviderList passes to CancelGetProviderList.
     */
    private int[] providerListRequestId = new int[1];

    // User state -------------------------------------------------------------

    /**
     * Used for re-trying after it fails to connect with the internet.
     */
    private long noInternetRetries = 0L;

    /**
     * Result of the last request for a new validation code.
     */
    private boolean newCodeRequestResult = false;

    /**
     * Set to true when we are in the process of creating the account.
     */
    private boolean creating = false;

    /**
     * when true, the account was already successfully created.
     */
    private boolean registrationSuccess = false;

    /**
     * Kept apart from currentRequest because validation callbacks are matched only against this
     * field in onValidationResult.
     */
    private ValidateVerificationRequest validationRequest = null;

    /**
     * The single live non-validation request; every on*Result method checks both its request id
     * and its subclass before forwarding, so a result for an older or different request is
     * dropped.
     */
    private VerificationRequest currentRequest = null;

    // In-app billing ---------------------------------------------------------

    private final InAppBillingFlag inAppBillingFlag = new InAppBillingFlag();

    // SIP Provider List ----------------------------------------------------

    private String[] sipProviderList = null;
    /**
     * Non-null while a SIP provider list request is outstanding; getSIPProviders starts a new
     * request only when it is null, and the matching result clears it.
     */
    private Integer sipProviderListRequestId = null;

    // Banner control ---------------------------------------------------------

    private BannerControl bannerControl = new BannerControl();

    /**
     * True when a purchase was requested. This is toggled after a purchase has been requested,
     * and then checked when the new credit balance has been received, to diffrencinte between
     * web-based purchases and app-based purchases.
     */
    private boolean purchaseRequested;

    /**
     * Callbacks for requestMobileTopUpUrl keyed by the core's request reference; an entry leaves
     * the map when its URL result arrives or when cancelUrlRequest runs, so each callback fires at
     * most once.
     */
    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, AutoLoginCallback> mobileTopUpCallbacks;

    /**
     * Same keying and removal rules as mobileTopUpCallbacks, but filled by requestAutoLoginUrl;
     * the separate map lets the two callers use different callbacks for the same kind of URL
     * result.
     */
    private final HashMap<Integer, AutoLoginCallback> autoLoginCallbacks;

    /**
     * Creation state, broadcast on every change.
     */
    private CreationState creationState;

    /**
     * Filled by broadcastUserBalance: balanceText holds the last balance string and lowBalance the
     * low-credit flag, both reset to "" and false on logoff or disconnect.
     */
    public BalanceInfo balanceInfo;

    // Alert dialog -----------------------------------------------------------

    /**
     * Increased when the contents of the alertDialog variable changes.
     */
    private int alertDialogId;

    /**
     * Current alert dialog, if any.
     */
    private AlertDialogInfo alertDialog;

    /**
     * Shared listener handed to every verification request started here; each notified result goes
     * to sendVerificationResult.
     */
    VerificationListener verificationListener;

    /**
     * Android context.
     */
    private Context context;

    /**
     * Mobile application - the top of the app control tree.
     */
    private MobileApplication application;

    /**
     * Built in the constructor from the application context; it reads userState and the account
     * info on each check, so its answers follow the latest state.
     */
    private final PermissionChecker permissionChecker;

    /**
     * Handles one feedback submission at a time; the send-feedback callbacks are forwarded to it
     * by request reference.
     */
    private FeedbackSender feedbackSender;

    /**
     * Receives this instance during construction; only SipGo builds feed it user-state changes
     * from IUserAccountUserLogonResult.
     */
    private SipLoginStateMachine sipLoginStateMachine;

    /**
     * Required constructor.
     */
    public AppUserControl(MobileApplication app, int networkTransports) {
        new BannerControl();
        // Starts false so the first balance increase is counted as a web purchase unless
        // startBuyCredit or the buy-credit dialog sets it.
        purchaseRequested = false;
        mobileTopUpCallbacks = new HashMap<>();
        autoLoginCallbacks = new HashMap<>();
        creationState = CreationState.Idle;
        // The listener passed to BalanceInfo has no methods overridden; the balance fields are
        // written directly by broadcastUserBalance.
        this.balanceInfo = new BalanceInfo(new BalanceInfo.Listener() {
        });
        // Starts at -1 so the pre-increment in showAlertDialog gives the first dialog id 0.
        alertDialogId = -1;
        alertDialog = null;
        // Each request that finishes with notify set ends up in sendVerificationResult through
        // this listener.
        verificationListener = new VerificationListener() {
            @Override
            public void onVerificationResult(VerificationResult result) {
                AppUserControl.this.sendVerificationResult(result);
            }
        };
        // The application object serves as both context and application; start() and the
        // buy-credit dialog cast context back to MobileApplication, which holds because of this
        // assignment.
        this.context = app;
        this.application = app;

        // Features
        this.permissionChecker = new PermissionChecker(app);

        // Setup feedback sender
        this.feedbackSender = new FeedbackSender();

        // SIP login/logoff
        this.sipLoginStateMachine = new SipLoginStateMachine(context, this);
    }

    // Cancellation -----------------------------------------------------------

    private void cancelAllRequests() {
        // Cancels the current request first, then the validation request; both slots end up null,
        // so each start method begins with no live request.
        cancelCurrentRequest();
        cancelValidationRequest();
    }

    private void cancelValidationRequest() {
        if (validationRequest != null) {
            // A finished request is not cancelled again because its cancelRequest would finish it
            // once more with rcUnknown and overwrite the stored result code.
            if (!validationRequest.isFinished()) {
                validationRequest.cancelRequest();
            }
            // Cleared even when already finished, so a late validation callback finds no request
            // and onValidationResult ignores it.
            validationRequest = null;
        }
    }

    private void cancelCurrentRequest() {
        // Same pattern as cancelValidationRequest: cancel only if unfinished, then drop the
        // reference so late callbacks for its id are ignored.
        if (currentRequest != null) {
            if (!currentRequest.isFinished()) {
                currentRequest.cancelRequest();
            }
            currentRequest = null;
        }
    }

    // Utilities --------------------------------------------------------------

    private String getWebsiteUrl() {
        // Fallback website for openWebsite and the auto-login result; it switches on
        // applicationType, so setApplicationObjects must have run first or the switch on a null
        // enum throws.
        String website;
        IUserAccount.WxxProduct wxxProduct = new IUserAccount.WxxProduct();
        switch (applicationType) {
            case MobileVoip:
                // GetWxxProductNr fills wxxProduct; on true the product number is formatted into
                // the account page with Locale.US so digits stay ASCII, e.g. product 42 gives
                // "...myaccount.php?product=42", otherwise a plain page is used.
                website = UserAccount.getInstance().GetWxxProductNr(wxxProduct)
                        ? String.format(Locale.US,
                        "https://www.product-one.example/mobile/myaccount.php?product=%d",
                        wxxProduct.wxxProductNr) : "http://www.product-one.example/mobile/";
                break;
            case Scydo:
            case ScydoTest:
                website = "http://www.product-two.example/";
                break;
            case SipGo:
                website = "http://www.product-three.example/";
                break;
            case YourDialer:
                website = "http://www.product-four.example/";
                break;
            case SoftDialer:
                website = "http://www.product-five.example/";
                break;
            case MobiCalls:
                // Same product-number rule as MobileVoip, applied to a different site.
                website = UserAccount.getInstance().GetWxxProductNr(wxxProduct)
                        ? String.format(Locale.US,
                        "https://www.product-six.example/mobile/myaccount.php?product=%d",
                        wxxProduct.wxxProductNr) : "http://www.product-six.example/";
                break;
            default:
                // Every application type not listed falls back to this generic site.
                website = "http://www.vendor.example/";
                break;
        }
        return website;
    }

    // Phone number lists -----------------------------------------------------

    private ArrayList<String> getPhoneNumbers(boolean voipNumber,
                                              boolean verifiedOnly,
                                              UserAccount.PhoneNumberType[] phoneNumberTypes) {
        // Returns a new list on every call; an empty list means no phone number info or nothing
        // passed the filters.
        ArrayList<String> phoneNrs = new ArrayList<String>();

        // Get phone number info, if any
        CLock.getInstance().myLock();
        // CLock is held only while the info object is fetched; the filtering below runs unlocked
        // on the returned object.
        UserAccount.PhoneNumberInfo phoneNumberInfo = getPhoneNumberInfo();
        CLock.getInstance().myUnlock();
        if (phoneNumberInfo != null) {
            // Check if voip number should be included
            if (voipNumber) {
                // The VoIP inbound number, when requested, goes first and only if non-null and
                // non-empty.
                if (phoneNumberInfo.VoipInNr != null && !phoneNumberInfo.VoipInNr.contentEquals(""))
                    phoneNrs.add(phoneNumberInfo.VoipInNr);
            }

            // Add all filtered phone numbers
            for (UserAccount.PhoneVerifyInfo info : phoneNumberInfo.phoneVerifyInfoList) {
                // Skip non-verified numbers if validation was requested
                if (verifiedOnly && !info.verified) {
                    // With verifiedOnly set, unverified entries are skipped before any type
                    // filtering.
                    continue;
                }

                // Add filtered to final list
                if (phoneNumberTypes != null) {
                    for (UserAccount.PhoneNumberType type : phoneNumberTypes) {
                        if (type == info.phoneInfo.phoneNrType) {
                            phoneNrs.add(info.phoneInfo.phoneNr);
                            // The break stops after the first matching type, so listing a type
                            // twice, e.g. {Mobile, Mobile}, still adds each number once.
                            break;
                        }
                    }
                } else {
                    phoneNrs.add(info.phoneInfo.phoneNr);
                }
            }
        }

        return phoneNrs;
    }

    // User account creation --------------------------------------------------

    private synchronized void onCreationEvent(CreationEvent creationEvent) {
        // Synchronized, so concurrent core callbacks cannot interleave transitions. Events not
        // listed for the current state are ignored. Example: create_requested in Idle gives
        // Creating, ask_validation then gives Asking_Validate_Code, validation_requested gives
        // Validating, and validation_wrong returns to Asking_Validate_Code. Created has no case,
        // so every event is ignored once it is reached.
        ThreadGuard.log(this, "onCreationEvent - creationEvent=%s, mCreationState=%s",
                creationEvent, this.creationState);
        switch (creationState) {
            case Idle:
                switch (creationEvent) {
                    case create_requested:
                        setCreationState(CreationState.Creating);
                        break;
                }
                break;
            case Creating:
                switch (creationEvent) {
                    // A disconnect or failure while creating returns to Idle so a new
                    // create_requested can start again.
                    case disconnected:
                    case create_failed:
                        setCreationState(CreationState.Idle);
                        break;
                    case ask_validation:
                        setCreationState(CreationState.Asking_Validate_Code);
                        break;
                }
                break;
            case Asking_Validate_Code:
                switch (creationEvent) {
                    case validation_requested:
                        setCreationState(CreationState.Validating);
                        break;
                    // Moves into a waiting state that only request_new_validate_code_result
                    // leaves; disconnected is not handled there.
                    case request_new_validate_code:
                        setCreationState(CreationState.Wait_Request_New_Validate_Code_Result);
                        break;
                    case validation_cancelled:
                    case create_failed:
                    case disconnected:
                        setCreationState(CreationState.Idle);
                        break;
                }
                break;
            case Wait_Request_New_Validate_Code_Result:
                switch (creationEvent) {
                    // Returning to Asking_Validate_Code from this state makes setCreationState add
                    // the new-code request result to its broadcast.
                    case request_new_validate_code_result:
                        setCreationState(CreationState.Asking_Validate_Code);
                        break;
                }
                break;
            case Validating:
                switch (creationEvent) {
                    case validation_ok:
                        setCreationState(CreationState.Created);
                        break;
                    case validation_wrong:
                        setCreationState(CreationState.Asking_Validate_Code);
                        break;
                    case disconnected:
                        setCreationState(CreationState.Idle);
                        break;
                }
                break;
        }
    }

    // Broadcasts -------------------------------------------------------------

    /**
     * Logs the user state to analytics.
     */
    private void logUserStateAnalytics(IUserAccount.UserState eCurrentUserState) {
        // Skipped entirely when MobileApplication.instance is null. Each call ends in one
        // trackEvent with count 1; LoggedOnFailed and LoggedOn also log a separate log-in event
        // first, and unlisted states append the state name to the default action text.
        if (MobileApplication.instance != null) {
            String sValue;
            switch (eCurrentUserState) {
                case LoggedOnFailed:
                    sValue = context.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOnFailed);
                    MobileApplication.instance.getAnalytics()
                            .logEvent(
                                    context.getResources().getString(R.string.FirebaseAnalyticsEvent_LogIn),
                                    sValue);
                    break;
                case Disconnected:
                    sValue = context.getResources().getString(R.string.AnalyticsEventAction_UserStateDisconnected);
                    break;
                case NoInternet:
                    sValue = context.getResources().getString(R.string.AnalyticsEventAction_UserStateNoInternet);
                    break;
                case LoggedOff:
                    sValue = context.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOff);
                    break;
                case LoggedOn:
                    sValue = context.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOn);
                    MobileApplication.instance.getAnalytics()
                            .logEvent(
                                    context.getResources().getString(R.string.FirebaseAnalyticsEvent_LogIn),
                                    sValue);
                    break;
                default:
                    sValue = context.getResources().getString(R.string.AnalyticsEventAction_UserStateDefault) + eCurrentUserState;
                    break;
            }
            MobileApplication.instance.getAnalytics().trackEvent(
                    context.getResources().getString(R.string.AnalyticsCategories_UserControl),
                    sValue,
                    context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                    1L);
        }
    }

    private void sendVerificationResult(final VerificationResult verificationResult) {
        // These two request types store their results in SharedPreferences themselves, so nothing
        // is broadcast for them.
        if (verificationResult instanceof AllowedVerificationTypesRequest
                || verificationResult instanceof AnonymousCallerIdRequest) {
            // Handled internally
            return;
        }
        // Validation results and all other verification results use different broadcast actions so
        // receivers can tell them apart.
        String broadcastId;
        if (verificationResult instanceof ValidateVerificationRequest) {
            broadcastId = "finarea.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE";
        } else {
            broadcastId = "finarea.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE";
        }
        // The alert text is looked up by resource name built from the result code name, e.g.
        // rcSystemError gives "PhoneNumbersActivity_Errorcode_rcSystemError"; a string resource of
        // that name must exist for each code that reaches this point.
        String sAlertStringKey = "PhoneNumbersActivity_Errorcode_"
                + verificationResult.getResultCode().toString();
        int msgID = context.getResources()
                .getIdentifier(sAlertStringKey, "string",
                        context.getPackageName());
        String sAlert = ErrorServerInfo.getInstance().GetMediumText(
                context.getResources().getString(msgID));
        String sTitle = ErrorServerInfo.getInstance().GetHeader(
                context.getResources().getString(
                        R.string.PhoneNumbersActivity_Errorcode_TitleMessage));
        Intent intent;

        AppLog.debug("CLI",
                "[AppUserControl] sendVerificationResult, VALUE_VERIFICATION_RESULT_CODE: "
                        + verificationResult.getResultCode().toString() + ", message: " + sAlert);

        // Three paths: success sends a plain update broadcast; any code other than
        // rcAlreadyVerified goes to the error handling below; rcAlreadyVerified sends a
        // "verification done" broadcast.
        if (verificationResult.getResultCode() == VerificationResultCode.rcSuccess) {
            intent = new Intent(broadcastId);
            // On success both the phone-number-type and verification-type extras carry the same
            // source code.
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber",
                    verificationResult.getPhoneNumber());
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype",
                    verificationResult.getSource().getCode());
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype",
                    verificationResult.getSource().getCode());
        } else if (verificationResult.getResultCode() != VerificationResultCode.rcAlreadyVerified) {
            // Final so the dialog button listeners below can add extras and resend this same
            // intent later.
            final Intent oFinIntent = new Intent(broadcastId);

            // Common code
            oFinIntent.putExtra("finarea.MobileVoip.Value.VERIFICATION_PHONENR",
                    verificationResult.getPhoneNumber());
            oFinIntent.putExtra("finarea.MobileVoip.Value.VERIFICATION_PHONENR_TYPE",
                    verificationResult.getSource().getCode());
            oFinIntent.putExtra("finarea.MobileVoip.Value.VERIFICATION_RESULT_CODE",
                    verificationResult.getResultCode().getCode());
            oFinIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert", sAlert);
            oFinIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title", sTitle);
            oFinIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype",
                    verificationResult.getSource().getCode());

            AppLog.debug("CLI", "[AppUserControl] ShowAlertDialog + sTitle: "
                    + sTitle + ", VALUE_VERIFICATION_RESULT_CODE: "
                    + verificationResult.getResultCode());
            // Chooses how the error is shown; each case returns, so the shared sendBroadcast at
            // the end runs only for success and rcAlreadyVerified.
            switch (verificationResult.getResultCode()) {
                case rcAutoverifyMaxAttemptsExceeded:
                case rcAutoverifyNoFreeLinenumber:
                case rcAutoverifyNoFreeCode:
                    // For the three auto-verify limits the phone-number type extra is replaced
                    // with Mobile before anything is sent.
                    oFinIntent.putExtra("finarea.MobileVoip.Value.VERIFICATION_PHONENR_TYPE",
                            VoipClientContactsApi.Contact.PhoneNumber.NumberType.Mobile);
                    AlertDialogInfo.AlertButton pOkButton = new AlertDialogInfo.AlertButton(
                            context.getResources().getString(
                                    R.string.Global_ButtonTextOk),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Check if current fragment is Auto Verify, else just do nothing
                                    String sFragment = BaseActivity.current.getCurrentFragmentName();
                                    // The OK button resends the intent with RETRY_LATER only when
                                    // the current fragment is the auto-verify screen; elsewhere
                                    // pressing OK does nothing.
                                    if (sFragment != null && sFragment.contentEquals(AutoVerifyCallerIdFragment.class.getName())) {
                                        oFinIntent.putExtra("finarea.MobileVoip.Value.VERIFICATION_RETRY_LATER", true);
                                        context.sendBroadcast(oFinIntent);
                                    }
                                }
                            });
                    showAlertDialog(sTitle, sAlert, pOkButton, null);
                    // This first broadcast goes out at once, before the user reacts to the dialog,
                    // without the retry-later flag.
                    context.sendBroadcast(oFinIntent);
                    return;

                case rcAccountUsernameVelocityExceeded:
                    // This code is broadcast without any dialog.
                    context.sendBroadcast(oFinIntent);
                    return;

                default:
                    // For every other error nothing is broadcast until the user presses Retry,
                    // which sends the intent with VERIFICATION_RETRY set to true.
                    AlertDialogInfo.AlertButton pRetryButton = new AlertDialogInfo.AlertButton(
                            context.getResources().getString(
                                    R.string.Global_ButtonTextRetry),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    oFinIntent.putExtra("finarea.MobileVoip.Value.VERIFICATION_RETRY", true);
                                    context.sendBroadcast(oFinIntent);
                                }
                            });
                    // The Cancel button has no listener, so cancelling the dialog sends no
                    // broadcast at all.
                    AlertDialogInfo.AlertButton pCancelButton = new AlertDialogInfo.AlertButton(
                            context.getResources().getString(
                                    R.string.Global_ButtonTextCancel),
                            null);
                    showAlertDialog(sTitle, sAlert, pRetryButton, pCancelButton);
                    return;
            }
        } else {
            // Reassigned so the debug line below names the action actually sent.
            broadcastId = "MobibleVoipApplication_Broadcast_Verification_Done";

            intent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", true);
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber",
                    verificationResult.getPhoneNumber());
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype",
                    verificationResult.getSource().getCode());
            intent.putExtra("finarea.MobileVoip.Value.VERIFICATION_RESULT_CODE",
                    verificationResult.getResultCode().getCode());

            String sAutoTitle = ErrorServerInfo.getInstance().GetHeader(
                    context.getResources().getString(
                            R.string.PhoneNumbersActivity_ShowProgressVerifyingCodeInfo));
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert", sAlert);
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title", sAutoTitle);
        }

        AppLog.debug("CLI", "[AppUserControl] SendBroadcast <" + broadcastId
                + ">, VALUE_VERIFICATION_RESULT_CODE: "
                + verificationResult.getResultCode());
        context.sendBroadcast(intent);
    }

    private void setCreationState(CreationState to) {
        // Sends a CREATION broadcast on every call with the to- and from-state codes attached.
        DebugLog.instance.add(DebugLog.Category.Creation, "Creation is " + to.toString());
        // The old state is kept before the field changes so both ends of the transition go into
        // the broadcast.
        CreationState from = creationState;
        this.creationState = to;

        Intent intent = new Intent("finarea.MobileVoip.BroadCastId.CREATION");
        intent.putExtra("finarea.MobileVoip.Value.CREATION_TO_STATE", to.getCode());
        intent.putExtra("finarea.MobileVoip.Value.CREATION_FROM_STATE", from.getCode());
        // Entering Asking_Validate_Code always carries the latest validationType, so the UI knows
        // which code entry to show.
        if (to == CreationState.Asking_Validate_Code)
            intent.putExtra("finarea.MobileVoip.Value.VALIDATION_TYPE", validationType);
        // The new-code result is attached only on the Wait_Request_New_Validate_Code_Result to
        // Asking_Validate_Code step, the one transition caused by
        // IUserAccountNewVerificationCodeResult.
        if (from == CreationState.Wait_Request_New_Validate_Code_Result
                && to == CreationState.Asking_Validate_Code) {
            intent.putExtra("finarea.MobileVoip.Value.VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT",
                    newCodeRequestResult);
        }

        ThreadGuard.log(this, "setCreationState - from: %s to: %s", from, to);
        context.sendBroadcast(intent);
    }

    /**
     * Called when the current balance was received.
     */
    private void broadcastUserBalance(String value, boolean lowCredit) {
        // balanceInfo is updated before broadcasting so a receiver that reads getBalanceInfo sees
        // the new values.
        balanceInfo.balanceText = value;
        balanceInfo.lowBalance = lowCredit;

        // The same value goes to three separate actions (main, drawer and login); logoff uses this
        // with "" and false to clear all three.
        Intent intent = new Intent("finarea.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN");
        intent.putExtra("finarea.Scydo.Value.USERBALANCE_INFORMATION", value);
        intent.putExtra("finarea.MobileVoip.Value.CURRENT_USER_BALANCE", true);
        context.sendBroadcast(intent);

        intent = new Intent("finarea.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER");
        intent.putExtra("finarea.Scydo.Value.USERBALANCE_INFORMATION", value);
        intent.putExtra("finarea.MobileVoip.Value.CURRENT_USER_BALANCE", true);
        context.sendBroadcast(intent);

        intent = new Intent("finarea.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_LOGIN");
        intent.putExtra("finarea.Scydo.Value.USERBALANCE_INFORMATION", value);
        intent.putExtra("finarea.MobileVoip.Value.CURRENT_USER_BALANCE", true);
        context.sendBroadcast(intent);
    }

    private void setProviderListState(ProviderListState to) {
        // The field changes on the calling thread while the fragment update is posted to the UI
        // thread through MainActivity.instance, which must therefore exist.
        providerListState = to;
        final Intent intent = new Intent("finarea.MobileVoip.BroadCastId.PROVIDER_LIST_STATE");
        intent.putExtra("finarea.MobileVoip.Value.PROVIDER_LIST_STATE", to.getCode());
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Runnable reads the field when it runs, so the log may show a later state,
                // while the intent keeps the state captured at call time.
                ThreadGuard.log(this, "setProviderListState - to: %s",
                        AppUserControl.this.providerListState.toString());
                ProviderListFragment fragment = (ProviderListFragment) MainActivity.instance
                        .getSupportFragmentManager().findFragmentByTag(ProviderListFragment.class.getName());
                if (fragment != null) {
                    // No system broadcast is sent; the intent reaches the provider list fragment
                    // only if it is currently attached.
                    fragment.handleBroadcast(intent);
                }
            }
        });
    }

    private void broadcastRegistrationFailure(int error) {
        // Failure sends creating=false and success=false with the core's error code.
        broadcastRegistration(false, false, error);
    }

    private void broadcastRegistration(boolean creating, boolean success, int error) {
        String errHeader;
        String errString;

        // The flags are written under this object's monitor, the same one getRegistrationResult
        // reads them under.
        synchronized (this) {
            this.creating = creating;
            this.registrationSuccess = success;
        }

        // Header and text come from the ErrorCode table; success passes error 0 through the same
        // lookup.
        errHeader = ErrorCode.getHeader(ErrorCode.fromCode(error), context);
        errString = ErrorCode.getText(ErrorCode.fromCode(error), context);

        Intent intent = new Intent("finarea.Scydo.BroadCastId.REGISTRATION");
        intent.putExtra("finarea.Scydo.Value.REGISTRATION_RESULT", this.registrationSuccess);
        intent.putExtra("finarea.Scydo.Value.REGISTRATION_STATE", this.creating);
        intent.putExtra("finarea.Scydo.Value.REGISTRATION_ERROR", error);
        intent.putExtra("finarea.Scydo.Value.REGISTRATION_ERROR_STRING", errString);
        intent.putExtra("finarea.Scydo.Value.REGISTRATION_ERROR_HEADER", errHeader);

        context.sendBroadcast(intent);
    }

    private void broadcastRegistrationSuccess() {
        // Success is reported with error 0 and creating=false.
        broadcastRegistration(false, true, 0);
    }

    private void setSIPProviderListState() {
        // Posted to the UI thread; the fragment reads the list itself on onProviderListUpdated, so
        // nothing is sent with the call.
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ThreadGuard.log(this, "setSIPProviderListState - to: %s", AppUserControl.this.sipProviderList.toString());
                SIPProviderListFragment fragment =
                        (SIPProviderListFragment) MainActivity.instance.getSupportFragmentManager()
                                .findFragmentByTag(SIPProviderListFragment.class.getName());
                if (fragment != null) {
                    fragment.onProviderListUpdated();
                }
            }
        });
    }

    // Verification requests --------------------------------------------------

    private VerificationResult startAutoVerificationRequest(VerificationListener pListener) {
        // Each start method follows the same order: cancel both live requests, create and start
        // the new one, then store it. If startRequest fails at once the request finishes with
        // rcSystemError without notifying, so no broadcast is sent and the stored request is
        // already finished.
        cancelAllRequests();
        AutoVerificationRequest request = new AutoVerificationRequest(pListener);
        request.startRequest();
        currentRequest = request;
        return request;
    }

    private VerificationResult startCallEndVerificationRequest(String verifiedNumber, VerificationListener pListener) {
        // Same order as startAutoVerificationRequest, passing the number to check at call end.
        cancelAllRequests();
        CallEndVerificationRequest request = new CallEndVerificationRequest(pListener);
        request.startRequest(verifiedNumber);
        currentRequest = request;
        return request;
    }

    private VerificationResult startCancelAutoVerificationRequest(String verifiedNumber, VerificationListener pListener) {
        // A cancel is itself a request, so it first cancels whatever request is live, like every
        // other start.
        cancelAllRequests();
        CancelAutoVerificationRequest request = new CancelAutoVerificationRequest(pListener);
        request.startRequest(verifiedNumber);
        currentRequest = request;
        return request;
    }

    private VerificationResult startAnonymousCallerIdRequest(VerificationListener pListener) {
        // Started after every LoggedOn result, so logging on also cancels any verification request
        // that was running.
        cancelAllRequests();
        AnonymousCallerIdRequest request = new AnonymousCallerIdRequest(pListener);
        request.startRequest();
        currentRequest = request;
        return request;
    }

    private VerificationResult startAllowedVerificationTypesRequest(
            String phoneNumber, VerificationListener pListener) {
        // The number is checked by the core; the result is only stored in the "allowed_types"
        // preferences and never broadcast.
        cancelAllRequests();
        AllowedVerificationTypesRequest request = new AllowedVerificationTypesRequest(pListener);
        request.startRequest(phoneNumber);
        currentRequest = request;
        return request;
    }

    private VerificationResult startNarratorVerificationRequest(String phoneNumber, VerificationListener pListener) {
        // Same order as the other start methods; the result is matched by
        // onNarratorVerificationResult.
        cancelAllRequests();
        NarratorVerificationRequest request = new NarratorVerificationRequest(pListener);
        request.startRequest(phoneNumber);
        currentRequest = request;
        return request;
    }

    private VerificationResult startSmsVerificationRequest(String phoneNumber, VerificationListener pListener) {
        // Same order; SMS text received later is routed to this request by onSmsReceived while it
        // is still current.
        cancelAllRequests();
        SmsVerificationRequest request = new SmsVerificationRequest(pListener);
        request.startRequest(phoneNumber);
        currentRequest = request;
        return request;
    }

    private VerificationResult startValidateVerificationRequest(String phoneNumber, String verificationCode,
                                                                  VerificationListener pListener) {
        // cancelAllRequests clears currentRequest too, so while a validation runs no other request
        // is current.
        cancelAllRequests();
        ValidateVerificationRequest request = new ValidateVerificationRequest(pListener);
        request.startRequest(phoneNumber, verificationCode);
        // Stored in validationRequest, not currentRequest, because validation callbacks are
        // matched against this field.
        validationRequest = request;
        return request;
    }

    /**
     * Opens the given url in a browser.
     * @param url url to open
     */
    private void openUrl(String url) {
        // FLAG_ACTIVITY_NEW_TASK is needed because context is the application, not an Activity,
        // and Android requires a new task when starting an activity from a non-activity context.
        Intent oOpenWebsiteIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(url));
        oOpenWebsiteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(oOpenWebsiteIntent);
    }

    private void broadcastBuyCreditUpdate() {
        Intent intent = new Intent("finarea.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE");
        // Carries the current user state id so receivers can react to the purchase update and
        // state together.
        intent.putExtra("finarea.MobileVoip.Value.CURRENT_USER_STATE", getUserState().getId());
        context.sendBroadcast(intent);
    }

    private void broadcastPhoneVerificationUpdate() {
        // The ThreadGuard enter/exit pair brackets the broadcast so it is logged as one guarded
        // section, and exit runs even if the broadcast throws.
        ThreadGuard.enter();
        try {
            Intent intent = new Intent("finarea.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE");
            context.sendBroadcast(intent);
        } finally {
            ThreadGuard.exit();
        }
    }

    public VerificationResult getAllowedVerificationTypes(String pPhoneNumber) {
        // Starting this request cancels any other verification request in progress.
        return startAllowedVerificationTypesRequest(pPhoneNumber, verificationListener);
    }

    public InAppPurchase getBuyCreditPurchase() {
        return buyCreditPurchase;
    }

    public String getUserName() {
        // Logs each call, then reads the name straight from the core; the value is not cached
        // here.
        AppLog.info("UserControl", "[AppUserControl::GetUserName]");

        return UserAccount.getInstance().GetCurrentUserName();
    }

    @Override
    public boolean isPermitted(PermissionType permissionType) {
        // Passing null details makes the checker show an alert dialog explaining a denial.
        return permissionChecker.checkPermission(permissionType, null);
    }

    @Override
    public void showToastWithTitle(String sTitle, String sText, int iDuration, int iGravity) {
        AppLog.warning("CONTROL", "PopupToast" +
                " - sTitle=\"" + sTitle +
                "\", sText=\"" + sText +
                "\", iDuration=\"" + Integer.toString(iDuration) +
                "\", iGravity=\"" + Integer.toString(iGravity) + "\"");
        // Toasts are delivered by calling the activity's OnBroadCast on its UI thread rather than
        // by a system broadcast.
        final Intent oFinIntent = new Intent("finarea.MobileApplication.Value.POPUP_TOAST");
        oFinIntent.putExtra("finarea.MobileApplication.Value.POPUP_TOAST_TITLE", sTitle);
        oFinIntent.putExtra("finarea.MobileApplication.Value.POPUP_TOAST_TEXT", sText);
        oFinIntent.putExtra("finarea.MobileApplication.Value.POPUP_TOAST_DURATION", iDuration);
        oFinIntent.putExtra("finarea.MobileApplication.Value.POPUP_TOAST_GRAVITY", iGravity);

        // Falls back to the last activity when none is current; if both are null or the activity
        // is finishing, the toast is dropped.
        BaseActivity activity = BaseActivity.current;
        if (activity == null) {
            activity = BaseActivity.last;
        }
        if (activity != null) {
            final BaseActivity baseActivity = activity;
            baseActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!baseActivity.isFinishing()) {
                        baseActivity.OnBroadCast(oFinIntent);
                    }
                }
            });
        }
    }

    public ArrayList<ProviderInfo> getProviderList(boolean forceUpdate) {
        // forceUpdate resets the state to Idle without a broadcast, so a new request is sent even
        // after a list was received.
        if (forceUpdate) {
            providerListState = ProviderListState.Idle;
        }
        // Idle starts a request and returns null, Receiving returns null, Received returns the
        // cached list. Callers get null until the result arrives and then the PROVIDER_LIST_STATE
        // update.
        switch (providerListState) {
            case Idle:
                // A non-zero error triggers cancelProviderList, which does nothing unless the
                // state is Receiving, so the state stays Idle and the next call retries.
                if (requestProviderList() != 0) {
                    cancelProviderList();
                }
                break;
            case Received:
                return providerList;
        }
        return null;
    }

    public int getApplicationInfoCode() {
        // The application info is read but the result is 0 whatever it holds;
        // IUserAccountProviderListResult compares this value with provider ids.
        IConfigurationStorage.CApplicationInfo appInfo = new IConfigurationStorage.CApplicationInfo();
        configStorage.IConfigurationStorageGetApplicationInfo(appInfo);
        appInfo.sApplicationName.contains("MobileVOIP");
        return 0;
    }

    public String getLabelName() {
        // Read directly from the core on each call.
        return UserAccount.getInstance().GetLabelName();
    }

    public FeedbackSenderApi getFeedbackSender() {
        // Exposed only through FeedbackSenderApi; the callback methods onFeedbackSubmitted and
        // onFeedbackError stay internal.
        return feedbackSender;
    }

    @Override
    public IUserAccount.UserAccountInfo getAccountInfo() {
        AppLog.info("UserControl", "[AppUserControl::GetCurrentAccountInfo]");

        IUserAccount.UserAccountInfo pInfo = new IUserAccount.UserAccountInfo();
        // A return of 0 means the core filled pInfo; any other code gives null, which
        // hasCredentials and canChangeAccount treat as no credentials.
        if (UserAccount.getInstance().GetSIPUserAccount(pInfo) == 0)
            return pInfo;

        return null;
    }

    public VerificationResult getValidationRequest() {
        // May return a finished request; it is dropped only when the next request starts.
        return validationRequest;
    }

    public void onSmsReceived(String sms) {
        // Held under CLock so the check of currentRequest and the forward see the same request.
        CLock.getInstance().myLock();
        try {
            // SMS text is forwarded only while an SMS verification request is current; otherwise
            // it is dropped.
            if (currentRequest != null
                    && currentRequest instanceof SmsVerificationRequest) {
                ((SmsVerificationRequest) currentRequest).onSmsReceived(sms);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    // VCCB callbacks ---------------------------------------------------------

    @Override
    public void IUserAccountAllowedInAppProductsResult(int iSystemReference, boolean bSuccess, String[] productIds,
                                                       int[] productPrices) {
        // Product results are ignored when no purchase exists; BuyCreditPurchase itself ignores
        // them unless it is waiting for products.
        if (buyCreditPurchase != null) {
            buyCreditPurchase.onProductsResult(bSuccess, productIds, productPrices);
        }
    }

    @Override
    public void IUserAccountAutoVerificationRequestFailed(int iSystemReference, int resultCode) {
        AppLog.debug("USRCTRL", "[" + AppUserControl.class.getName() + ":IUserAccountAutoVerificationRequestFailed] resultCode: " + resultCode);
        // Failure is passed on with an empty number; the raw result code is converted in
        // onAutoVerificationResult.
        onAutoVerificationResult(iSystemReference, false, resultCode, "");
    }

    @Override
    public void IUserAccountAutoVerificationRequestSuccess(int iSystemReference, String autoVerifyNumber) {
        AppLog.debug("USRCTRL",
                "[" + AppUserControl.class.getName() + ":IUserAccountAutoVerificationRequestSuccess] autoVerifyNumber: " + autoVerifyNumber);
        // Success is reported as rcSuccess together with the number the core verified.
        onAutoVerificationResult(iSystemReference, true, VerificationResultCode.rcSuccess.getCode(), autoVerifyNumber);
    }

    @Override
    public void IUserAccountBannerHide() {
        // Banner callbacks are handed to BannerControl, which clears its parameters and broadcasts
        // a banner update each time.
        bannerControl.hide();
    }

    @Override
    public void IUserAccountBannerShowContent(String sUrl, String sContent) {
        bannerControl.showContent(sUrl, sContent);
    }

    @Override
    public void IUserAccountBannerThirdParty(String[] keys, String[] values) {
        bannerControl.showThirdParty(keys, values);
    }

    @Override
    public void IUserAccountCallEndAutoVerificationRequestFailed(int iSystemReference, String sVerifiedPhonenumber,
                                                                int resultCode) {
        AppLog.debug("USRCTRL",
                "[" + AppUserControl.class.getName() + ":IUserAccountCallEndAutoVerificationRequestFailed] sVerifiedPhonenumber: "
                        + sVerifiedPhonenumber + " resultCode: " + resultCode);
        // Forwarded with the number so the request can store it and the verified number reaches
        // the listener.
        onCallEndVerificationResult(iSystemReference, false, resultCode, sVerifiedPhonenumber);
    }

    @Override
    public void IUserAccountCallEndAutoVerificationRequestSuccess(int iSystemReference, String sVerifiedPhonenumber) {
        AppLog.debug("USRCTRL",
                "[" + AppUserControl.class.getName() + ":IUserAccountCallEndAutoVerificationRequestSuccess] sVerifiedPhonenumber: "
                        + sVerifiedPhonenumber);
        onCallEndVerificationResult(iSystemReference, true, VerificationResultCode.rcSuccess.getCode(), sVerifiedPhonenumber);
    }

    @Override
    public void IUserAccountCallRegistrationUrl(String sUrl) {
        ThreadGuard.log(this, "IUserAccountCallRegistrationUrl - sUrl=%s", sUrl);
        DebugLog.instance.add(DebugLog.Category.VCCB, "IUserAccountCallRegistrationUrl");
        // Reference 0 is used for the URL fetch; onUrlResponse hands any response to
        // RegistrationResult without checking the reference.
        UrlRequester.getInstance().request(0, sUrl, this);
    }

    @Override
    public void IUserAccountCancelAutoVerificationRequestFailed(int iSystemReference, int resultCode) {
        AppLog.debug("USRCTRL",
                "[" + AppUserControl.class.getName() + ":IUserAccountCancelAutoVerificationRequestSuccess] iSystemReference:" + iSystemReference
                        + " resultCode: " + resultCode);
        // Forwarded as a failure; only a current CancelAutoVerificationRequest with the same id
        // reacts.
        onCancelAutoVerificationResult(iSystemReference, false, resultCode);
    }

    @Override
    public void IUserAccountCancelAutoVerificationRequestSuccess(int iSystemReference) {
        AppLog.debug("USRCTRL",
                "[" + AppUserControl.class.getName() + ":IUserAccountCancelAutoVerificationRequestSuccess] iSystemReference:" + iSystemReference);
        onCancelAutoVerificationResult(iSystemReference, true, VerificationResultCode.rcSuccess.getCode());
    }

    @Override
    public void IUserAccountCreateAccountResult(IUserAccount.ConnectionType connectionType, boolean bSuccess,
                                                int iError, int iErrorCode) {
        ThreadGuard.log(this, "IUserAccountCreateAccountResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d",
                connectionType.toString(), bSuccess ? "true" : "false", iError, iErrorCode);
        DebugLog.instance.add(DebugLog.Category.VCCB, "IUserAccountCreateAccountResult");
        // Success only broadcasts the registration result; the creation state stays Creating until
        // IValidateVerificationCode sends ask_validation.
        if (bSuccess) {
            broadcastRegistrationSuccess();
        } else {
            // On failure the broadcast goes out before the creation state returns to Idle.
            broadcastRegistrationFailure(iError);
            onCreationEvent(CreationEvent.create_failed);
        }
    }

    @Override
    public void IUserAccountGetAllowedAnonymousCallerIdRequestFailed(int iSystemReference, int resultCode) {
        // Only logged; the request is not finished here, so it stays current until the next start
        // method cancels it.
        AppLog.debug("USRCTRL",
                "[" + AppUserControl.class.getName()
                        + ":IUserAccountGetAllowedAnonymousCallerIdRequestFailed] -- TODO -- iSystemReference:" + iSystemReference
                        + " resultCode: " + resultCode);
    }

    @Override
    public void IUserAccountGetAllowedAnonymousCallerIdRequestSuccess(int iSystemReference, boolean bAllowed) {
        AppLog.debug("USRCTRL",
                "[" + AppUserControl.class.getName() + ":IUserAccountGetAllowedAnonymousCallerIdRequestSuccess] iSystemReference:"
                        + iSystemReference + " bAllowed: " + bAllowed);
        // Only the success callback reaches the request, which stores the flag and finishes with
        // rcSuccess.
        onAnonymousCallerIdResult(iSystemReference, bAllowed);
    }

    @Override
    public void IUserAccountGetAllowedVerificationTypesRequestFailed(int iSystemReference, int resultCode) {
        // Only logged; the request stays unfinished and current until the next start cancels it.
        AppLog.debug("USRCTRL",
                "[" + AppUserControl.class.getName()
                        + ":IUserAccountGetAllowedVerificationTypesRequestFailed] -- TODO -- iSystemReference:" + iSystemReference
                        + " resultCode: " + resultCode);
    }

    @Override
    public void IUserAccountGetAllowedVerificationTypesRequestSuccess(int iSystemReference, int iAllowedTypesCount,
                                                                      VerificationType[] pAllowedTypeInfo) {
        AppLog.debug("USRCTRL",
                "[" + AppUserControl.class.getName() + ":IUserAccountGetAllowedVerificationTypesRequestSuccess] iSystemReference:"
                        + iSystemReference + " iAllowedTypesCount: " + iAllowedTypesCount);
        // Forwarded with the count so only the first iAllowedTypesCount entries are stored.
        onAllowedVerificationTypesResult(iSystemReference, iAllowedTypesCount, pAllowedTypeInfo);
    }

    @Override
    public void IUserAccountGetAutoLoginUrlResult(int iRequestReference, int iError, String sUrl) {
        // CLock is taken before ThreadGuard and released in reverse order in finally. The same
        // lock guards the request methods, so a result cannot be handled before its callback is
        // registered.
        CLock.getInstance().myLock();
        ThreadGuard.enter();
        try {
            // Lookup order: the openWebsite request first, then the mobile top-up map, then the
            // auto-login map; a reference found in none of them is ignored.
            if (autoLoginRequestId != null && autoLoginRequestId[0] == iRequestReference) {
                autoLoginRequestId = null;
                // For the website request an error opens the fallback site instead. Example:
                // openWebsite stored reference 7; a result (7, error 3) opens getWebsiteUrl(),
                // while (7, error 0) opens sUrl.
                openUrl(iError != 0 ? getWebsiteUrl() : sUrl);
            } else if (mobileTopUpCallbacks.containsKey(iRequestReference)) {
                // The entry is removed before the callback runs, so a repeated result for the same
                // reference finds nothing.
                AutoLoginCallback callback = mobileTopUpCallbacks.remove(iRequestReference);
                if (iError == 0) {
                    callback.onUrlReceived(sUrl);
                } else {
                    callback.onUrlFailed();
                }
            } else if (autoLoginCallbacks.containsKey(iRequestReference)) {
                AutoLoginCallback callback = autoLoginCallbacks.remove(iRequestReference);
                if (iError == 0) {
                    callback.onUrlReceived(sUrl);
                } else {
                    callback.onUrlFailed();
                }
            }
        } finally {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public int IUserAccountGetConnectionType() {
        ThreadGuard.log(this, "IUserAccountGetConnectionType");
        // Returns the numeric code of the current connection type; networkInfo must be injected
        // first.
        return networkInfo.getConnectionType().getCode();
    }

    @Override
    public void IUserAccountGetContactList() {
        ThreadGuard.log(this, "IUserAccountGetContactList");
        // Set before requesting so that a list delivered later through onContactListLoaded is also
        // pushed to the core.
        contactListRequested = true;
        DebugLog.instance.add(DebugLog.Category.VCCB, "IUserAccountGetContactList");
        ContactList contactList = ContactListProvider.getInstance().requestContactList(this, context);
        // A non-null list is available at once and sent synchronously; with null, the provider
        // calls onContactListLoaded later.
        if (contactList != null) {
            ArrayList<String> names = new ArrayList<>();
            ArrayList<String> numbers = new ArrayList<>();
            // copyTo fills both lists in step and returns the count, which sizes both arrays
            // passed to the core.
            int count = contactList.copyTo(names, numbers);
            String[] nameArray = names.toArray(new String[count]);
            String[] numberArray = numbers.toArray(new String[count]);
            UserAccount.getInstance().SetContactList(nameArray, numberArray, count);
            DebugLog.instance.add(DebugLog.Category.VCCB, "SetContactList (Sync)");
        }
    }

    @Override
    public String IUserAccountGetDeviceIdentifier() {
        IConfigurationStorage.CUniqueNr uniqueNr = new IConfigurationStorage.CUniqueNr();
        // Returns the stored unique number, or an empty string when storage has none.
        if (configStorage.IConfigurationStorageGetUniqueNr(uniqueNr)) {
            return uniqueNr.sNumber;
        }
        return "";
    }

    @Override
    public String IUserAccountGetNativeCellularNetworkType() {
        ThreadGuard.log(this, "IUserAccountGetNativeCellularNetworkType");
        // Supplied by the injected connection status object, so setApplicationObjects must have
        // run first.
        return networkInfo.getNativeCellularNetworkType();
    }

    @Override
    public void IUserAccountGetPushToken() {
        ThreadGuard.log(this, "IUserAccountGetPushToken");
        // Without an injected wake-up control the token request is ignored.
        if (wakeUpControl == null) {
            return;
        }
        IWakeUp.WakeUpIdentifier wakeUpId = new IWakeUp.WakeUpIdentifier();
        if (wakeUpControl.IWakeUpGetWakeUpId(wakeUpId)) {
            // The identifier is handed to a new thread so the callback thread does not wait on it.
            new Thread(new WakeUpPushTask(wakeUpId)).start();
        }
    }

    @Override
    public int IUserAccountGetWxxProductNumber() {
        // Read straight from the core on each call.
        return UserAccount.getInstance().GetWxxProductNumber();
    }

    @Override
    public void IUserAccountNarratorVerificationRequestFailed(int iSystemReference, int resultCode) {
        // Both narrator callbacks go through onNarratorVerificationResult, which matches request
        // id and type.
        onNarratorVerificationResult(iSystemReference, false, resultCode);
    }

    @Override
    public void IUserAccountNarratorVerificationRequestSuccess(int iSystemReference) {
        onNarratorVerificationResult(iSystemReference, true, VerificationResultCode.rcSuccess.getCode());
    }

    @Override
    public void IUserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType) {
        ThreadGuard.log(this, "IUserAccountNewVerificationCodeResult - iError=%d iErrorCode=%d iVerificationType=%d", iError, iErrorCode,
                iVerificationType);
        DebugLog.instance.add(DebugLog.Category.VCCB, "IUserAccountNewVerificationCodeResult");
        // Both fields are set before the event because setCreationState reads them when it
        // broadcasts the return to Asking_Validate_Code.
        validationType = iVerificationType;
        // An error of 0 counts as success; any other value reports the new-code request as failed.
        newCodeRequestResult = iError == 0;
        onCreationEvent(CreationEvent.request_new_validate_code_result);
    }

    @Override
    public void IUserAccountPhoneNumberListUpdated() {
        ThreadGuard.enter();
        try {
            // The outer ThreadGuard bracket wraps the broadcast method's own bracket, so the calls
            // nest.
            broadcastPhoneVerificationUpdate();
        } finally {
            ThreadGuard.exit();
        }
    }

    @Override
    public void IUserAccountProviderListResult(int iSystemReference, int iProviderListCount, int[] ids, int[] types,
                                               int[] ranks, String[] names) {
        ThreadGuard.log(this, "IUserAccountProviderListResult - iSystemReference=%d iProviderListCount=%d", iSystemReference, iProviderListCount);
        DebugLog.instance.add(DebugLog.Category.VCCB, "IUserAccountProviderListResult");
        // The list is rebuilt in place under CLock so readers under the same lock never see it
        // half filled.
        CLock.getInstance().myLock();
        providerList.clear();
        // A count of 0 leaves the list empty and shows a connection alert, but the state still
        // becomes Received.
        if (iProviderListCount > 0) {
            // Provider ids are compared with this value, which is 0, so a provider with id 0 is
            // treated as the application's own.
            int applicationInfoCode = getApplicationInfoCode();
            // A fresh placeholder is used when no provider id matches; it is never added, so
            // nothing is moved.
            ProviderInfo ownProvider = new ProviderInfo();
            for (int i = 0; i < iProviderListCount; i++) {
                ProviderInfo provider = new ProviderInfo();
                provider.id = ids[i];
                provider.type = types[i];
                provider.rank = ranks[i];
                provider.name = names[i];
                providerList.add(provider);
                if (ids[i] == applicationInfoCode) {
                    ownProvider = provider;
                }
            }
            // Sorted by ProviderInfo's own ordering, then the matching provider is moved to index
            // 0. Example: ids [5, 0, 3] with ordering by id give [0, 3, 5] after sorting, and 0
            // stays first.
            Collections.sort(providerList);
            // The application's own provider goes first
            if (providerList.remove(ownProvider)) {
                providerList.add(0, ownProvider);
            }
        } else {
            showAlertDialog(context.getResources().getString(R.string.AppUserControl_PermissionDialogTitle),
                    context.getResources().getString(R.string.VCCBError_userAccountConnectionDown),
                    new AlertDialogInfo.AlertButton(context.getResources().getString(R.string.Global_ButtonTextOk), null), null);
        }
        // Set before the lock is released, so the state broadcast and the list contents agree.
        setProviderListState(ProviderListState.Received);
        CLock.getInstance().myUnlock();
    }

    @Override
    public void IUserAccountRegistrationFailed(int iError, int iErrorCode) {
        ThreadGuard.log(this, "IUserAccountRegistrationFailed - iError=%d iErrorCode=%d", iError, iErrorCode);
        DebugLog.instance.add(DebugLog.Category.VCCB, "IUserAccountRegistrationFailed");
        // Creation state returns to Idle first, then the failure is broadcast.
        onCreationEvent(CreationEvent.create_failed);
        broadcastRegistrationFailure(iError);
    }

    /**
     * Called when the SIP Provider List has been received from the VOIP server.
     *
     * @param systemReference
     *            Request reference
     * @param sipproviderlist
     *            Provider list
     */
    @Override
    public void IUserAccountSIPProviderListResult(int systemReference,
                                                  String[] sipproviderlist) {
        // Only the outstanding reference is accepted; after a match the id is cleared so the next
        // getSIPProviders call requests a fresh list.
        if (sipProviderListRequestId == systemReference) {
            sipProviderListRequestId = null;
            sipProviderList = sipproviderlist;
            AppLog.info("SIP", "[" + AppUserControl.class.getName() + "] IUserAccountSIPProviderListResult >" +
                    " provider list: " + sipProviderList + ")");
            setSIPProviderListState();
        }
    }

    @Override
    public void IUserAccountSendFeedbackError(int iRequestReference, int iError) {
        // Feedback results are matched by reference inside FeedbackSender.
        feedbackSender.onFeedbackError(iRequestReference, iError);
    }

    @Override
    public void IUserAccountSendFeedbackOk(int iRequestReference) {
        feedbackSender.onFeedbackSubmitted(iRequestReference);
    }

    @Override
    public void IUserAccountSmsVerificationRequestFailed(int iSystemReference, int resultCode) {
        // A failed SMS request has no pattern, so null is passed and no SMS text can be parsed.
        onSmsVerificationResult(iSystemReference, false, resultCode, null);
    }

    @Override
    public void IUserAccountSmsVerificationRequestSuccess(int iSystemReference, String pattern) {
        // The server's pattern is passed on so the code can be cut out of the SMS text.
        onSmsVerificationResult(iSystemReference, true, VerificationResultCode.rcSuccess.getCode(), pattern);
    }

    @Override
    public void IUserAccountUserBalanceInformationString(float fBalance, String sCurrency,
                                                         String sUserBalanceInformationString) {
        ThreadGuard.log(this, "IUserAccountUserBalanceInformationString - sUserBalanceInformationString=%s", sUserBalanceInformationString);
        DebugLog.instance.add(DebugLog.Category.VCCB, sUserBalanceInformationString);
        // Credit counts as low below 2.01, so 2.00 is low and 2.01 is not.
        broadcastUserBalance(sUserBalanceInformationString, fBalance < 2.01f);
        Float previousBalance = balance;
        // The toast needs a previous balance and a rise of at least 0.01. Example: 5.00 then 10.00
        // shows it; the first report after logon, with balance null, never does.
        if (previousBalance != null && fBalance - previousBalance >= 0.01) {
            showToast(context.getResources().getString(R.string.AppUserControl_Credit_Increased),
                    Toast.LENGTH_LONG, Gravity.CENTER);
            // purchaseRequested tells a purchase made in the app from one made on the website for
            // analytics.
            if (purchaseRequested) {
                MobileApplication mobileApplication = MobileApplication.instance;
                if (mobileApplication != null) {
                    mobileApplication.getAnalytics()
                            .trackEvent(context.getResources().getString(R.string.AnalyticsCategories_BuyCredit),
                                    context.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkApp),
                                    context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    String purchaseLabel = application.getPurchaseLabel();
                    MobileApplication.instance.getAnalytics()
                            .logEventWithValue(context.getResources().getString(R.string.FirebaseAnalyticsEvent_BuyCredits),
                                    context.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkApp), purchaseLabel);
                }
            } else {
                MobileApplication mobileApplication = MobileApplication.instance;
                if (mobileApplication != null) {
                    mobileApplication.getAnalytics()
                            .trackEvent(context.getResources().getString(R.string.AnalyticsCategories_BuyCredit),
                                    context.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkWeb),
                                    context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    String purchaseLabel = application.getPurchaseLabel();
                    MobileApplication.instance.getAnalytics()
                            .logEventWithValue(context.getResources().getString(R.string.FirebaseAnalyticsEvent_BuyCredits),
                                    context.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkWeb), purchaseLabel);
                }
            }
        }
        // Both fields update on every report, so purchaseRequested covers only the next balance
        // report even when no increase was seen.
        balance = fBalance;
        purchaseRequested = false;
    }

    @Override
    public void IUserAccountUserLogonResult(IUserAccount.ConnectionType connectionType, IUserAccount.UserState state,
                                            int iError, String sError) {
        ThreadGuard.log(this, "IUserAccountUserLogonResult - connectionType=%s, state=%s iError=%d sError=%s", connectionType.toString(),
                state.toString(), iError, sError);
        DebugLog.instance.add(DebugLog.Category.VCCB, String.format(Locale.US, "IUserAccountUserLogonResult for %s", connectionType.toString()));
        // A repeated state is ignored before any toast, broadcast or SIP update.
        if (userState == state) {
            AppLog.info("UserControl",
                    "[AppUserControl::IUserAccountUserLogonResult] - State is allready set, state: " + state
                            + ", connectionType: " + connectionType + ", nothing to do -> return!!");
            return;
        }
        // The invalid proxy error adds a toast on top of the normal state update below.
        if (iError == ErrorCode.invalidProxyError.getCode()) {
            showToast("Invalid proxy details", Toast.LENGTH_LONG, Gravity.CENTER);
        }
        String sErrorHeader = ErrorCode.getHeader(ErrorCode.fromCode(iError), context);
        // Header and text are resolved from the ErrorCode table before the state is stored.
        setCurrentUserState(state, iError, ErrorCode.getText(ErrorCode.fromCode(iError), context), sErrorHeader);
        // Runs after setCurrentUserState because the SIP state machine reads getUserState to
        // choose its event.
        if (applicationType == IConfigurationStorage.ApplicationType.SipGo) {
            sipLoginStateMachine.userStateChanged();
        }
        AppLog.debug("DF", String.format(Locale.US, "LogonResult = %s", state.toString()));
        if (state == IUserAccount.UserState.Connected) {
            try {
                // Push messages are fetched on Connected only when no call is active; errors from
                // starting the task are logged and swallowed.
                if (!BaseActivity.isCallActive()) {
                    new PushMessagesTask(application).execute();
                } else {
                    AppLog.debug("APPUSERCONTROL", "CONNECTED: isCallActive -> YES, Skip getting pushnotifications");
                }
            } catch (Exception err) {
                AppLog.error("MobileVoip",
                        "[AppUserControl::IUserAccountUserLogonResult] PushMessages Task error: " + err.getMessage());
            }
        }
        if (state == IUserAccount.UserState.LoggedOn) {
            // Requesting the anonymous caller-id flag cancels any verification request that was in
            // progress.
            requestAnonymousCallerIdAllowed();
            AppLog.debug("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] Starting Fingerprint Task");
            try {
                new FingerprintTask(application).execute();
            } catch (Exception err) {
                AppLog.error("MobileVoip",
                        "[AppUserControl::IUserAccountUserLogonResult] Fingerprint Task error: " + err.getMessage());
            }
            AppLog.debug("MobileVoip",
                    "[AppUserControl::IUserAccountUserLogonResult] (LoggedOn) Check for postponed DynamicTest Run.");
            // A postponed test request saved while the app was inactive runs once after logon and
            // is then cleared, so it is not repeated.
            String postponedRequest = configStorage.getString("PostponedDycoloTest", "");
            if (!postponedRequest.isEmpty()) {
                AppLog.debug("MobileVoip",
                        "[AppUserControl::IUserAccountUserLogonResult] Starting DynamicTest Run -> Reason: Postponed, app was not active. Original request: "
                                + postponedRequest);
                MobileApplication.instance.startDynamicTest("Postponed " + postponedRequest, null, false, null);
                configStorage.putString("PostponedDycoloTest", "");
            }
        }
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationCode(int iSystemReference, int iPhoneNrType, String sPhoneNr) {
        // Kept only for logging; no state changes and nothing is broadcast.
        DebugLog.instance.add(DebugLog.Category.User,
                String.format(Locale.US, "[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationCode %s", sPhoneNr));
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationCodeResult(int iSystemReference, String sPhoneNr,
                                                                   boolean bSuccess, int iError, String sError) {
        DebugLog.instance.add(DebugLog.Category.User,
                String.format(Locale.US,
                        "[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationCodeResult %s/%d/%s", bSuccess,
                        iError, sError));
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationError(int iSystemReference, String sPhoneNr, int iError,
                                                             String sError) {
        DebugLog.instance.add(DebugLog.Category.User,
                String.format(Locale.US, "[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationError %d/%s",
                        iError, sError));
    }

    @Override
    public void IUserAccountValidateVerificationCodeResult(IUserAccount.ConnectionType connectionType, boolean bSuccess,
                                                           int iError, int iErrorCode) {
        ThreadGuard.log(this,
                "IUserAccountValidateVerificationCodeResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d",
                connectionType.toString(), bSuccess ? "true" : "false", iError, iErrorCode);
        DebugLog.instance.add(DebugLog.Category.VCCB, "IUserAccountValidateVerificationCodeResult");
        // The code result drives only the creation state: success goes to Created, failure back to
        // Asking_Validate_Code, and only while Validating.
        if (bSuccess) {
            onCreationEvent(CreationEvent.validation_ok);
        } else {
            onCreationEvent(CreationEvent.validation_wrong);
        }
    }

    @Override
    public void IUserAccountVerificationValidationRequestFailed(int iSystemReference, int resultCode) {
        // Validation callbacks use onValidationResult, which matches against validationRequest
        // rather than currentRequest.
        onValidationResult(iSystemReference, false, resultCode);
    }

    @Override
    public void IUserAccountVerificationValidationRequestSuccess(int iSystemReference) {
        onValidationResult(iSystemReference, true, VerificationResultCode.rcSuccess.getCode());
    }

    @Override
    public void IUserAccountVoipClientContact(String s1, String s2, String s3, String s4, int count,
                                              String[] numbers, int[] types) {
        // Passed on unchanged; voipClientContacts must be injected.
        voipClientContacts.onVoipClientContact(s1, s2, s3, s4, count, numbers, types);
    }

    @Override
    public void IUserAlertAlert(String sAlert) {
        // Alerts and status texts from the core are only logged.
        ThreadGuard.log(this, "IUserAlertAlert - %s", sAlert);
    }

    @Override
    public void IUserAlertStatus(String sStatus) {
        ThreadGuard.log(this, "IUserAlertAlert - %s", sStatus);
    }

    @Override
    public void IValidateVerificationCode(int type) {
        ThreadGuard.log(this, "IValidateVerificationCode");

        DebugLog.instance.add(DebugLog.Category.VCCB, "IValidateVerificationCode");
        // Stored before the event so the Asking_Validate_Code broadcast carries this type.
        this.validationType = type;
        onCreationEvent(CreationEvent.ask_validation);
    }

    public VerificationResult getCurrentRequest() {
        return currentRequest;
    }

    @Override
    public void showToast(String pText, int iDuration, int iGravity) {
        AppLog.warning("CONTROL", "PopupToast" +
                " - sText=\"" + pText + "\", iDuration=\"" + Integer.toString(iDuration) +
                "\", iGravity=\"" + Integer.toString(iGravity) + "\"");
        final Intent oFinIntent = new Intent("finarea.MobileApplication.Value.POPUP_TOAST");
        oFinIntent.putExtra("finarea.MobileApplication.Value.POPUP_TOAST_TEXT", pText);
        oFinIntent.putExtra("finarea.MobileApplication.Value.POPUP_TOAST_DURATION", iDuration);
        oFinIntent.putExtra("finarea.MobileApplication.Value.POPUP_TOAST_GRAVITY", iGravity);

        BaseActivity activity = BaseActivity.current;
        if (activity == null) {
            activity = BaseActivity.last;
        }
        if (activity != null) {
            final BaseActivity baseActivity = activity;
            baseActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!baseActivity.isFinishing()) {
                        baseActivity.OnBroadCast(oFinIntent);
                    }
                }
            });
        }
    }

    /**
     * Returns the request reference, or -1 when the phone number is null or the core refused. The
     * callback fires at most once, from IUserAccountGetAutoLoginUrlResult.
     */
    public int requestMobileTopUpUrl(AutoLoginCallback callback, String pPhoneNumber) {
        // The callback is stored under CLock, the lock the URL result handler also takes, so a
        // result cannot arrive before its callback is registered.
        CLock.getInstance().myLock();
        ThreadGuard.enter();
        int result;
        try {
            // Send request to server
            int[] pRequestReference = new int[1];
            // A null number returns -1 without calling the core; a non-zero core result also gives
            // -1 and nothing is stored.
            if (pPhoneNumber == null || UserAccount.getInstance().GetMobileTopUpUrl(pPhoneNumber,
                    pRequestReference) != 0) {
                result = -1;
            } else {
                // Store references separately,
                // so that different callbacks can be used for mobile topup and autologin
                mobileTopUpCallbacks.put(pRequestReference[0], callback);
                // The reference returned is the map key, which callers can pass to
                // cancelUrlRequest.
                result = pRequestReference[0];
            }
        } finally {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
        return result;
    }

    public UserAccount.PhoneNumberInfo getPhoneNumberInfo() {
        // Each call asks the core again; callers such as addPhoneNumber use the returned object
        // directly without a null check.
        return UserAccount.getInstance().GetPhoneNumberInfo();
    }

    /**
     * Same rules as requestMobileTopUpUrl, but without a phone number and stored in
     * autoLoginCallbacks.
     */
    public int requestAutoLoginUrl(AutoLoginCallback callback) {
        CLock.getInstance().myLock();
        ThreadGuard.enter();
        int result;
        try {
            int[] pRequestReference = new int[1];
            if (UserAccount.getInstance().GetAutoLoginUrl(pRequestReference) != 0) {
                result = -1;
            } else {
                autoLoginCallbacks.put(pRequestReference[0], callback);
                result = pRequestReference[0];
            }
        } finally {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
        return result;
    }

    /**
     * Idle and Received both send a new request and move to Receiving on success; while Receiving,
     * 0 is returned without a new request so callers treat it as accepted.
     */
    public int requestProviderList() {
        CLock.getInstance().myLock();
        int result;

        switch (providerListState) {
            case Idle:
                result = UserAccount.getInstance().GetProviderList(providerListRequestId);
                if (result == 0) {
                    setProviderListState(ProviderListState.Receiving);
                }
                break;
            case Received:
                result = UserAccount.getInstance().GetProviderList(providerListRequestId);
                if (result == 0) {
                    setProviderListState(ProviderListState.Receiving);
                }
                break;
            default:
                // In case we are already busy receiving the list.
                result = 0;
                break;
        }
        CLock.getInstance().myUnlock();

        return result;
    }

    /**
     * Reads both flags under the monitor broadcastRegistration writes them under, so the pair is
     * consistent.
     */
    public IUserAccount.RegistrationResult getRegistrationResult() {
        IUserAccount.RegistrationResult result = new IUserAccount.RegistrationResult();
        synchronized (this) {
            result.mCreating = creating;
            result.mSuccess = registrationSuccess;
            return result;
        }
    }

    /**
     * Returns the last list received, null before the first one. Example: the first call starts a
     * request and returns null; the list arrives through IUserAccountSIPProviderListResult, the
     * fragment is told, and the next call returns it while starting a fresh request.
     */
    public String[] getSIPProviders() {
        ThreadGuard.log(this, "AppUserControl::GetSIPProviders() entry");

        try {
            CLock.getInstance().myLock();

            // Start request for the provider list if necessary
            if (sipProviderListRequestId == null) {
                int[] requestId = new int[1];
                // A refused request leaves the id null, so the next call tries again.
                if (UserAccount.getInstance().GetSIPProviderList(requestId) == 0) {
                    // SIP provider list will be sent via an IUserAccountSIPProviderListResult callback
                    sipProviderListRequestId = requestId[0];
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }

        ThreadGuard.log(this, "AppUserControl::GetSIPProviders() exit: lastReceivedSIPProviders=%s",
                sipProviderList == null ? "null" : Integer.toString(sipProviderList.length));
        return sipProviderList;
    }

    public BalanceInfo getBalanceInfo() {
        return balanceInfo;
    }

    /**
     * With details supplied, a denial fills them instead of showing a dialog.
     */
    public boolean checkPermissionWithDetails(PermissionType permissionType,
                                              PermissionDetails permissionDetails) {
        return permissionChecker.checkPermission(permissionType, permissionDetails);
    }

    public void openWebsite() {
        // Uses the standard message text for the toast.
        openWebsiteWithMessage(context.getResources().getString(R.string.AppUserControl_OpenWebsiteMessage));
    }

    public void openWebsiteWithMessage(String message) {
        CLock.getInstance().myLock();
        ThreadGuard.enter();
        try {
            // Only one website request runs at a time; autoLoginRequestId stays non-null until its
            // result arrives.
            if (autoLoginRequestId == null) {
                // Send request to server
                autoLoginRequestId = new int[1];
                // If the core refuses, the request id is dropped and the fallback site opens at
                // once, but the message toast below still shows.
                if (UserAccount.getInstance().GetAutoLoginUrl(autoLoginRequestId) != 0) {
                    // Open website directly upon error
                    autoLoginRequestId = null;
                    openUrl(getWebsiteUrl());
                }

                // Show message
                showToast(message,
                        Toast.LENGTH_SHORT,
                        Gravity.CENTER);
            } else {
                // Show message that we're already waiting for the autologin
                showToast(context.getResources().getString(
                        R.string.AppUserControl_OpenWebsiteWaitFor),
                        Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        } finally {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void sipLogin(String sUserName, String sPassword, String sSIPProviderName,
                         String sSIPServer, String sSIPProxy, int iSIPPort) {
        // The login is queued in the state machine, which decides by its state whether to start
        // it, queue it or ignore it.
        sipLoginStateMachine.sipLogin(sUserName, sPassword, sSIPProviderName, sSIPServer, sSIPProxy, iSIPPort);
    }

    public int setCli(String phoneNr, boolean isVerified) {
        // Passes the result code of the core straight to the caller.
        return UserAccount.getInstance().SetCli(phoneNr, isVerified);
    }

    public boolean setChangedUserAccount(String sUsername, String sPassword, String SIPProvider, String SIPSever,
                                         int SIPServerPort, String SIPProxy, int SIPProxyPort)
    {
        // Null provider, server and proxy become empty strings before reaching the core; username
        // and password are passed unchanged. The password is masked in the log.
        DebugLog.instance.add(DebugLog.Category.User,
                "New account: " + sUsername);
        ThreadGuard.log(this,
                "SetChangedUserAccount - sUsername=%s, sPassword=%s, SIPProvider=%s", sUsername,
                "*****", SIPProvider);
        CLock.getInstance().myLock();
        int result = UserAccount.getInstance().SetSIPUserAccount(sUsername,
                sPassword,
                SIPProvider == null ? "" : SIPProvider,
                SIPSever == null ? "" : SIPSever,
                SIPServerPort,
                SIPProxy == null ? "" : SIPProxy,
                SIPProxyPort);
        CLock.getInstance().myUnlock();

        // A result of 0 clears the permission override so permissions are checked against the
        // coming login.
        if (result == 0) {
            // Allow permission assuming a start login will happen
            permissionChecker.clearOverride();
            return true;
        }
        return false;
    }

    public void setCurrentUserState(IUserAccount.UserState eCurrentUserState, int iErrorCode, String sErrorString,
                                    String sErrorHeader)
    {
        AppLog.debug("MobileVoip", "[AppUserControl::SetCurrentUserState] User is " + eCurrentUserState);
        DebugLog.instance.add(DebugLog.Category.User, "User state: " + eCurrentUserState.toString());

        // A repeated state returns early after setting previousUserState to the same value, so no
        // broadcast, analytics or reset happens.
        if (userState == eCurrentUserState) {
            // Never broadcast a state change if the state doesn't change!!!
            AppLog.debug("MobileVoip", "[AppUserControl::SetCurrentUserState] UserState is allready set to: " + eCurrentUserState);
            previousUserState = userState;
            return;
        }

        switch (eCurrentUserState) {
            case LoggedOnFailed:
                if (sErrorHeader != null && !sErrorHeader.contains("(133)")) {
                    sErrorHeader.contains("(113)");
                }
                break;
            case Disconnected:
                if (networkInfo.getConnectionType() == NetworkConnectionType.connectionTypeNoInternet) {
                    ErrorCode.connectionLostError.getCode();
                }
                break;
            case NoInternet:
                networkInfo.getConnectionType();
                break;
            default:
                AppLog.debug("MobileVoip", "Should we start dynamic test? -> eCurrentUserState: " + eCurrentUserState);
                break;
        }

        // Handle error
        if (eCurrentUserState == IUserAccount.UserState.LoggedOnFailed
                || eCurrentUserState == IUserAccount.UserState.Disconnected
                || eCurrentUserState == IUserAccount.UserState.NoInternet) {
            DebugLog.instance.add(DebugLog.Category.User, "Error: " + sErrorHeader + " - " + sErrorString);
        }

        // Analytics and the permission override run before userState changes, with the new state
        // passed explicitly.
        logUserStateAnalytics(eCurrentUserState);
        permissionChecker.updateOverride(eCurrentUserState);

        // A disconnect also ends any account creation in progress.
        if (eCurrentUserState == IUserAccount.UserState.Disconnected)
            onCreationEvent(CreationEvent.disconnected);

        // At most three reconnection attempts are made; the counter resets only when LoggedOn is
        // handled below. Example: four NoInternet states in a row without LoggedOn retry on the
        // first three.
        if (eCurrentUserState == IUserAccount.UserState.NoInternet
                && noInternetRetries < 3L) {
            networkInfo.retryConnection();

            noInternetRetries++;
        }

        // getUserName runs on every change, but the name is pushed to CrashReporter and the
        // current activity only on LoggedOn and only when it is not null.
        String sUserName = getUserName();
        // The user name is pushed to CrashReporter and the current activity only on LoggedOn and
        // only when it is not null.
        if (sUserName != null
                && eCurrentUserState == IUserAccount.UserState.LoggedOn) {
            // Only set on successful user logon
            CrashReporter.setUser(sUserName);
            BaseActivity activity = BaseActivity.current;
            if (activity != null) {
                activity.refreshUserName();
            }
        }

        // From here previousUserState holds the old state and userState the new one; the early
        // return guarantees they differ.
        previousUserState = userState;
        userState = eCurrentUserState;

        AppLog.debug("MobileVoip", "[AppUserControl::SetCurrentUserState] >>>>>>>>>>>>>>>>>>>> Current User state: " + userState + " , previous: " + previousUserState + " <<<<<<<<<<<<");

        // Broadcasts
        if (!MobileApplication.instance.isExiting()) {
            // CURRENT_USER_STATE carries the error text and header; CURRENT_USER_STATE_CHANGED
            // below carries only the two state ids.
            Intent intent = new Intent("finarea.MobileVoip.BroadCastId.CURRENT_USER_STATE");
            intent.putExtra("finarea.MobileVoip.Value.CURRENT_USER_STATE", eCurrentUserState.getId());
            intent.putExtra("finarea.MobileVoip.Value.PREVIOUS_USER_STATE", previousUserState.getId());
            intent.putExtra("finarea.Scydo.Value.REGISTRATION_ERROR_STRING", sErrorString);
            intent.putExtra("finarea.Scydo.Value.REGISTRATION_ERROR_HEADER", sErrorHeader);
            context.sendBroadcast(intent);

            if (userState != previousUserState) {
                intent = new Intent("finarea.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED");
                intent.putExtra("finarea.MobileVoip.Value.CURRENT_USER_STATE", eCurrentUserState.getId());
                intent.putExtra("finarea.MobileVoip.Value.PREVIOUS_USER_STATE", previousUserState.getId());
                context.sendBroadcast(intent);
            } else {
                AppLog.debug("MobileVoip", "[AppUserControl::SetCurrentUserState] >>>" + " BROADCASTID_CURRENT_USER_STATE_CHANGED -> SKIPPED State is not changed (" + eCurrentUserState + ") !!<<<");
            }

            // LoggedOn resets the retry counter and marks callControl unavailable; LoggedOff and
            // Disconnected clear the balance, reset call control, blank all balance displays and
            // clear VoIP contacts.
            if (eCurrentUserState == IUserAccount.UserState.LoggedOn) {
                noInternetRetries = 0L;
                AppLog.info("mv", "User was logged on");
                callControl.setAvailable(false);
            } else if (eCurrentUserState == IUserAccount.UserState.LoggedOff ||
                    eCurrentUserState == IUserAccount.UserState.Disconnected) {
                // A null balance makes the first report after the next logon skip the
                // credit-increased toast.
                balance = null;
                callControl.setAvailable(true);
                callControl.reset();

                broadcastUserBalance("", false);

                voipClientContacts.clear();
            }

            // The notifier runs when entering or leaving LoggedOn, or on the first change from
            // Unknown. Example: Unknown to Connecting notifies, Connecting to LoggingOn does not,
            // LoggingOn to LoggedOn does.
            if (previousUserState == IUserAccount.UserState.LoggedOn
                    || userState == IUserAccount.UserState.LoggedOn
                    || previousUserState == IUserAccount.UserState.Unknown) {
                UserStateNotifier.onUserStateChanged(MainActivity.instance, userState, previousUserState);
            }
        }
    }

    public void setApplicationObjects(CallControlApi callControl,
                                      ConfigStorageApi configStorage,
                                      ConnectionStatusApi networkInfo,
                                      WakeUpControlApi wakeUpControl,
                                      VoipClientContactsApi voipClientContacts,
                                      TelephonyInfoApi telephonyInfo) {
        // All six collaborators are replaced together; none is null-checked here.
        this.callControl = callControl;
        this.configStorage = configStorage;
        this.networkInfo = networkInfo;
        this.wakeUpControl = wakeUpControl;
        this.voipClientContacts = voipClientContacts;
        this.telephonyInfo = telephonyInfo;

        IConfigurationStorage.CApplicationInfo appInfo = new IConfigurationStorage.CApplicationInfo();
        // applicationType is read only here, so getWebsiteUrl, signOut and the SIP state machine
        // depend on this call.
        this.configStorage.IConfigurationStorageGetApplicationInfo(appInfo);
        this.applicationType = appInfo.eApplicationType;
    }

    @Override
    public ArrayList<String> getVerifiedPhoneNumbers() {
        // Includes the VoIP inbound number plus every verified number of any type.
        return getPhoneNumbers(true, true, null);
    }

    public int setPhoneNumbers(UserAccount.PhoneInfo[] phoneInfoList, boolean checkOnly) {
        // With checkOnly set, the no-error code is returned without calling the core.
        int errorCode = ErrorCode.eNoError.getCode();
        int[] types = new int[phoneInfoList.length];
        String[] phones = new String[phoneInfoList.length];

        int i = 0;
        // Builds parallel arrays, so types[i] and phones[i] describe the same entry.
        for (UserAccount.PhoneInfo info : phoneInfoList) {
            types[i] = info.phoneNrType.getId();
            phones[i] = info.phoneNr;
            i++;
        }

        return !checkOnly ? UserAccount.getInstance().SetPhoneNrInfo(phoneInfoList.length, types, phones) : errorCode;
    }

    @Override
    public void onUrlResponse(int iReference, int iStatus, byte[] data, int iLength, String sUrl) {
        // Any URL response is passed to the core as the registration result, whatever its
        // reference.
        UserAccount.getInstance().RegistrationResult(iStatus, data, iLength);
    }

    public void signOut() {
        ThreadGuard.log(this, "SignOut");

        DebugLog.instance.add(DebugLog.Category.VCCB, "SignOut requested");

        // When LogOut is not permitted, isPermitted has already shown the reason dialog and
        // nothing else happens.
        if (isPermitted(PermissionType.LogOut)) {
            // The override makes every base permission report need-login until a LoggedOn state, a
            // successful sign-in start or a successful account change clears it.
            permissionChecker.setOverride();
            // SipGo logs off through its state machine so the UI state follows; other types call
            // LogOff directly.
            switch (applicationType) {
                case SipGo:
                    logoffSip();
                    break;
                default:
                    UserAccount.getInstance().LogOff();
                    break;
            }
        }
    }

    public void onAutoVerificationResult(int iSystemReference, boolean success, int resultCode, String autoVerifyNumber) {
        // Forwarded only when the reference matches the current request and it is an
        // auto-verification request; other results are dropped.
        if (currentRequest != null && currentRequest.getRequestId() == iSystemReference) {
            VerificationRequest request = currentRequest;
            if (request instanceof AutoVerificationRequest) {
                ((AutoVerificationRequest) request).onResult(success, VerificationResultCode.fromCode(resultCode), autoVerifyNumber);
            }
        }
    }

    /**
     * Logs off through the SIP login state machine.
     */
    public void logoffSip() {
        // Feeds a userLogoff event; only loggedOff, loggedOn and loggedOnBusy react to it.
        sipLoginStateMachine.logoff();
    }

    public void onCallEndVerificationResult(int iSystemReference, boolean success, int resultCode, String verifiedNumber) {
        if (currentRequest != null && currentRequest.getRequestId() == iSystemReference) {
            VerificationRequest request = currentRequest;
            if (request instanceof CallEndVerificationRequest) {
                ((CallEndVerificationRequest) request).onResult(success, VerificationResultCode.fromCode(resultCode), verifiedNumber);
            }
        }
    }

    public VerificationResult startAutoVerification() {
        // Cancels any other verification request before the auto-verification starts.
        return startAutoVerificationRequest(verificationListener);
    }

    public void onCancelAutoVerificationResult(int iSystemReference, boolean success, int resultCode) {
        // Same matching rule as onAutoVerificationResult, for cancel requests.
        if (currentRequest != null && currentRequest.getRequestId() == iSystemReference) {
            VerificationRequest request = currentRequest;
            if (request instanceof CancelAutoVerificationRequest) {
                ((CancelAutoVerificationRequest) request).notifyResult(success, VerificationResultCode.fromCode(resultCode));
            }
        }
    }

    public VerificationResult startNarratorVerification(String pPhoneNumber) {
        // Cancels any other verification request first.
        return startNarratorVerificationRequest(pPhoneNumber, verificationListener);
    }

    public void onAnonymousCallerIdResult(int iSystemReference, boolean bAllowed) {
        // Same matching rule; only a current anonymous caller-id request receives the flag.
        if (currentRequest != null && currentRequest.getRequestId() == iSystemReference) {
            VerificationRequest request = currentRequest;
            if (request instanceof AnonymousCallerIdRequest) {
                ((AnonymousCallerIdRequest) request).onResult(bAllowed);
            }
        }
    }

    public void startSmsRetriever(final String phoneNumber) {
        // The SMS verification request starts only after the retriever reports success; on failure
        // only an error is logged and no request is made.
        Task<Void> task = SmsRetriever.getClient(context).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                AppLog.debug("CLI", "Successfully started retriever");
                AppUserControl.this.startSmsVerification(phoneNumber);
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception err) {
                AppLog.error("CLI", "Failed to start retriever");
            }
        });
    }

    public void onAllowedVerificationTypesResult(int iSystemReference, int iAllowedTypesCount,
                                                 VerificationType[] pAllowedTypeInfo) {
        // Same matching rule; only a current allowed-types request stores the result.
        if (currentRequest != null && currentRequest.getRequestId() == iSystemReference) {
            VerificationRequest request = currentRequest;
            if (request instanceof AllowedVerificationTypesRequest) {
                ((AllowedVerificationTypesRequest) request).onResult(iAllowedTypesCount, pAllowedTypeInfo);
            }
        }
    }

    @Override
    public VerificationResult startCallEndVerification(String verifiedNumber) {
        // Cancels any other verification request first.
        return startCallEndVerificationRequest(verifiedNumber, verificationListener);
    }

    public int startSignIn(String sUserName) {
        ThreadGuard.log(this, "StartSignIn - %s", sUserName);
        // A result of 0 clears the permission override so checks no longer report need-login.
        int result = UserAccount.getInstance().StartLogin(sUserName);
        if (result == 0) {
            permissionChecker.clearOverride();
        }
        DebugLog.instance.add(DebugLog.Category.VCCB,
                String.format(Locale.US, "StartSignIn for '%s' result=%d", sUserName, result));
        return result;
    }

    public void onNarratorVerificationResult(int iSystemReference, boolean success, int resultCode) {
        // Same matching rule; narrator requests finish through the base notifyResult.
        if (currentRequest != null && currentRequest.getRequestId() == iSystemReference) {
            VerificationRequest request = currentRequest;
            if (request instanceof NarratorVerificationRequest) {
                request.notifyResult(success, VerificationResultCode.fromCode(resultCode));
            }
        }
    }

    @Override
    public void startBuyCredit() {
        // Any previous purchase is cancelled first so only one is active.
        if (buyCreditPurchase != null) {
            buyCreditPurchase.cancel();
        }
        // Set before the purchase starts so the next balance rise is counted as an app purchase.
        purchaseRequested = true;
        (buyCreditPurchase = new BuyCreditPurchase()).start();
    }

    public VerificationResult startSmsVerification(String pPhoneNumber) {
        // Cancels any other verification request first.
        return startSmsVerificationRequest(pPhoneNumber, verificationListener);
    }

    public void onSmsVerificationResult(int iSystemReference, boolean success, int resultCode, String pattern) {
        // Same matching rule; the pattern reaches only a current SMS request.
        if (currentRequest != null && currentRequest.getRequestId() == iSystemReference) {
            VerificationRequest request = currentRequest;
            if (request instanceof SmsVerificationRequest) {
                ((SmsVerificationRequest) request).onResult(success, VerificationResultCode.fromCode(resultCode), pattern);
            }
        }
    }

    @Override
    public IUserAccount.UserState getUserState() {
        return userState;
    }

    public VerificationResult startValidateVerification(String phoneNumber, String verificationCode) {
        return startValidateVerificationRequest(phoneNumber, verificationCode, verificationListener);
    }

    public void onValidationResult(int iSystemReference, boolean success, int resultCode) {
        // Matched against validationRequest; a stale or cleared request makes the result be
        // ignored.
        if (validationRequest != null && validationRequest.getRequestId() == iSystemReference) {
            validationRequest.notifyResult(success, VerificationResultCode.fromCode(resultCode));
        }
    }

    @Override
    public void showAlertDialog(String title, String message, AlertDialogInfo.AlertButton positiveButton,
                                AlertDialogInfo.AlertButton negativeButton) {
        // The id is raised and the dialog stored before the broadcast, so a receiver calling
        // getAlertDialog with the broadcast id finds this dialog.
        int id = ++alertDialogId;
        alertDialog = new AlertDialogInfo(title, message, positiveButton, negativeButton);
        AppLog.debug("APPUSERCTRL",
                "[ShowAlertDialog] title: " + title.replace("%", "%%") + ", message: " + message.replace("%", "%%"));
        Intent intent = new Intent("finarea.MobileApplication.Value.ALERTDIALOG");
        intent.putExtra("finarea.MobileApplication.Value.ALERTDIALOG_ID", id);
        context.sendBroadcast(intent);
    }

    public void submitFeedback(String subject, String message, UserAccount.EIssueType issueType, String contact) {
        feedbackSender.submitFeedback(subject, message, issueType, contact);
    }

    public boolean canChangeAccount() {
        // Returns false only when both username and password are stored non-empty and the state is
        // not LoggedOff, LoggedOnFailed or NoInternet. Example: credentials stored and LoggedOn
        // gives false; no stored password gives true.
        IUserAccount.UserAccountInfo accountInfo = getAccountInfo();
        if (accountInfo != null) {
            String sUserName = accountInfo.sUserName;
            if (sUserName != null && sUserName.compareToIgnoreCase("") != 0) {
                String sPassword = accountInfo.sPassword;
                if (sPassword != null && sPassword.compareToIgnoreCase("") != 0) {
                    IUserAccount.UserState state = userState;
                    if (state != IUserAccount.UserState.LoggedOff && state != IUserAccount.UserState.LoggedOnFailed
                            && state != IUserAccount.UserState.NoInternet) {
                        return false;
                    }
                }
            }
        }
        ThreadGuard.log(this, "m_cUserAccountInfo=%s, m_eCurrentUserState=%s", accountInfo, userState);
        return true;
    }

    @Override
    public void onCallLogResolved(CallLog.Query query, final CallLog.Entry[] callLogs) {
        // Only logs the newest entry; an empty result logs nothing.
        if (callLogs.length > 0) {
            AppLog.info("AppUserControl", "[CallLogResolved] Total calls found: " + callLogs.length +
                    ", last call: " + callLogs[0].name + ", number: " + callLogs[0].number + ", time: " + callLogs[0].date.getTime());
        }
    }

    @Override
    public void onContactListLoaded(ContactList contactList) {
        // Lists loaded before the core asked are not pushed; once asked, every later load is.
        if (contactListRequested) {
            ArrayList<String> names = new ArrayList<>();
            ArrayList<String> numbers = new ArrayList<>();
            int count = contactList.copyTo(names, numbers);
            String[] nameArray = names.toArray(new String[count]);
            String[] numberArray = numbers.toArray(new String[count]);
            UserAccount.getInstance().SetContactList(nameArray, numberArray, count);
            DebugLog.instance.add(DebugLog.Category.VCCB, "SetContactList (Async)");
        }
    }

    public VerificationResult cancelAutoVerification(String verifiedNumber) {
        // Like every start method, this cancels any running verification request before sending
        // the cancel.
        return startCancelAutoVerificationRequest(verifiedNumber, verificationListener);
    }

    public void cancelProviderList() {
        CLock.getInstance().myLock();
        // Only a request in Receiving is cancelled; the state then returns to Idle with a
        // broadcast.
        switch (providerListState) {
            case Receiving:
                UserAccount.getInstance().CancelGetProviderList(providerListRequestId[0]);
                setProviderListState(ProviderListState.Idle);
                break;
            default:
                break;
        }
        CLock.getInstance().myUnlock();
    }

    @Override
    public IConfigurationStorage.ApplicationType getApplicationType() {
        // Null until setApplicationObjects has run.
        return this.applicationType;
    }

    /**
     * Cancels the process of requesting a URL.
     * @param pRequestReference The reference of the request.
     */
    public void cancelUrlRequest(int pRequestReference) {
        // The callbacks are removed before the core cancel, so a result arriving meanwhile finds
        // no entry and is ignored.
        ThreadGuard.enter();
        try {
            // Remove from callbacks not to be called later
            if (mobileTopUpCallbacks.containsKey(pRequestReference))
                mobileTopUpCallbacks.remove(pRequestReference);
            if (autoLoginCallbacks.containsKey(pRequestReference))
                autoLoginCallbacks.remove(pRequestReference);

            // The website request slot autoLoginRequestId is not touched here.
            CrashReporter.log(AppUserControl.class.getName() + ".CancelGetUrl() > use MobileTopUpUrlReferences: " + pRequestReference);
            UserAccount.getInstance().CancelGetUrl(pRequestReference);
        } finally {
            ThreadGuard.exit();
        }
    }

    /**
     * This method calls the VCCB function UserAccount_CreateMVUser.
     *
     * @param networkType the networkType
     * @param operatorCode the operatorCode
     * @param countryCode the countryCode
     * @param phoneID the phoneID
     * @param productCode the productCode
     * @param labelId the labelId
     * @param affiliation the affiliation
     * @param flags the flags
     */
    public void createMVUser(int networkType, int operatorCode, int countryCode, String phoneID,
                             String productCode,
                             int labelId,
                             String affiliation, String flags) {
        // The creation event is handled first so the state is Creating before the core can answer.
        onCreationEvent(CreationEvent.create_requested);
        CLock.getInstance().myLock();

        UserAccount.getInstance().CreateMVUser(networkType, operatorCode, countryCode, phoneID, productCode,
                labelId,
                affiliation, flags);

        CLock.getInstance().myUnlock();
    }

    /**
     * Returns the CallerId Number by use of the VCCB function UserAccount_GetCallerId.
     *
     * @return String containing the CallerId Number
     */
    @Override
    public String getCallerIdNumber() {
        // Returns an empty string when the core has no caller id or throws VCCBException.
        try {
            UserAccount.Cli cli = UserAccount.getInstance().GetCallerId();
            return cli != null ? cli.phoneNr : "";
        } catch (VCCBException ex) {
            ThreadGuard.log(this, "GetCallerId() -> Exception caught: %s", ex);
            return "";
        }
    }

    public void exit() {
        try {
            // The stack trace is logged with one frame per line; any error while building it is
            // ignored.
            AppLog.debug("APPUSERCTRL", "Exit() -> Stack trace: " +
                    Arrays.toString(Thread.currentThread().getStackTrace()).replace(",", ",\n"));
        } catch (Exception err) {
            // do nothing
        }

        CLock.getInstance().myLock();
        try {
            // The exiting flag is set first so setCurrentUserState skips its broadcasts while
            // calls end and the application shuts down.
            BaseActivity.setExiting(true);

            if (BaseActivity.isCallActive()) {
                this.callControl.endAllCalls();
                this.callControl.endCall("", null);
            }

            application.exit();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * retrieve Alert Dialog.
     *
     * @param alertDialogId
     *            the alert dialog identifier
     * @return the alert dialog info
     */
    public AlertDialogInfo getAlertDialog(int alertDialogId) {
        // Only the latest dialog is kept; an older id returns null once a newer dialog replaced
        // it.
        if (alertDialogId == this.alertDialogId) {
            return alertDialog;
        }
        return null;
    }

    /**
     * Appends a phone number to the phone number list via the VCCB function UserAccount_SetPhoneNrInfo.
     */
    public void addPhoneNumber(UserAccount.PhoneNumberType phoneNumberType, String phoneNumber) {
        // Holds CLock for the whole read-modify-write, so another addition cannot interleave.
        CLock.getInstance().myLock();
        ThreadGuard.enter();
        try {
            UserAccount.PhoneNumberInfo phoneInfoList = getPhoneNumberInfo();
            // The new number goes last. Example: two existing entries give count 3, indexes 0 and
            // 1 copy existing phoneInfo, and index 2 holds the new number.
            int count = phoneInfoList.phoneVerifyInfoList.size() + 1;
            UserAccount.PhoneInfo[] phoneInfoArray = new UserAccount.PhoneInfo[count];

            for (int i = 0; i < count; i++) {
                if (i == count - 1)
                    phoneInfoArray[i] = new UserAccount.PhoneInfo(phoneNumberType, phoneNumber);
                else
                    phoneInfoArray[i] = phoneInfoList.phoneVerifyInfoList.get(i).phoneInfo;
            }
            AppLog.info("USERCTRL", "[UserAccountControl::addPhoneNumber] call -> SetPhoneNumbers()[" + count + "], number[0]: " + phoneInfoArray[count - 1].phoneNr);
            // Only phoneInfo of existing entries is sent; their verified flags are not part of the
            // call.
            setPhoneNumbers(phoneInfoArray, false);
        } finally {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public boolean showBuyCreditDialog() {
        // With the buy-credit feature off, false is returned and no dialog is shown.
        if (application.featureSettings.isEnabled(FeatureFlags.FeatureType.buy_credit)) {
            String headerInfo = ErrorServerInfo.getInstance().GetHeader(
                    context.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle));
            String message = ErrorServerInfo.getInstance().GetMediumText(
                    context.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogBuyMessage));

            AlertDialogInfo.AlertButton yesButton = new AlertDialogInfo.AlertButton(
                    context.getResources().getString(R.string.LayoutSettings_ButtonTextBuyCredit),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The button acts only while logged on; in other states pressing it
                            // does nothing.
                            if (AppUserControl.this.getUserState() == IUserAccount.UserState.LoggedOn) {
                                if (buyCreditPurchase != null) {
                                    // The previous purchase is cancelled under CLock before a new
                                    // one replaces it.
                                    CLock.getInstance().myLock();
                                    buyCreditPurchase.cancel();
                                    CLock.getInstance().myUnlock();
                                }
                                // Start new purchase
                                buyCreditPurchase = new BuyCreditPurchase();
                                // Products are requested and the buy-credit screen shown only when
                                // in-app billing is enabled; requestProducts then also checks
                                // inAppBillingFlag.enabled.
                                if (buyCreditPurchase.state == PurchaseState.Idle &&
                                        ((MobileApplication) context).featureSettings.isEnabled(FeatureFlags.FeatureType.inapp_billing)) {
                                    purchaseRequested = true;
                                    buyCreditPurchase.requestProducts();
                                    MainActivity.instance.showBuyCredit();
                                }
                            }
                        }
                    });

            AlertDialogInfo.AlertButton noButton = new AlertDialogInfo.AlertButton(
                    context.getResources().getString(R.string.close), null);
            showAlertDialog(headerInfo, message, yesButton, noButton);
            return true;
        }
        return false;
    }

    public VerificationResult requestAnonymousCallerIdAllowed() {
        return startAnonymousCallerIdRequest(verificationListener);
    }

    @Override
    public void IUserAccountCancelGetLocation(int iSystemReference) {
    }

    @Override
    public boolean IUserAccountGetLocation(int iSystemReference, IUserAccount.LocationResult result) {
        return false;
    }

    @Override
    public void IUserAccountNotificationConfirmation(String[] notifications) {
    }

    @Override
    public void onCallLogError(CallLog.Filter filter, int errorCode) {
    }

    // Banner control ---------------------------------------------------------

    private class BannerControl {
        /**
         * Holds the latest third-party banner parameters; every banner callback starts by clearing
         * it.
         */
        private HashMap<String, String> thirdPartyParameters;

        private BannerControl() {
            thirdPartyParameters = new HashMap<>();
        }

        private void broadcastUpdate() {
            AppUserControl.this.context.sendBroadcast(new Intent("finarea.MobileVoip.BANNER_CONTROL_UPDATE"));
        }

        public void hide() {
            // Hiding clears the parameters and tells listeners to refresh the banner.
            thirdPartyParameters.clear();
            broadcastUpdate();
        }

        public void showContent(String url, String content) {
            new BannerContent(url, content);
            // Content banners also clear the third-party parameters so only one kind of banner
            // data remains.
            thirdPartyParameters.clear();
            broadcastUpdate();
        }

        public void showThirdParty(String[] keys, String[] values) {
            thirdPartyParameters.clear();
            int i = 0;
            // Keys and values are paired by index, so values must be at least as long as keys; a
            // repeated key keeps its last value.
            for (String key : keys) {
                thirdPartyParameters.put(key, values[i]);
                i++;
            }
            broadcastUpdate();
        }

        private class BannerContent {
            public BannerContent(String url, String content) {
            }
        }
    }

    // Verification -----------------------------------------------------------

    /**
     * {@link VerificationResult} for an anonymous caller Id request.
     */
    private class AnonymousCallerIdRequest extends VerificationRequest {

        public AnonymousCallerIdRequest(VerificationListener listener) {
            super(listener);
        }

        /**
         * The flag is saved under key "Allowed" in the "anonymous_callerid" preferences; commit
         * writes it synchronously.
         */
        private void storeResult(boolean bAnonymousCallAllowed) {
            AppLog.debug("APPUSERCTRL", "[AppUserControl::AllowedAnonymousCallerIdRequest::storeResult] bAnonymousCallAllowed: " + (bAnonymousCallAllowed ? "YES" : "NO"));

            // Store result
            SharedPreferences.Editor editor =
                    AppUserControl.this.context.getSharedPreferences("anonymous_callerid", Context.MODE_PRIVATE).edit();
            editor.putBoolean("Allowed", bAnonymousCallAllowed);
            editor.commit();
        }

        @Override
        public VerificationSource getSource() {
            return VerificationSource.Unspecified;
        }

        @Override
        public void cancelRequest() {
            // Once started, cancelling asks the core to cancel and leaves the request unfinished;
            // a request without an id finishes as unknown without notifying.
            if (requestId != null) {
                UserAccount.getInstance().cancelGetAllowedAnonymousCallerIdRequest(requestId);
            } else {
                finishWithUnknown(false, false);
            }
        }

        public void startRequest() {
            int[] pRequestReference = new int[1];
            // On failure the request finishes at once with rcSystemError without notifying, so no
            // broadcast follows.
            if (UserAccount.getInstance().startGetAllowedAnonymousCallerIdRequest(pRequestReference) == 0) {
                requestId = pRequestReference[0];
            } else {
                finish(false, false, VerificationResultCode.rcSystemError);
            }
        }

        public void onResult(boolean bAnonymousCallAllowed) {
            // Stored before notifying, so the preferences are written by the time the listener
            // runs; the listener does not broadcast this type.
            storeResult(bAnonymousCallAllowed);
            super.notifyResult(true, VerificationResultCode.rcSuccess);
        }
    }

    /**
     * {@link VerificationResult} for an allowed verification types request.
     */
    private class AllowedVerificationTypesRequest extends VerificationRequest {

        public AllowedVerificationTypesRequest(VerificationListener listener) {
            super(listener);
        }

        private void storeResult(int iAllowedTypesCount,
                                 VerificationType[] pAllowedTypeInfo) {
            AppLog.debug("APPUSERCTRL", "[AppUserControl::AllowedVerificationTypesRequest::storeResult] iAllowedTypesCount: " + iAllowedTypesCount);

            // Store result
            SharedPreferences.Editor editor =
                    AppUserControl.this.context.getSharedPreferences("allowed_types", Context.MODE_PRIVATE).edit();
            // Only the first iAllowedTypesCount entries are read, unknown types are skipped, and
            // each key is the type's enum name. Keys not in the result keep their old values.
            for (int i = 0; i < iAllowedTypesCount; i++) {
                VerificationType.VerifyType eVerificationType = VerificationType.VerifyType.parse(
                        pAllowedTypeInfo[i].eVerificationType);
                if (eVerificationType != VerificationType.VerifyType.tpUnknown) {
                    editor.putBoolean(eVerificationType.toString(),
                            pAllowedTypeInfo[i].bAllowed);
                }
            }
            editor.commit();
        }

        @Override
        public VerificationSource getSource() {
            return VerificationSource.Unspecified;
        }

        @Override
        public void cancelRequest() {
            if (requestId != null) {
                // Cancelling a started request leaves it unfinished; a request without an id
                // finishes as unknown without notifying.
                UserAccount.getInstance().cancelGetAllowedVerificationTypesRequest(requestId);
            } else {
                finishWithUnknown(false, false);
            }
        }

        public void startRequest(String pNumberToCheck) {
            int[] pRequestReference = new int[1];
            // The number is stored before the core call so getPhoneNumber returns it even if the
            // start fails.
            phoneNumber = pNumberToCheck;
            if (UserAccount.getInstance().startGetAllowedVerificationTypesRequest(
                    pRequestReference, pNumberToCheck) == 0) {
                requestId = pRequestReference[0];
            } else {
                finish(false, false, VerificationResultCode.rcSystemError);
            }
        }

        public void onResult(int iAllowedTypesCount,
                             VerificationType[] pAllowedTypeInfo) {
            storeResult(iAllowedTypesCount, pAllowedTypeInfo);
            super.notifyResult(true, VerificationResultCode.rcSuccess);
        }
    }

    /**
     * {@link VerificationResult} for a request that cancels the auto verification.
     */
    private class CancelAutoVerificationRequest extends VerificationRequest {

        public CancelAutoVerificationRequest(VerificationListener listener) {
            super(listener);
        }

        @Override
        public VerificationSource getSource() {
            return VerificationSource.Unspecified;
        }

        @Override
        public void cancelRequest() {
            if (requestId != null) {
                UserAccount.getInstance().cancelCancelAutoVerificationRequest(requestId);
            } else {
                finishWithUnknown(false, false);
            }
        }

        @Override
        public void notifyResult(boolean success, VerificationResultCode resultCode) {
            // The verified number is cleared before the base method finishes and notifies.
            verifiedNumber = "";

            super.notifyResult(success, resultCode);
        }

        public void startRequest(String verifiedNumber) {
            int[] pRequestReference = new int[1];
            this.verifiedNumber = verifiedNumber;
            // The number is kept before starting; a refused start finishes with rcSystemError
            // without notifying.
            if (UserAccount.getInstance().startCancelAutoVerificationRequest(pRequestReference, verifiedNumber) == 0) {
                this.requestId = pRequestReference[0];
            } else {
                finish(false, false, VerificationResultCode.rcSystemError);
            }
        }
    }

    private class CallEndVerificationRequest extends VerificationRequest {

        public CallEndVerificationRequest(VerificationListener listener) {
            super(listener);
        }

        private void storeResult(boolean success, VerificationResultCode resultCode,
                                 String autoVerifyNumber) {
            AppLog.debug("APPUSERCTRL", "[AppUserControl::storeResult] autoVerifyNumber: " + autoVerifyNumber);

            // Store result
            SharedPreferences.Editor editor = AppUserControl.this.context
                    .getSharedPreferences("autoverify_prefs", Context.MODE_PRIVATE).edit();
            // Writes the outcome to "autoverify_prefs": availability, success, result code,
            // number, a Mobile phone type, and alert and title texts.
            editor.putBoolean("Available", true);
            editor.putBoolean("Success", success);
            editor.putInt("ResultCode", resultCode.getCode());
            editor.putString("AutoVerifyNumber", autoVerifyNumber);
            UserAccount.PhoneNumberType phoneNumberType = UserAccount.PhoneNumberType.Mobile;
            editor.putInt("PhoneType", phoneNumberType.getId());

            // The alert text uses the same resource-name rule as sendVerificationResult, so each
            // result code needs a matching string.
            String sAlertStringKey = "PhoneNumbersActivity_Errorcode_"
                    + resultCode.toString();
            int msgID = AppUserControl.this.context.getResources()
                    .getIdentifier(sAlertStringKey, "string",
                            AppUserControl.this.context.getPackageName());
            String sAlert = ErrorServerInfo.getInstance().GetMediumText(
                    AppUserControl.this.context.getResources().getString(msgID));
            String sTitle = ErrorServerInfo.getInstance().GetHeader(
                    AppUserControl.this.context.getResources().getString(
                            R.string.PhoneNumbersActivity_ShowProgressVerifyingCodeInfo));
            editor.putString("Alert", sAlert);
            editor.putString("Title", sTitle);

            editor.commit();

            // A successful or already verified number is appended to the phone number list as
            // Mobile.
            if (resultCode == VerificationResultCode.rcSuccess || resultCode == VerificationResultCode.rcAlreadyVerified) {
                AppUserControl.this.addPhoneNumber(phoneNumberType, autoVerifyNumber);
            }
        }

        @Override
        public VerificationSource getSource() {
            return VerificationSource.Unspecified;
        }

        @Override
        public String getPhoneNumber() {
            // Returns the number set by onResult, not phoneNumber, which this request never sets.
            return verifiedNumber;
        }

        @Override
        public void cancelRequest() {
            if (requestId != null) {
                // Cancelling a started request leaves it unfinished; one without an id finishes as
                // unknown without notifying.
                UserAccount.getInstance().cancelCallEndAutoVerificationRequest(requestId);
            } else {
                finishWithUnknown(false, false);
            }
        }

        public void startRequest(String verifiedNumber) {
            int[] pRequestReference = new int[1];
            if (UserAccount.getInstance().startCallEndAutoVerificationRequest(pRequestReference, verifiedNumber) == 0) {
                this.requestId = pRequestReference[0];
            } else {
                finish(false, false, VerificationResultCode.rcSystemError);
            }
        }

        public void onResult(boolean success, VerificationResultCode resultCode,
                             String autoVerifiedNumber) {
            // Set before storing and notifying so the listener reads the verified number through
            // getPhoneNumber.
            verifiedNumber = autoVerifiedNumber;

            storeResult(success, resultCode, autoVerifiedNumber);
            super.notifyResult(success, resultCode);
        }
    }

    private class AutoVerificationRequest extends VerificationRequest {

        public AutoVerificationRequest(VerificationListener listener) {
            super(listener);
        }

        @Override
        public VerificationSource getSource() {
            return VerificationSource.AutoVerify;
        }

        @Override
        public String getPhoneNumber() {
            // Returns the number the core verified, set by onResult.
            return verifiedNumber;
        }

        @Override
        public void cancelRequest() {
            // Unlike the caller-id requests, cancellation always finishes the request as unknown,
            // with no notification.
            if (requestId != null) {
                UserAccount.getInstance().cancelAutoVerificationRequest(requestId);
            }

            // Automatically set state to unknown
            finishWithUnknown(false, false);
        }

        public void startRequest() {
            int[] pRequestReference = new int[1];
            // A refused start finishes with rcSystemError without notifying.
            if (UserAccount.getInstance().startAutoVerificationRequest(pRequestReference) == 0) {
                this.requestId = pRequestReference[0];
            } else {
                finish(false, false, VerificationResultCode.rcSystemError);
            }
        }

        public void onResult(boolean success, VerificationResultCode resultCode,
                             String autoVerifiedNumber) {
            // Set before notifying so sendVerificationResult can broadcast the number.
            verifiedNumber = autoVerifiedNumber;
            super.notifyResult(success, resultCode);
        }
    }

    /**
     * {@link VerificationResult} for a validation request.
     */
    private class ValidateVerificationRequest extends VerificationRequest {

        public ValidateVerificationRequest(VerificationListener listener) {
            super(listener);
        }

        @Override
        public VerificationSource getSource() {
            // The Validate source is what sendVerificationResult reports for this request type.
            return VerificationSource.Validate;
        }

        @Override
        public void cancelRequest() {
            // The request is finished as unknown whether or not the core had accepted it.
            if (requestId != null) {
                UserAccount.getInstance().cancelValidateVerificationRequest(requestId);
            }

            // Automatically set state to unknown
            finishWithUnknown(false, false);
        }

        public void startRequest(String phoneNumber, String verificationCode) {
            // The number is kept so the listener can report which number the code was for.
            this.phoneNumber = phoneNumber;
            int[] pRequestReference = new int[1];
            if (UserAccount.getInstance().startValidateVerificationRequest(pRequestReference, phoneNumber, verificationCode) == 0) {
                requestId = pRequestReference[0];
            } else {
                finish(false, false, VerificationResultCode.rcSystemError);
            }
        }
    }

    /**
     * {@link VerificationResult} for an SMS verification request.
     */
    private class SmsVerificationRequest extends VerificationRequest {
        /**
         * Regex pattern from the successful request result; group 1 of a match is the code.
         */
        private String smsPattern = null;
        /**
         * SMS text that arrived while the request was unfinished, parsed once the pattern is
         * known.
         */
        private String pendingSms = null;

        public SmsVerificationRequest(VerificationListener listener) {
            super(listener);
        }

        /** Extracts the validation code using {@link #smsPattern} and validates the code. */
        private void parseSmsCode(String smsText) {
            // Without a pattern nothing is parsed. Example: pattern "code (\\d+)" and text "Your
            // code 1234" give token "1234"; a bad pattern or missing group is only logged.
            String pattern = smsPattern;
            if (pattern != null) {
                String smsToken = null;
                try {
                    Matcher matcher = Pattern.compile(pattern).matcher(smsText);
                    try {
                        if (matcher.find()) {
                            smsToken = matcher.group(1);
                        }
                    } catch (IllegalStateException e) {
                        AppLog.error("Pattern matcher", e.toString());
                    }
                } catch (Throwable err) {
                    AppLog.error("parseSmsText", err.toString());
                }

                if (smsToken != null) {
                    // A found code starts a validation request, which cancels this SMS request
                    // through cancelAllRequests.
                    startValidateVerificationRequest(phoneNumber, smsToken, verificationListener);
                }
            }
        }

        @Override
        public VerificationSource getSource() {
            return VerificationSource.Text;
        }

        @Override
        public void cancelRequest() {
            if (requestId != null) {
                // Cancelling always finishes the request as unknown without notifying.
                UserAccount.getInstance().cancelSmsVerificationRequest(requestId);
            }

            // Automatically set state to unknown
            finishWithUnknown(false, false);
        }

        public void startRequest(String pNumberToCheck) {
            // The number is kept before the core call so the later validation can use it.
            phoneNumber = pNumberToCheck;
            int[] pRequestReference = new int[1];
            if (UserAccount.getInstance().startSmsVerificationRequest(pRequestReference, pNumberToCheck) == 0) {
                requestId = pRequestReference[0];
            } else {
                finish(false, false, VerificationResultCode.rcSystemError);
            }
        }

        public void onResult(boolean success, VerificationResultCode resultCode,
                             String pattern) {
            // The pattern is stored before the pending text is parsed; after a failure it is null
            // and nothing is parsed.
            this.smsPattern = pattern;

            // The SMS may have arrived before the result; parse it now
            String sms = pendingSms;
            if (sms != null) {
                parseSmsCode(sms);
            }
            super.notifyResult(success, resultCode);
        }

        public void onSmsReceived(String smsText) {
            if (smsText != null) {
                // After a successful finish the text is parsed at once; after a failed finish it
                // is dropped; before finishing it is kept, replacing any earlier pending text.
                if (isFinished()) {
                    if (isSucceeded()) {
                        parseSmsCode(smsText);
                    }
                } else {
                    pendingSms = smsText;
                }
            }
        }
    }

    /**
     * {@link VerificationResult} for a narrator verification request.
     */
    private class NarratorVerificationRequest extends VerificationRequest {

        public NarratorVerificationRequest(VerificationListener listener) {
            super(listener);
        }

        @Override
        public VerificationSource getSource() {
            // The PhoneCall source is what receivers of the result see for narrator requests.
            return VerificationSource.PhoneCall;
        }

        @Override
        public void cancelRequest() {
            // Cancelling always finishes the request as unknown without notifying.
            if (requestId != null) {
                UserAccount.getInstance().cancelNarratorVerificationRequest(requestId);
            }
            finishWithUnknown(false, false);
        }

        public void startRequest(String pNumberToCheck) {
            // The number is kept so the result broadcast can report it.
            phoneNumber = pNumberToCheck;
            int[] pRequestReference = new int[1];
            if (UserAccount.getInstance().startNarratorVerificationRequest(pRequestReference, pNumberToCheck) == 0) {
                requestId = pRequestReference[0];
            } else {
                finish(false, false, VerificationResultCode.rcSystemError);
            }
        }
    }

    /**
     * Shared state for all verification requests: an id from the core, a result code, and finished
     * and succeeded flags that finish sets together.
     */
    public abstract class VerificationRequest implements VerificationResult {
        protected String phoneNumber;
        protected String verifiedNumber;

        /**
         * Null until the core accepts the start; cancel methods use it to decide whether the core
         * must be told.
         */
        protected Integer requestId = null;

        /**
         * Reads rcSuccess until the request finishes, so check isFinished before trusting it.
         */
        protected VerificationResultCode resultCode = VerificationResultCode.rcSuccess;

        protected boolean succeeded = false;
        protected boolean finished = false;

        protected VerificationListener listener;

        public VerificationRequest(VerificationListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean isFinished() {
            return finished;
        }

        @Override
        public String getPhoneNumber() {
            return phoneNumber;
        }

        @Override
        public boolean isSucceeded() {
            return succeeded;
        }

        @Override
        public VerificationResultCode getResultCode() {
            return resultCode;
        }

        protected void finishWithUnknown(boolean notify, boolean success) {
            finish(notify, success, VerificationResultCode.rcUnknown);
        }

        protected void finish(boolean notify, boolean success, VerificationResultCode numberResult) {
            // All fields are set before the listener runs, so it reads the final values.
            succeeded = success;
            this.resultCode = numberResult;
            finished = true;

            // Cancel paths pass notify=false, so cancellations never reach sendVerificationResult.
            if (notify) {
                VerificationListener verificationListener = listener;
                if (verificationListener != null) {
                    verificationListener.onVerificationResult(this);
                }
            }
        }

        public Integer getRequestId() {
            return requestId;
        }

        public void notifyResult(boolean success, VerificationResultCode resultCode) {
            // Every result from the core finishes with notification.
            finish(true, success, resultCode);
        }

        public abstract void cancelRequest();
    }

    // Login -----------------------------------------------------------------------------------------

    public static class SipLoginStateMachine {

        /**
         * Mutable UI snapshot rebuilt by updateUiState after each event; the UI is told through
         * UI_STATE broadcasts.
         */
        SipUiState uiState = new SipUiState();

        /**
         * The login state
         */
        private SipLoginState sipLoginState = SipLoginState.loggedOff;

        /**
         * Login that was requested by the user, if any.
         */
        private PendingLogin pendingLogin = null;

        /**
         * Event queued while VCCB is still in the process of changing state.
         */
        private PendingEvent pendingEvent = null;

        private Context context;
        private AppUserControl userControl;

        SipLoginStateMachine(Context context, AppUserControl userControl) {
            this.context = context;
            this.userControl = userControl;
        }

        private void sipLogin(String sUsername,
                              String sPassword,
                              String sSIPProviderName,
                              String sSIPServer,
                              String sSIPProxy,
                              int iSIPPort) {
            DebugLog.instance.add(DebugLog.Category.User,
                    "New account: " + sUsername);
            ThreadGuard.log(this, "SIPUserLogin - username=%s, password=%s, SIPProviderName=%s, " +
                            "SIPServer=%s, SIPProxy=%s, SIPPort=%d",
                    sUsername, "*****", sSIPProviderName, sSIPServer, sSIPProxy, iSIPPort);

            // The login data is kept so handleLoggedOff can use it when the userLogon event is
            // handled now or replayed later.
            pendingLogin = new PendingLogin(sUsername,
                    sPassword,
                    sSIPProviderName,
                    sSIPServer,
                    sSIPProxy,
                    iSIPPort);

            // Only loggedOff starts the login and loggedOffBusy queues it; the other states ignore
            // userLogon.
            processEvent(SipLoginEvent.userLogon);
        }

        private void logoff() {
            processEvent(SipLoginEvent.userLogoff);
        }

        /**
         * Reads the stored SIP account each time and fills uiState according to the state, then
         * broadcasts UI_STATE, even when nothing changed.
         */
        private void updateUiState() {
            AppLog.info("UserControl", "[AppUserControl::calculateNewUIState] mState: " + sipLoginState + ", mUIDrawState: " + uiState);
            IUserAccount.UserAccountInfo userAccountInfo = new IUserAccount.UserAccountInfo();
            UserAccount.getInstance().GetSIPUserAccount(userAccountInfo);

            uiState.statusText = "";
            String username = userAccountInfo.sUserName;
            if (username == null)
                username = "";
            String fakePassword = userAccountInfo.sPassword;

            // A non-empty password is shown as five spaces; handleLoggedOff treats that exact mask
            // as "reuse the stored account".
            if (fakePassword != null && fakePassword.compareTo("") != 0)
                fakePassword = "     ";
            else
                fakePassword = "";

            String sipProviderName = userAccountInfo.SIPProviderName;
            if (sipProviderName == null)
                sipProviderName = "";
            String registrarHost = userAccountInfo.RegistrarHost;
            if (registrarHost == null)
                registrarHost = "";
            String proxyHost = userAccountInfo.ProxyHost;
            if (proxyHost == null)
                proxyHost = "";
            // A proxy equal to the registrar host, ignoring case, is shown as empty.
            if (registrarHost.compareToIgnoreCase(proxyHost) == 0) {
                proxyHost = "";
            }
            int proxyPort = userAccountInfo.ProxyPort;
            // A stored port of -1 is shown as 5060.
            if (proxyPort == -1)
                proxyPort = 5060;

            switch (sipLoginState) {
                case loggedOff:
                    uiState.username = username;
                    uiState.maskedPassword = fakePassword;
                    uiState.providerName = sipProviderName;
                    uiState.registrarHost = registrarHost;
                    uiState.proxyHost = proxyHost;
                    uiState.proxyPort = proxyPort;

                    uiState.screen = UiScreen.LoginScreen;
                    break;
                case loggedOffBusy:
                    uiState.username = username;
                    uiState.maskedPassword = fakePassword;
                    uiState.providerName = sipProviderName;
                    uiState.registrarHost = registrarHost;
                    uiState.proxyHost = proxyHost;
                    uiState.proxyPort = proxyPort;

                    uiState.screen = UiScreen.LoginScreen;
                    // Busy and transitional states show the core state's user-friendly text as
                    // status.
                    uiState.statusText = userControl.getUserState().toUserFriendlyString();
                    break;
                case loggingOn:
                    uiState.username = username;
                    uiState.maskedPassword = fakePassword;
                    uiState.providerName = sipProviderName;
                    uiState.registrarHost = registrarHost;
                    uiState.proxyHost = proxyHost;
                    uiState.proxyPort = proxyPort;

                    uiState.screen = UiScreen.LoginScreen;
                    uiState.statusText = userControl.getUserState().toUserFriendlyString();
                    break;
                case loggedOn:
                    // The logged-on screen leaves the account fields as they were.
                    uiState.screen = UiScreen.FullApp;
                    break;
                case loggedOnBusy:
                    uiState.screen = UiScreen.NotifyingInFullApp;
                    uiState.statusText = userControl.getUserState().toUserFriendlyString();
                    break;
                case loggingOff:
                    uiState.username = username;
                    uiState.maskedPassword = fakePassword;
                    uiState.providerName = sipProviderName;
                    uiState.registrarHost = registrarHost;
                    uiState.proxyHost = proxyHost;
                    uiState.proxyPort = proxyPort;

                    uiState.screen = UiScreen.LoginScreen;
                    uiState.statusText = userControl.getUserState().toUserFriendlyString();
                    break;
                default:
                    break;
            }

            Intent i = new Intent("finarea.MobileVoip.BroadCastId.UI_STATE");
            context.sendBroadcast(i);
        }

        void handleLoggedOff(SipLoginEvent event)
        {
            // Each handler resets showError first, so only the event just handled decides whether
            // an error shows.
            uiState.showError = false;
            switch (event) {
                case vccbFinalStateTransitionLoggedOn:
                    setState(SipLoginState.loggedOn);
                    break;

                case vccbFinalStateTransitionLoggedOff:
                    uiState.showError = true;
                    setState(SipLoginState.loggedOff);
                    break;

                case vccbFinalStateTransitionLogonFailed:
                    uiState.showError = true;
                    uiState.errorText = "The given username or password was incorrect";
                    setState(SipLoginState.loggedOff);
                    break;

                case vccbFinalStateTransitionNoInternet:
                    uiState.showError = true;
                    setState(SipLoginState.loggedOff);
                    break;

                case vccbNonFinalStateTransition:
                    uiState.showError = true;
                    setState(SipLoginState.loggedOffBusy);
                    break;

                case userLogon: {
                    // The masked password means the stored account is reused
                    if (pendingLogin.password.compareTo("     ") == 0) {
                        setState(SipLoginState.loggingOn);
                        if (UserAccount.getInstance().StartLogin(pendingLogin.username) != 0) {
                            uiState.showError = true;
                            setState(SipLoginState.loggedOff);
                            uiState.errorText = "Invalid account settings";
                        }
                        break;
                    }
                    // The state moves to loggingOn before the core call, so a state callback
                    // caused by SetSIPUserAccount is handled in loggingOn.
                    setState(SipLoginState.loggingOn);

                    // server holds the server field, empty when null, and proxy falls back to
                    // it when no proxy was entered. The same port is used for both slots.
                    String server = pendingLogin.server == null ? "" : pendingLogin.server;
                    // An empty or null proxy falls back to the server. Example: proxy "" and
                    // server "sip.example" send "sip.example" to both slots with the same port.
                    String proxy = pendingLogin.proxy != null && !pendingLogin.proxy.contentEquals("")
                            ? pendingLogin.proxy : server;
                    if (UserAccount.getInstance().SetSIPUserAccount(
                            pendingLogin.username == null ? "" : pendingLogin.username,
                            pendingLogin.password == null ? "" : pendingLogin.password,
                            pendingLogin.providerName == null ? "" : pendingLogin.providerName,
                            server,
                            pendingLogin.port,
                            proxy,
                            pendingLogin.port) != 0) {
                        uiState.showError = true;
                        setState(SipLoginState.loggedOff);
                        uiState.errorText = "Invalid account settings";
                    }
                    break;
                }

                case userLogoff:
                    uiState.showError = true;
                    // A logoff while already logged off still calls LogOff, and the state stays
                    // loggedOff.
                    UserAccount.getInstance().LogOff();
                    setState(SipLoginState.loggedOff);
                    break;

                default:
                    break;
            }
        }

        void handleLoggedOffBusy(SipLoginEvent event)
        {
            uiState.showError = false;
            switch (event) {
                case vccbFinalStateTransitionLoggedOn:
                    setState(SipLoginState.loggedOn);
                    // After a final transition the queued event is replayed from the new state,
                    // then cleared.
                    if (pendingEvent != null) {
                        processEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                    }
                    break;

                case vccbFinalStateTransitionLoggedOff:
                    uiState.showError = true;
                    setState(SipLoginState.loggedOff);
                    if (pendingEvent != null) {
                        processEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                    }
                    break;

                case vccbFinalStateTransitionLogonFailed:
                    uiState.errorText = "The given username or password was incorrect";
                    uiState.showError = true;
                    setState(SipLoginState.loggedOff);
                    if (pendingEvent != null) {
                        processEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                    }
                    break;

                case vccbFinalStateTransitionNoInternet:
                    uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
                    uiState.showError = true;
                    setState(SipLoginState.loggedOff);
                    if (pendingEvent != null) {
                        processEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                    }
                    break;

                case vccbNonFinalStateTransition:
                    uiState.showError = true;
                    setState(SipLoginState.loggedOffBusy);
                    break;

                // A logon during the busy state is queued until a final transition arrives, and
                // the error flag ends up true.
                case userLogon:
                    // Queue this logon to be triggered after the vccbLoggedOff
                    // state has been achieved
                    pendingEvent = new PendingEvent(event);
                    uiState.showError = false;
                    uiState.showError = true;
                    setState(SipLoginState.loggedOffBusy);
                    break;

                default:
                    break;
            }
        }

        void handleLoggedOn(SipLoginEvent event)
        {
            uiState.showError = false;
            switch (event) {
                case vccbFinalStateTransitionLoggedOn:
                    setState(SipLoginState.loggedOn);
                    break;

                case vccbFinalStateTransitionLoggedOff:
                    // Leaving the logged-on state by any final transition marks the UI as
                    // disconnecting.
                    uiState.disconnecting = true;
                    uiState.showError = true;
                    setState(SipLoginState.loggedOff);
                    break;

                case vccbFinalStateTransitionLogonFailed:
                    uiState.disconnecting = true;
                    uiState.errorText = "The given username or password was incorrect";
                    uiState.showError = true;
                    setState(SipLoginState.loggedOff);
                    break;

                case vccbFinalStateTransitionNoInternet:
                    uiState.disconnecting = true;
                    uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
                    uiState.showError = true;
                    setState(SipLoginState.loggedOff);
                    break;

                case vccbNonFinalStateTransition:
                    setState(SipLoginState.loggedOnBusy);
                    break;

                // The state moves to loggingOff before LogOff, so a callback it causes is handled
                // there.
                case userLogoff:
                    setState(SipLoginState.loggingOff);
                    UserAccount.getInstance().LogOff();
                    break;

                default:
                    break;
            }
        }

        void handleLoggedOnBusy(SipLoginEvent event)
        {
            uiState.showError = false;
            switch (event) {
                case vccbFinalStateTransitionLoggedOn:
                    setState(SipLoginState.loggedOn);
                    if (pendingEvent != null) {
                        processEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                    }
                    break;

                case vccbFinalStateTransitionLoggedOff:
                    uiState.disconnecting = true;
                    uiState.showError = true;
                    setState(SipLoginState.loggedOff);
                    if (pendingEvent != null) {
                        processEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                    }
                    break;

                case vccbFinalStateTransitionLogonFailed:
                    uiState.disconnecting = true;
                    uiState.errorText = "The given username or password was incorrect";
                    uiState.showError = true;
                    setState(SipLoginState.loggedOff);
                    if (pendingEvent != null) {
                        processEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                    }
                    break;

                case vccbFinalStateTransitionNoInternet:
                    uiState.disconnecting = true;
                    uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
                    uiState.showError = true;
                    setState(SipLoginState.loggedOff);
                    if (pendingEvent != null) {
                        processEvent(pendingEvent.getEvent());
                        pendingEvent = null;
                    }
                    break;

                case vccbNonFinalStateTransition:
                    setState(SipLoginState.loggedOnBusy);
                    break;

                // A logoff during the busy state is queued until a final transition arrives.
                case userLogoff:
                    // Queue this logoff to be run after the vccbLoggedOn state has been achieved.
                    pendingEvent = new PendingEvent(event);
                    setState(SipLoginState.loggedOnBusy);
                    break;

                default:
                    break;
            }
        }

        /**
         * No user event is handled while logging off; only core transitions move the state.
         */
        void handleLoggingOff(SipLoginEvent event)
        {
            uiState.showError = false;
            switch (event) {
                case vccbFinalStateTransitionLoggedOn:
                    setState(SipLoginState.loggedOn);
                    break;

                case vccbFinalStateTransitionLoggedOff:
                    uiState.disconnecting = true;
                    uiState.showError = true;
                    setState(SipLoginState.loggedOff);
                    break;

                case vccbFinalStateTransitionLogonFailed:
                    uiState.disconnecting = true;
                    uiState.errorText = "The given username or password was incorrect";
                    uiState.showError = true;
                    setState(SipLoginState.loggedOff);
                    break;

                case vccbFinalStateTransitionNoInternet:
                    uiState.disconnecting = true;
                    uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
                    uiState.showError = true;
                    setState(SipLoginState.loggedOff);
                    break;

                case vccbNonFinalStateTransition:
                    uiState.disconnecting = true;
                    setState(SipLoginState.loggingOff);
                    break;

                default:
                    break;
            }
        }

        /**
         * No user event is handled while logging on; only core transitions move the state.
         */
        void handleLoggingOn(SipLoginEvent event)
        {
            uiState.showError = false;
            switch (event) {
                case vccbFinalStateTransitionLoggedOn:
                    setState(SipLoginState.loggedOn);
                    break;

                case vccbFinalStateTransitionLoggedOff:
                    uiState.disconnecting = true;
                    uiState.showError = true;
                    setState(SipLoginState.loggedOff);
                    break;

                case vccbFinalStateTransitionLogonFailed:
                    uiState.disconnecting = true;
                    uiState.errorText = "The given username or password was incorrect";
                    uiState.showError = true;
                    setState(SipLoginState.loggedOff);
                    break;

                case vccbFinalStateTransitionNoInternet:
                    uiState.disconnecting = true;
                    uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
                    uiState.showError = true;
                    setState(SipLoginState.loggedOff);
                    break;

                case vccbNonFinalStateTransition:
                    setState(SipLoginState.loggingOn);
                    break;

                default:
                    break;
            }
        }

        void setState(SipLoginState newState)
        {
            ThreadGuard.log(this,
                    "SipLoginStateMachine::setState() statetransition from state{%s} to state{%s}",
                    sipLoginState.toString(), newState.toString());

            // Broadcasts only on a real change; updateUiState after processEvent broadcasts again
            // anyway.
            if (sipLoginState != newState) {
                sipLoginState = newState;

                // Notify the UI
                Intent i = new Intent("finarea.MobileVoip.BroadCastId.UI_STATE");
                context.sendBroadcast(i);
            }
        }

        void processEvent(SipLoginEvent event) {
            ThreadGuard.log(this,
                    "SipLoginStateMachine::stateMachine() Received event{%s} in state{%s}",
                    event.toString(), sipLoginState.toString());

            // Dispatches on the current state, then rebuilds the UI state; replayed events
            // recurse, so each nested call refreshes the UI as well.
            switch (sipLoginState) {
                case loggedOff:
                    handleLoggedOff(event);
                    break;

                case loggedOffBusy:
                    handleLoggedOffBusy(event);
                    break;

                case loggingOn:
                    handleLoggingOn(event);
                    break;

                case loggedOn:
                    handleLoggedOn(event);
                    break;

                case loggedOnBusy:
                    handleLoggedOnBusy(event);
                    break;

                case loggingOff:
                    handleLoggingOff(event);
                    break;

                default:
                    break;
            }

            updateUiState();
        }

        /**
         * Feeds a VCCB user state change into the state machine.
         */
        void userStateChanged() {
            ThreadGuard.log(this,
                    "SipLoginStateMachine::vccbUserStateChanged() VCCB->UserState{%s}",
                    userControl.getUserState().toString());

            // Maps core states to events: LoggedOnFailed, NoInternet, LoggedOff and LoggedOn are
            // final, the six in-progress states are non-final, and any other state sends nothing.
            switch (userControl.getUserState()) {
                case LoggedOnFailed:
                    processEvent(SipLoginEvent.vccbFinalStateTransitionLogonFailed);
                    break;

                case Disconnected:
                case LoggingOn:
                case StartCalibrating:
                case ReadyCalibrating:
                case LogonRequest:
                case Connecting:
                    processEvent(SipLoginEvent.vccbNonFinalStateTransition);
                    break;

                case NoInternet:
                    processEvent(SipLoginEvent.vccbFinalStateTransitionNoInternet);
                    break;

                case LoggedOff:
                    processEvent(SipLoginEvent.vccbFinalStateTransitionLoggedOff);
                    break;

                case LoggedOn:
                    processEvent(SipLoginEvent.vccbFinalStateTransitionLoggedOn);
                    break;

                default:
                    break;
            }
        }

        class PendingEvent {
            /**
             * Holds the single queued event; a newer queued event replaces it.
             */
            private SipLoginEvent event;

            PendingEvent(SipLoginEvent event) {
                this.event = event;
            }

            SipLoginEvent getEvent() {
                return event;
            }
        }

        /**
         * User-entered login fields kept until the userLogon event is handled.
         */
        private class PendingLogin {
            public String username;
            public String password;
            public String providerName;
            public String server;
            public String proxy;
            public int port;

            PendingLogin(String username,
                         String password,
                         String providerName,
                         String server,
                         String proxy,
                         int port) {
                this.username = username;
                this.password = password;
                this.providerName = providerName;
                this.server = server;
                this.proxy = proxy;
                this.port = port;
            }
        }

        /**
         * vccb* events come from core state changes through userStateChanged; userLogon and
         * userLogoff come from sipLogin and logoff.
         */
        public enum SipLoginEvent {
            vccbFinalStateTransitionLoggedOn,
            vccbFinalStateTransitionLoggedOff,
            vccbFinalStateTransitionLogonFailed,
            vccbFinalStateTransitionNoInternet,
            vccbNonFinalStateTransition,
            userLogon,
            userLogoff
        }

        /**
         * The busy states mean the core is changing state; user events are queued there instead of
         * acted on.
         */
        private enum SipLoginState {
            loggedOff,
            loggedOffBusy,
            loggingOn,
            loggedOn,
            loggedOnBusy,
            loggingOff
        }

        /**
         * Fields read by the login UI after each UI_STATE broadcast.
         */
        private class SipUiState {
            public boolean disconnecting;
            public UiScreen screen;
            public String statusText;
            public String errorText;
            public boolean showError;
            public String username;
            public String maskedPassword;
            public String providerName;
            public String registrarHost;
            public String proxyHost;
            public int proxyPort;

            private SipUiState() {
            }
        }
    }

    /**
     * Tracks one feedback submission at a time. Every setState clears savedState, so after any
     * transition isStateUnchanged stays false until saveState is called again, even if the new
     * state equals the old one.
     */
    private class FeedbackSender implements FeedbackSenderApi {
        /**
         * Last feedback submitted.
         */
        private String subject;
        /**
         * Kept so the latest submission's fields are what the core receives.
         */
        private String message;
        private String contact;
        private UserAccount.EIssueType issueType;
        /**
         * Reference of the outstanding submission; callbacks with another reference are ignored.
         */
        private int requestId;
        private FeedbackState state;
        /**
         * The chained assignment starts both state and savedState at Idle, so isStateUnchanged is
         * true at first.
         */
        private FeedbackState savedState = state = FeedbackState.Idle;

        private void sendFeedbackRequest() {
            int[] pResult = new int[1];
            // A result of 0 means accepted and moves to WaitResponse; any other value goes
            // straight to Error.
            if (UserAccount.getInstance().SendFeedBack(pResult, subject, message, issueType, contact) == 0) {
                requestId = pResult[0];
                setState(FeedbackState.WaitResponse);
            } else {
                setState(FeedbackState.Error);
            }
        }

        private void broadcastFeedbackUpdate() {
            Intent intent = new Intent("finarea.MobileVoip.BroadCastId.SUBMIT_FEEDBACK_UPDATE");
            AppUserControl.this.context.sendBroadcast(intent);
        }

        /**
         * Every state change is broadcast so the feedback screen can refresh.
         */
        private void setState(FeedbackState newState) {
            state = newState;
            savedState = null;

            broadcastFeedbackUpdate();
        }

        @Override
        public void cancelFeedback() {
            // Only an outstanding submission is cancelled; in other states this does nothing.
            if (state == FeedbackState.WaitResponse) {
                UserAccount.getInstance().CancelSendFeedback(requestId);
                setState(FeedbackState.Idle);
            }
        }

        @Override
        public void saveState() {
            savedState = state;
        }

        @Override
        public boolean isStateUnchanged() {
            return state == savedState;
        }

        @Override
        public FeedbackState getState() {
            return state;
        }

        public void onFeedbackSubmitted(int requestReference) {
            // Only a result for the outstanding reference while waiting changes the state.
            if (state == FeedbackState.WaitResponse && requestId == requestReference)
                setState(FeedbackState.Submitted);
        }

        public void onFeedbackError(int requestReference, int error) {
            if (state == FeedbackState.WaitResponse && requestId == requestReference)
                setState(FeedbackState.Error);
        }

        public void submitFeedback(String subject, String message, UserAccount.EIssueType issueType, String contactNumber) {
            // The fields are replaced before any earlier request is cancelled and the new one is
            // sent.
            this.subject = subject;
            this.message = message;
            this.contact = contactNumber;
            this.issueType = issueType;

            // A submission still waiting is cancelled first, so only the newest request is
            // tracked.
            if (state == FeedbackState.WaitResponse) {
                UserAccount.getInstance().CancelSendFeedback(requestId);
            }
            sendFeedbackRequest();
        }
    }

    /**
     * In-app billing availability flag.
     */
    private class InAppBillingFlag {
        /**
         * Checked by requestProducts; while false the purchase goes to InAppBillingNotPossible.
         */
        boolean enabled = false;
    }

    /**
     * Created when requesting a purchase, and remains until the purchase flow
     * completes, fails, or is cancelled.
     */
    private class BuyCreditPurchase implements InAppPurchase {
        /**
         * Set for operations that are in progress.
         */
        private Integer requestId = null;

        /**
         * Filled when the allowed products have been received.
         */
        private ProductInfo[] products = null;

        /**
         * Set if an error was received.
         */
        private String errorText = null;

        /**
         * Current state.
         */
        private PurchaseState state;

        /**
         * Selected product, if any.
         */
        private ProductInfo selectedProduct;

        /**
         * State that was saved for {@link #isStateUnchanged()}.
         */
        private PurchaseState lastState;

        /**
         * lastState equals state from the start, so isStateUnchanged is true until the first
         * change.
         */
        private BuyCreditPurchase() {
            state = PurchaseState.Idle;
            selectedProduct = null;
            lastState = state;
        }

        /**
         * Sets the error text and the Error state together, without broadcasting.
         */
        private void setError(String error) {
            this.errorText = error;
            state = PurchaseState.Error;
        }

        /**
         * Requests the products that may be bought.
         */
        private void requestProducts() {
            // A refused request leaves the state as it was and records an error.
            if (AppUserControl.this.inAppBillingFlag.enabled) {
                int[] result = new int[1];
                if (UserAccount.getInstance().GetAllowedInAppProducts(result) == 0) {
                    requestId = result[0];
                    state = PurchaseState.RequestingProductsList;
                    return;
                }
                setError(AppUserControl.this.context.getResources().getString(R.string.AppUserControl_BuyCreditRequest_RequestPurchaseFailed));
            } else {
                state = PurchaseState.InAppBillingNotPossible;
            }
        }

        /**
         * Called when the allowed products result is received.
         */
        public void onProductsResult(boolean success, String[] productIds,
                                     int[] productPrices) {
            // Results are handled only while products are requested or a product is being checked;
            // any other state ignores them.
            PurchaseState validState = state;
            if (validState == PurchaseState.RequestingProductsList ||
                    validState == PurchaseState.CheckingProductAllowed) {
                requestId = null;
                if (success) {
                    if (validState == PurchaseState.RequestingProductsList) {
                        // An empty or null product list means nothing can be bought in the app.
                        if (productIds != null && productIds.length > 0) {
                            products = new ProductInfo[productIds.length];
                            for (int i = 0; i < productIds.length; i++) {
                                // Ids and prices are read by the same index, so productPrices must
                                // be at least as long as productIds.
                                products[i] = new ProductEntry(productIds[i], productPrices[i]);
                            }

                            state = PurchaseState.SelectProduct;
                        } else {
                            state = PurchaseState.InAppBillingNotPossible;
                        }
                    } else if (validState == PurchaseState.CheckingProductAllowed) {
                        // Scans the returned ids for the selected product id.
                        boolean bAllowed = false;
                        if (productIds != null) {
                            for (String id : productIds) {
                                if (!bAllowed && id.contentEquals(selectedProduct.getProductId())) {
                                    bAllowed = true;
                                }
                            }
                        }
                        if (bAllowed) {
                            setError(AppUserControl.this.context.getResources()
                                    .getString(R.string.AppUserControl_BuyCreditRequest_RequestPurchaseFailed));
                        } else {
                            state = PurchaseState.PurchaseFailed;
                            errorText = AppUserControl.this.context.getResources()
                                    .getString(R.string.AppUserControl_BuyCreditRequest_ProductNotAllowed);
                        }
                    }
                } else {
                    // A failed request sets the allowed-products error.
                    setError(AppUserControl.this.context.getResources()
                            .getString(R.string.AppUserControl_BuyCreditRequest_GetAllowedProductsFailed));
                }

                // Broadcast only when the result was handled, so ignored results send no update.
                AppUserControl.this.broadcastBuyCreditUpdate();
            }
        }

        @Override
        public void saveState() {
            lastState = state;
        }

        @Override
        public boolean isStateUnchanged() {
            return state == lastState;
        }

        @Override
        public PurchaseState getState() {
            return state;
        }

        @Override
        public String getErrorText() {
            return errorText;
        }

        @Override
        public boolean isCancelled() {
            return state == PurchaseState.Cancelled;
        }

        @Override
        public boolean isInAppBillingNotPossible() {
            return state == PurchaseState.InAppBillingNotPossible;
        }

        @Override
        public boolean isBusy() {
            return state == PurchaseState.ResolvingBillingSupported ||
                    state == PurchaseState.RequestingProductsList ||
                    state == PurchaseState.CheckingProductAllowed ||
                    state == PurchaseState.RequestingPurchase;
        }

        public void cancel() {
            // The core cancel is sent only while a products request is outstanding; the state
            // becomes Cancelled in every case.
            switch (state) {
                case RequestingProductsList:
                case CheckingProductAllowed:
                    if (requestId != null) {
                        UserAccount.getInstance().CancelGetAllowedInAppProducts(requestId);
                        requestId = null;
                    }
                    break;
                default:
                    break;
            }

            state = PurchaseState.Cancelled;
        }

        /**
         * Starts the purchase.
         */
        public void start() {
            // Only an Idle purchase starts; with in-app billing off it becomes
            // InAppBillingNotPossible without a broadcast.
            if (state == PurchaseState.Idle) {
                if (((MobileApplication) AppUserControl.this.context).featureSettings.isEnabled(FeatureFlags.FeatureType.inapp_billing)) {
                    requestProducts();
                    AppUserControl.this.broadcastBuyCreditUpdate();
                } else {
                    state = PurchaseState.InAppBillingNotPossible;
                }
            }
        }

        private class ProductEntry implements ProductInfo {
            private String productId;

            /**
             * Only the id is kept; the price argument is not stored.
             */
            public ProductEntry(String productId, int productPrice) {
                this.productId = productId;
            }

            @Override
            public String getProductId() {
                return productId;
            }
        }
    }

    private class PermissionChecker {
        /**
         * When true, the user is treated as logged off until the next logon.
         */
        private boolean overridden = false;

        /**
         * Context used for getting resources in this class.
         */
        private Context context;

        /**
         * Results are built once from resources in the constructor; identity checks such as result
         * == allowedResult rely on these shared instances.
         */
        private final PermissionResult allowedResult;
        private final PermissionResult undefinedReasonResult;
        private final PermissionResult needCredentialsResult;
        private final PermissionResult needLoginResult;
        private final PermissionResult needLogoutResult;
        private final PermissionResult notYetLoggedOutResult;
        private final PermissionResult temporarilyNotAuthorisedResult;
        private final PermissionResult noInternetResult;
        private final PermissionResult noPhoneCountryResult;
        private final PermissionResult noMobileNetworkResult;
        private final PermissionResult notAllowedResult;
        private final PermissionResult noCallerIdResult;
        private final PermissionResult noOperatorResult;

        private final String buyCreditDescription;
        private final String callBackDescription;
        private final String callVoipDescription;
        private final String createUserDescription;
        private final String forgotPasswordDescription;
        private final String localAccessDescription;
        private final String logInDescription;
        private final String logOutDescription;
        private final String manageCallerIdDescription;
        private final String sendMessageDescription;
        private final String viewContactsDescription;
        private final String invitationDescription;

        public PermissionChecker(Context context) {
            this.context = context;
            allowedResult = new PermissionResult();
            undefinedReasonResult = new PermissionResult(null,
                    this.context.getResources().getString(R.string.AppUserControl_PermissionUndefinedReason),
                    this.context.getResources().getString(R.string.AppUserControl_PermissionUndefinedSuggestion));
            needCredentialsResult = new PermissionResult(null,
                    this.context.getResources().getString(R.string.AppUserControl_PermissionShouldProvideCredentialsReason),
                    this.context.getResources().getString(R.string.AppUserControl_PermissionShouldProvideCredentialsSuggestion));
            needLoginResult = new PermissionResult(null,
                    this.context.getResources().getString(R.string.AppUserControl_PermissionShouldLoginReason),
                    this.context.getResources().getString(R.string.AppUserControl_PermissionShouldLoginSuggestion));
            needLogoutResult = new PermissionResult(null,
                    this.context.getResources().getString(R.string.AppUserControl_PermissionShouldLogoutReason),
                    this.context.getResources().getString(R.string.AppUserControl_PermissionShouldLogoutSuggestion));
            notYetLoggedOutResult = new PermissionResult(
                    this.context.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutAction),
                    this.context.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutReason),
                    this.context.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutSuggestion));
            temporarilyNotAuthorisedResult = new PermissionResult(
                    this.context.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedAction),
                    this.context.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedReason),
                    this.context.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedSuggestion));
            noInternetResult = new PermissionResult(null,
                    this.context.getResources().getString(R.string.AppUserControl_PermissionNoInternetReason),
                    this.context.getResources().getString(R.string.AppUserControl_PermissionNoInternetSuggestion));
            noPhoneCountryResult = new PermissionResult(null,
                    this.context.getResources().getString(R.string.AppUserControl_PermissionNoPhoneCountryReason),
                    null);
            noMobileNetworkResult = new PermissionResult(null,
                    this.context.getResources().getString(R.string.AppUserControl_PermissionNoMobileNetworkReason), null);
            new PermissionResult(null,
                    this.context.getResources().getString(R.string.AppUserControl_PermissionRoamingReason),
                    null);
            notAllowedResult = new PermissionResult(null,
                    this.context.getResources().getString(R.string.AppUserControl_PermissionNotAllowedReason),
                    null);
            noCallerIdResult = new PermissionResult(null,
                    this.context.getResources().getString(R.string.AppUserControl_PermissionNoCallerIdReason),
                    this.context.getResources().getString(R.string.AppUserControl_PermissionNoCallerIdSuggestion));
            noOperatorResult = new PermissionResult(null,
                    this.context.getResources().getString(R.string.AppUserControl_PermissionNoMobileNetworkReason), null);

            buyCreditDescription = this.context.getResources()
                    .getString(R.string.AppUserControl_DescriptionBuyCredit);
            callBackDescription = this.context.getResources()
                    .getString(R.string.AppUserControl_DescriptionCallBack);
            callVoipDescription = this.context.getResources()
                    .getString(R.string.AppUserControl_DescriptionCallVoip);
            createUserDescription = this.context.getResources()
                    .getString(R.string.AppUserControl_DescriptionCreateUser);
            forgotPasswordDescription = this.context.getResources()
                    .getString(R.string.AppUserControl_DescriptionForgotPassword);
            localAccessDescription = this.context.getResources()
                    .getString(R.string.AppUserControl_DescriptionLocalAccess);
            logInDescription = this.context.getResources()
                    .getString(R.string.AppUserControl_DescriptionLogIn);
            logOutDescription = this.context.getResources()
                    .getString(R.string.AppUserControl_DescriptionLogOut);
            manageCallerIdDescription = this.context.getResources()
                    .getString(R.string.AppUserControl_DescriptionManangeCallerId);
            sendMessageDescription = this.context.getResources()
                    .getString(R.string.AppUserControl_DescriptionSendMessage);
            viewContactsDescription = this.context.getResources()
                    .getString(R.string.AppUserControl_DescriptionViewVOIPContacts);
            invitationDescription = this.context.getResources().getString(R.string.AppUserControl_DescriptionInvitation);
        }

        // Rules ------------------------------------------------------------------

        private PermissionResult getCallBackPermission() {
            // Call-back needs the base permission first, then the core's phone-to-phone check.
            PermissionResult result = getBasePermission();
            if (result.isAllowed()) {
                if (!Phone2PhoneControl.getInstance().IsPhone2PhoneAllowed()) {
                    return notAllowedResult;
                }
                result = allowedResult;
            }
            return result;
        }

        /**
         * Invitations need the base permission and a non-empty caller id; otherwise the
         * no-caller-id reason is given.
         */
        private PermissionResult getCallerIdPermission() {
            PermissionResult result = getBasePermission();
            if (result.isAllowed()) {
                String callerId = AppUserControl.this.getCallerIdNumber();
                if (callerId != null && callerId.length() != 0) {
                    return allowedResult;
                }
                result = noCallerIdResult;
            }
            return result;
        }

        /**
         * Order: base permission, core local-access flag, a known country code, then network
         * status. Example: country code -1 returns noPhoneCountryResult even when roaming.
         */
        private PermissionResult getLocalAccessPermission() {
            PermissionResult result = getBasePermission();
            if (result.isAllowed()) {
                if (!LocalAccess.getInstance().IsLocalAccessAllowed()) {
                    return notAllowedResult;
                }
                if (AppUserControl.this.telephonyInfo.getCountryCode() == -1) {
                    return noPhoneCountryResult;
                }
                switch (AppUserControl.this.telephonyInfo.getNetworkStatus()) {
                    case roaming:
                        result = allowedResult;
                        break;
                    case no_mobile_network:
                        return noMobileNetworkResult;
                    case no_valid_Operator:
                        return noOperatorResult;
                    default:
                        return allowedResult;
                }
            }
            return result;
        }

        /**
         * Returns the result for the basic permission test that most
         * permissions depend on.
         */
        private PermissionResult getBasePermission() {
            // The override wins over any user state, so after signOut everything reports
            // need-login until it clears.
            if (overridden) {
                return needLoginResult;
            }
            switch (AppUserControl.this.userState) {
                case LoggedOnFailed:
                    return needCredentialsResult;
                case Disconnected:
                case LoggingOn:
                case Connected:
                    return temporarilyNotAuthorisedResult;
                case NoInternet:
                    return noInternetResult;
                case LoggedOff:
                    return needLoginResult;
                case LoggedOn:
                    return allowedResult;
                // States not listed are treated as in progress when credentials are stored, and as
                // missing credentials otherwise.
                default:
                    if (hasCredentials()) {
                        return temporarilyNotAuthorisedResult;
                    }
                    return needCredentialsResult;
            }
        }

        /**
         * Password or username recovery is allowed only when not logged on and not busy logging
         * on.
         */
        private PermissionResult getForgotPermission() {
            switch (AppUserControl.this.userState) {
                case LoggedOnFailed:
                case NoInternet:
                case LoggedOff:
                    return allowedResult;
                case LoggedOn:
                    return needLogoutResult;
                default:
                    return notYetLoggedOutResult;
            }
        }

        /**
         * Creating a user, and logging in, need a logged-off or failed state; NoInternet gives its
         * own reason.
         */
        private PermissionResult getCreateUserPermission() {
            switch (AppUserControl.this.userState) {
                case LoggedOnFailed:
                case LoggedOff:
                    return allowedResult;
                case NoInternet:
                    return noInternetResult;
                case LoggedOn:
                    return needLogoutResult;
                default:
                    return notYetLoggedOutResult;
            }
        }

        /**
         * Needs LoggedOn and core feature 6; any other case is not allowed.
         */
        private PermissionResult getMobileTopUpPermission() {
            if (AppUserControl.this.userState == IUserAccount.UserState.LoggedOn
                    && UserAccount.getInstance().IsFeatureEnabled(6)) {
                return allowedResult;
            }
            return notAllowedResult;
        }

        private PermissionResult getSmsPermission() {
            ThreadGuard.enter();
            try {
                if (Sms.getInstance().IsSmsAllowed()) {
                    ThreadGuard.log(this, "Allowed");
                    return allowedResult;
                }
                ThreadGuard.log(this, "Not Allowed");
                return notAllowedResult;
            } finally {
                ThreadGuard.exit();
            }
        }

        /**
         * The SMS check runs first; only if it allows does the base permission decide.
         */
        private PermissionResult getSendMessagePermission() {
            CLock.getInstance().myLock();
            ThreadGuard.enter();
            PermissionResult result;
            try {
                result = getSmsPermission();
                if (result == allowedResult) {
                    ThreadGuard.log(this, "Allowed");
                    result = getBasePermission();
                }
            } finally {
                ThreadGuard.exit();
                CLock.getInstance().myUnlock();
            }
            return result;
        }

        /**
         * The core VoIP check is applied only when the base permission already allows.
         */
        private PermissionResult getCallVoipPermission() {
            PermissionResult result = getBasePermission();
            return result.isAllowed() && !CallControl.getInstance().IsVoipCallAllowed() ? notAllowedResult : result;
        }

        /**
         * True only when both stored username and password are non-null and non-empty.
         */
        private boolean hasCredentials() {
            IUserAccount.UserAccountInfo info = AppUserControl.this.getAccountInfo();
            if (info != null) {
                String sUserName = info.sUserName;
                if (sUserName != null && !sUserName.contentEquals("")) {
                    String sPassword = info.sPassword;
                    if (sPassword != null && !sPassword.contentEquals("")) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Returns a short description of the permission.
         */
        public String getPermissionDescription(PermissionType permissionType) {
            // Types without a stored description fall back to the enum name.
            switch (permissionType) {
                case BuyCredit:
                    return buyCreditDescription;
                case CallBack:
                    return callBackDescription;
                case CallVoip:
                    return callVoipDescription;
                case CreateUser:
                    return createUserDescription;
                case ForgotPassword:
                    return forgotPasswordDescription;
                case LocalAccess:
                    return localAccessDescription;
                case LogIn:
                    return logInDescription;
                case LogOut:
                    return logOutDescription;
                case ManageCallerId:
                    return manageCallerIdDescription;
                case SendMessage:
                    return sendMessageDescription;
                case ViewVOIPContacts:
                    return viewContactsDescription;
                case SendInvitations:
                    return invitationDescription;
                default:
                    return permissionType.toString();
            }
        }

        /**
         * LogIn shares the create-user rule; types not listed get the undefined-reason result.
         */
        public PermissionResult getPermission(PermissionType permissionType) {
            switch (permissionType) {
                case BuyCredit:
                case LogOut:
                case ManageCallerId:
                case ViewVOIPContacts:
                    return getBasePermission();
                case CallBack:
                    return getCallBackPermission();
                case CallVoip:
                    return getCallVoipPermission();
                case CreateUser:
                case LogIn:
                    return getCreateUserPermission();
                case ForgotPassword:
                case ForgotUsername:
                    return getForgotPermission();
                case LocalAccess:
                    return getLocalAccessPermission();
                case SendMessage:
                    return getSendMessagePermission();
                case SendInvitations:
                    return getCallerIdPermission();
                case MobileTopUp:
                    return getMobileTopUpPermission();
                default:
                    return undefinedReasonResult;
            }
        }

        public boolean checkPermission(PermissionType permissionType,
                                       PermissionDetails permissionDetails) {
            PermissionResult result = getPermission(permissionType);
            // A denial either copies its details to the caller or, without details, shows a
            // dialog; false is returned in both cases.
            if (!result.isAllowed()) {
                // Populate permission details if any
                if (permissionDetails != null) {
                    PermissionDetails details = result.details;
                    permissionDetails.reason = details.reason;
                    permissionDetails.suggestion = details.suggestion;
                    permissionDetails.action = details.action;
                } else {
                    // Show alert dialog if no permission details have been requested.
                    String sMessage;
                    // With an action the message uses the action format; otherwise the reason
                    // format, and a suggestion is appended when present.
                    if (result.details.action != null) {
                        sMessage = String.format(Locale.US,
                                context.getResources().getString(R.string.AppUserControl_PermissionDialogMessageAction),
                                context.getResources().getString(R.string.hello),
                                result.details.action,
                                getPermissionDescription(permissionType),
                                result.details.reason);
                    } else {
                        sMessage = String.format(Locale.US,
                                context.getResources().getString(R.string.AppUserControl_PermissionDialogMessageReason),
                                getPermissionDescription(permissionType),
                                result.details.reason);
                    }
                    String sFullMessage = result.details.suggestion != null
                            ? sMessage + String.format(Locale.US,
                            context.getResources().getString(R.string.AppUserControl_PermissionDialogMessageSuggestion),
                            result.details.suggestion) : sMessage;

                    AppUserControl.this.showAlertDialog(
                            context.getResources().getString(R.string.AppUserControl_PermissionDialogTitle),
                            sFullMessage,
                            new AlertDialogInfo.AlertButton(
                                    context.getResources().getString(R.string.Global_ButtonTextOk),
                                    null), null);
                }
                return false;
            }
            return true;
        }

        public void clearOverride() {
            overridden = false;
        }

        public void setOverride() {
            overridden = true;
        }

        /**
         * Updates the permission override depending on the current user state.
         */
        public void updateOverride(IUserAccount.UserState userState) {
            // LoggedOn clears the override, and so does Connecting with stored credentials; other
            // states leave it unchanged.
            if (userState == IUserAccount.UserState.LoggedOn) {
                overridden = false;
            } else if (userState == IUserAccount.UserState.Connecting && hasCredentials()) {
                overridden = false;
            }
        }

        /**
         * A result with null details means allowed; any reason, suggestion or action makes it a
         * denial.
         */
        private class PermissionResult {
            PermissionDetails details;

            public PermissionResult() {
                this.details = null;
            }

            public boolean isAllowed() {
                return details == null;
            }

            public PermissionResult(String action, String reason,
                                    String suggestion) {
                this.details = new PermissionDetails(action, reason, suggestion);
            }
        }
    }

    /**
     * Inputs to onCreationEvent; each state ignores events it does not list.
     */
    enum CreationEvent {
        disconnected,
        create_requested,
        create_failed,
        ask_validation,
        validation_requested,
        validation_ok,
        validation_wrong,
        validation_cancelled,
        request_new_validate_code,
        request_new_validate_code_result
    }

    /**
     * Handles the wake up identifier off the calling thread.
     */
    class WakeUpPushTask implements Runnable {

        /**
         * The identifier fetched by IUserAccountGetPushToken; run only logs it when it is not
         * null.
         */
        IWakeUp.WakeUpIdentifier wakeUpId;

        public WakeUpPushTask(IWakeUp.WakeUpIdentifier wakeUpId) {
            this.wakeUpId = wakeUpId;
        }

        @Override
        public void run() {
            IWakeUp.WakeUpIdentifier identifier = wakeUpId;
            if (identifier != null) {
                ThreadGuard.log(this, "wakeUpId=%s", identifier);
            }
        }
    }
}
