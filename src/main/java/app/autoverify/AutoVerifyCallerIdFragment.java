/*
 * Offers to verify a preset number by a call-end verification, or to switch to the manual caller
 * ID wizard inside the parent verification host. On each resume it reads a stored verification
 * outcome from the "autoverify_prefs" preferences and acts on it. On success it appends the number
 * to the account's phone list and broadcasts a success intent. On failure it may pop the host's
 * child back stack to the wizard, show an alert, or broadcast a failure intent. The stored keys
 * are cleared afterwards, so each outcome is handled once. The host is set in onAttach and cleared
 * in onDetach, so every method that uses it needs the fragment attached.
 */
package app.autoverify;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import finarea.InternetCalls.R;
import finarea.MobileVoip.enums.VerificationState;
import finarea.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.Locale;

import app.calls.model.CallType;

import logging.ThreadGuard;
import logging.AppLog;

import shared.MobileVoip.BroadcastReceiverBase;
import shared.MobileVoip.BroadcastSubscription;

import verification.VerificationHost;

public class AutoVerifyCallerIdFragment extends BaseFragment {

    private TextView infoText;
    private Button proceedButton;
    private Button otherNumberButton;
    /**
     * The parent fragment cast in onAttach, and null again after onDetach.
     */
    private VerificationHost host = null;

    /**
     * Set through setAutoVerifyNumber; it is shown in the info text and sent by startVerification,
     * so it must be set before the view is created.
     */
    private String autoVerifyNumber;
    /**
     * Opened in onCreate; loadState and resetState both need it, so neither may run earlier.
     */
    SharedPreferences prefs;

    /**
     * In-memory copies of the stored outcome, filled by loadState on every resume.
     */
    Boolean success;
    Boolean available;
    CallType.VerificationResult.VerificationResultCode verifyResultCode;
    String phoneNumber;
    int phoneType;

    /**
     * Text for the alert shown on a username velocity failure; resetState removes their keys but
     * leaves these fields until the next loadState.
     */
    String alert;
    String title;

    public static int getLayoutIds() {
        return R.layout.wizard_fragment_autoverify_callerid;
    }

/**
 * Appends the verified number after the account's existing numbers and stores the whole list,
 * holding CLock and ThreadGuard throughout.
 */
private void addPhoneNumber()
{
    CLock.getInstance().myLock();
    ThreadGuard.enter();
    try
    {
        UserAccount.PhoneNumberInfo phoneNumberInfo = this.getApp().userControl.getPhoneNumberInfo();
        // One extra slot for the new number; with 2 existing entries, indices 0 and 1 are copied
        // and index 2 gets phoneNumber.
        int nEntries = phoneNumberInfo.phoneVerifyInfoList.size() + 1;
        UserAccount.PhoneInfo[] phoneInfos = new UserAccount.PhoneInfo[nEntries];

        for(int i = 0; i < nEntries; ++i)
        {
            if(i == nEntries - 1)
            {
                phoneInfos[i] = new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.parse(phoneType),
                        phoneNumber);
            }
            else
            {
                phoneInfos[i] = phoneNumberInfo.phoneVerifyInfoList.get(i).phoneInfo;
            }
        }
        // Index 0 always exists because nEntries is at least 1; with an empty list it is the new
        // number itself.
        AppLog.info("PHONENUMBERS", "[AutoVerifyCallerIdFragment::addPhoneNumber] call -> getApp().mUserControl.SetPhoneNumbers()[" + nEntries + "], number[0]: " +  phoneInfos[0].phoneNr );

        this.getApp().userControl.setPhoneNumbers( phoneInfos, false);
    }
    finally
    {
        // Released in reverse order of acquisition, even if building the list throws.
        ThreadGuard.exit();
        CLock.getInstance().myUnlock();
    }
}

    private void resetState() {
        // commit writes synchronously, so the next onResume reads Available as false and does not
        // replay this outcome.
        prefs.edit()
                .remove("Available")
                .remove("Success")
                .remove("ResultCode")
                .remove("AutoVerifyNumber")
                .remove("PhoneType")
                .remove("Alert")
                .remove("Title")
                .commit();

        available = false;
        success = false;
        // alert and title are not reset here, only their stored keys.
        verifyResultCode = CallType.VerificationResult.VerificationResultCode.rcUnknown;
        phoneNumber = "";
        phoneType = 0;
    }

    private void loadState() {
        // A missing Available key reads as false, which makes onResume do nothing but log.
        available = prefs.getBoolean("Available", false);
        success = prefs.getBoolean("Success", false);
        verifyResultCode = CallType.VerificationResult.VerificationResultCode.fromCode(prefs.getInt("ResultCode", 0));
        phoneNumber = prefs.getString("AutoVerifyNumber", "");
        phoneType = prefs.getInt("PhoneType", 0);
        alert = prefs.getString("Alert", "");
        title = prefs.getString("Title", "");
    }

    /**
     * Rechecks the live request from userControl instead of trusting the stored success flag; it
     * does nothing if there is no request or it has not finished.
     */
    private void handleVerificationStatus() {
        CLock.getInstance().myLock();
        ThreadGuard.enter();
        try
        {
            CallType.VerificationResult verificationInfo = this.getApp().userControl.getCurrentRequest();
            if (verificationInfo != null &&
                    verificationInfo.isFinished() == true) {
                if (verificationInfo.isSucceeded() == true) {
                    sendVerificationSuccess();
                } else {
                    // This local shadows the field, so the live request's code is the one passed
                    // on, not the stored one.
                    CallType.VerificationResult.VerificationResultCode verifyResultCode = verificationInfo.getResultCode();
                    String sTitle = verificationInfo.getPhoneNumber();
                    notifyVerificationResult(verifyResultCode, sTitle);
                }
            }
        }
        finally
        {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * rcValidateInvalidCode and rcAccountLockVelocityExceeded do nothing here. rcAlreadyVerified
     * and both username and CLI velocity codes only broadcast, with clean-backstack true. Any
     * other code first returns to the caller ID wizard and then broadcasts with remove-number
     * true. The broadcast carries the phoneNumber and phoneType fields; sTitle is not used.
     */
    private void notifyVerificationResult(final CallType.VerificationResult.VerificationResultCode verifyResultCode,
                                          String sTitle) {
        // The pops below detach this fragment, and onDetach clears the field.
        final VerificationHost host = this.host;
        boolean bCleanBackstack = true;
        boolean bRemoveInvalidNumber = false;

        if(verifyResultCode != CallType.VerificationResult.VerificationResultCode.rcValidateInvalidCode &&
                verifyResultCode != CallType.VerificationResult.VerificationResultCode.rcAccountLockVelocityExceeded) {
            if (verifyResultCode != CallType.VerificationResult.VerificationResultCode.rcAlreadyVerified &&
                    verifyResultCode != CallType.VerificationResult.VerificationResultCode.rcAccountUsernameVelocityExceeded &&
                    verifyResultCode != CallType.VerificationResult.VerificationResultCode.rcAccountCliVelocityExceeded) {
                //In Exception case..., e.g.: "Verification failed..."
                //Overtake Verification and show standard cli wizard with input of phone number.
                try {
                    // If a wizard is already stacked, pop back to it and keep it (flag 0).
                    // Otherwise pop the verification screen inclusively and push a fresh wizard
                    // marked as failed. If neither is found, nothing changes.
                    FragmentManager fmSub = host.getChildFragmentManager();
                    if(fmSub.findFragmentByTag(CallerIdWizardFragment.class.getName()) != null) {
                        fmSub.popBackStackImmediate(CallerIdWizardFragment.class.getName(), 0);
                    } else {
                        if (fmSub.findFragmentByTag(PhoneVerificationFragment.class.getName()) != null) {
                            fmSub.popBackStackImmediate(PhoneVerificationFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            host.showCallerIdWizard(true);
                        }
                    }
                } catch(Exception ex) {
                    // Navigation errors are only logged, so the failure broadcast below is still
                    // sent.
                    AppLog.error("VERIFY", "Error: " + ex.getMessage());
                }

                bCleanBackstack = false;
                bRemoveInvalidNumber = true;
            }

            Intent intent = new Intent( "MobibleVoipApplication_Broadcast_Verification_Done");
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", false);
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Clean_Backstack",
                    bCleanBackstack);
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number",
                    bRemoveInvalidNumber);
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber",
                    phoneNumber);
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype",
                    phoneType);
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code",
                    verifyResultCode.getCode());
            getBaseActivity().sendBroadcast(intent);
        }
    }

    /**
     * Replaces the host's wizard container with a new caller ID wizard and records the step on the
     * host's back stack; b tells the wizard whether a verification failed.
     */
    public void showCallerIdWizard(boolean b) {
        CallerIdWizardFragment callerIdFrg = new CallerIdWizardFragment();
        host.setVerificationState(VerificationState.addCallerId);
        callerIdFrg.setHost(host);
        callerIdFrg.setVerificationFailed(b);
        FragmentManager fm = host.getChildFragmentManager();
        // Flushes pending transactions first so that this replace applies on top of them.
        fm.executePendingTransactions();

        androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.verification_wizard, callerIdFrg, CallerIdWizardFragment.class.getName());
        // replace has already given the fragment its tag, so the back-stack entry name is the
        // class name that notifyVerificationResult pops to.
        transaction.addToBackStack(callerIdFrg.getTag());
        transaction.commit();
    }

    public void setAutoVerifyNumber(String sAutoVerifyNumber) {autoVerifyNumber = sAutoVerifyNumber;}
    /**
     * Called by the proceed button and again on each request-update broadcast.
     */
    public void startVerification() {
        getApp().userControl.startCallEndVerification(autoVerifyNumber);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment must implement VerificationHost, or this cast throws
        // ClassCastException.
        host = (VerificationHost)this.getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }

        prefs = getContext().getSharedPreferences("autoverify_prefs", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);
        infoText = view.findViewById(R.id.textView);
        // Masking with 0xFFFFFF drops the alpha and %06X zero-pads, so 0xFF1A2B3C becomes
        // "#1A2B3C". Locale.US keeps the hex digits ASCII.
        final String hexColorThemePrimaryDark = String.format(Locale.US, "#%06X", (0xFFFFFF & getResources().getColor(R.color.COLOR16)));
        // The string resource receives, in order, the color twice, the number, then the color
        // twice more, and Html.fromHtml renders the result.
        String sColourCurrent = String.format(Locale.US, getResources().getString(R.string.LayoutCurphone_InfoText1),
                hexColorThemePrimaryDark, hexColorThemePrimaryDark, autoVerifyNumber, hexColorThemePrimaryDark, hexColorThemePrimaryDark);
        infoText.setText(Html.fromHtml(sColourCurrent));

        proceedButton = view.findViewById(R.id.button_proceed);
        otherNumberButton = view.findViewById(R.id.button_other_number);
        proceedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startVerification();
            }
        });

        otherNumberButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // false means the wizard is opened by choice, not after a failed verification.
                showCallerIdWizard(false);
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadState();
        // Only success and rcAlreadyVerified go on to the live check; the username velocity code
        // shows an alert, and any other failure is only logged.
        if(available) {
            AppLog.debug("AUTOVERIFY", "New Verified number available: " + phoneNumber + ", success: " + success +
                    " , mVerifyResultCode: " + verifyResultCode );
            if( verifyResultCode == CallType.VerificationResult.VerificationResultCode.rcSuccess ||
                    verifyResultCode == CallType.VerificationResult.VerificationResultCode.rcAlreadyVerified ) {
                handleVerificationStatus();
            } else {
                AppLog.debug("AUTOVERIFY", "Verification FAILED, success: " + success
                        + "\n , mVerifyResultCode: " + verifyResultCode
                        + "\n , mVerificationAvailable: " + available);
                if(verifyResultCode == CallType.VerificationResult.VerificationResultCode.rcAccountUsernameVelocityExceeded) {
                    // Captured because resetState below clears the fields before the user can tap
                    // OK, which would otherwise turn the code into rcUnknown.
                    final String myPhoneNumber = phoneNumber;
                    final CallType.VerificationResult.VerificationResultCode myVerifyResultCode = verifyResultCode;

                    getApp().userControl.showAlertDialog(
                            title,
                            alert,
                            new CallType.AlertDialogInfo.AlertButton(getResources().getString(R.string.Global_ButtonTextOk),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            notifyVerificationResult(myVerifyResultCode,  myPhoneNumber);
                                        }
                                    }),
                            null
                    );
                }
            }
            // Runs for every available outcome, whatever branch was taken, so each stored result
            // is consumed once.
            resetState();
        } else {
            AppLog.debug("AUTOVERIFY", "NO Verified number available, success: " + success
                    + "\n , mVerifyResultCode: " + verifyResultCode
                    + "\n , mVerificationAvailable: " + available);
        }
    }

    /**
     * Stores the number first, then broadcasts success with the stored alert and title. Unlike the
     * failure broadcast, it sets no clean-backstack or remove-number extras.
     */
    public void sendVerificationSuccess() {
        addPhoneNumber();
        Intent intent = new Intent( "MobibleVoipApplication_Broadcast_Verification_Done");
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", true);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", phoneNumber);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", phoneType);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", verifyResultCode.getCode());
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert", alert);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title", title);

        getBaseActivity().sendBroadcast(intent);
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
        broadcastSubscription.subscribe(
                "finarea.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE",
                new BroadcastReceiverBase.BroadcastReceiver() {
                    @Override
                    public void receive(Intent intent) {
                        // The number and type (-1 if absent) are read only for the log;
                        // verification restarts with autoVerifyNumber, not the broadcast's number.
                        String sAutoVerifyNumber = intent.getStringExtra( "MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber");
                        int nType = intent.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", -1);
                        AppLog.debug("AUTOVERIFY", "[AutoVerifyCallerIdFragment:Receive] ==> BROADCASTID_VERIFICATION_REQUEST_UPDATE, mAutoVerifyNumber: " + autoVerifyNumber + " (sAutoVerifyNumber: " + sAutoVerifyNumber + ", type: " + nType + ")");
                        startVerification();
                    }
                });

        // The base class's own subscriptions are added after this one.
        super.registerBroadcastReceivers(broadcastSubscription);
    }
}
