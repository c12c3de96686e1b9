/*
 * Runs the code-entry step of phone verification inside a VerificationHost parent. onCreateView
 * sets up the views for the host's verification source and may start a countdown timer. The
 * submit, redial and resend buttons start requests on getApp().userControl. The two request-update
 * broadcasts call refreshVerificationState, which reports finished results through
 * broadcastSuccess or broadcastFailure. Timer progress is saved into the arguments Bundle in
 * onPause and into the saved state, so a recreated view resumes the countdown where it stopped.
 */
package app.autoverify;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import finarea.InternetCalls.R;
import finarea.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.Locale;

import app.calls.model.CallType;

import logging.AppLog;
import logging.ThreadGuard;

import shared.MobileVoip.BroadcastReceiverBase;
import shared.MobileVoip.BroadcastSubscription;

import verification.VerificationHost;

/**
 * Code-entry step shown inside a VerificationHost parent fragment. The layout depends on
 * verificationHost.getVerificationSource(): Validate, PhoneCall or Text. Countdown timers gate the redial and resend
 * buttons. Verification and validation updates are turned into a "Verification_Done" broadcast.
 * State shared with getApp().userControl is read and written while CLock is held.
 */
public class EnterVerificationCodeFragment extends BaseFragment {

    /**
     * Set in onAttach from the parent fragment and cleared in onDetach; every method that reads it
     * assumes the fragment is attached.
     */
    private VerificationHost verificationHost = null;
    private ProgressDialog progressDialog;
    private CountDownTimer countDownTimer;

    /**
     * The validation request already present when the view was created. refreshVerificationState
     * skips a finished request only while it is this same object; submitCode sets it to null so
     * the next finished result is always reported.
     */
    private CallType.VerificationResult pendingVerification;

    private TextView topInfoView;
    private TextView extraInfoView;
    private EditText codeInput;
    private Button resendButton;
    private Button redialButton;
    private Button submitButton;

    /**
     * Remaining countdown in milliseconds, updated on every tick and persisted by saveTimerValues;
     * 0 means the resend or redial button may be enabled at once.
     */
    private long smsTimerValue=0;
    private long phoneTimerValue=0;


    /**
     * Called from both update broadcasts. It reads the two request objects under the lock and
     * turns finished ones into broadcasts.
     */
    private void refreshVerificationState () {
        CLock.getInstance().myLock();

        // Entered after the lock is taken and exited before it is released, so the two are always
        // paired in reverse order.
        ThreadGuard.enter();

        try {

            CallType.VerificationResult lastValidationRes = getApp().userControl.getCurrentRequest();

            // Checking for new verification state
            CallType.VerificationResult currentVerificationRes = getApp().userControl.getValidationRequest();

            // Check new verification state
            if ( currentVerificationRes != null ) {

                // Reference comparison: the request captured in onCreateView counts as already
                // seen. After submitCode clears the field, any finished request passes this check.
                if ( pendingVerification == null || pendingVerification != currentVerificationRes ) {

                    // Unfinished requests are left alone; a later update broadcast runs this
                    // method again.
                    if ( currentVerificationRes.isFinished() ) {
                        dismissProgress();
                        if ( currentVerificationRes.isSucceeded() )
                            broadcastSuccess(currentVerificationRes.getResultCode());
                        else
                            broadcastFailure(currentVerificationRes.getResultCode(), currentVerificationRes.getPhoneNumber());
                    }

                }
            }

            // Checked independently of the block above, so one refresh can send both a success or
            // failure broadcast and a second failure broadcast.
            if ( lastValidationRes!=null ) {

                if ( lastValidationRes.isFinished() ) {
                    // Only failures of this request are reported; a successful one sends nothing
                    // here.
                    if ( lastValidationRes.isSucceeded()==false )
                        broadcastFailure(lastValidationRes.getResultCode(), lastValidationRes.getPhoneNumber());
                }

            }

        } finally {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Saves the verified number's type into the user account, then announces success with the
     * number, its type id and the result code.
     */
    public void broadcastSuccess(CallType.VerificationResult.VerificationResultCode resultCode) {

        // The lock covers only the account update; the broadcast below is sent after it is
        // released.
        CLock.getInstance().myLock();

        try {

            // First we store the verification state in the user account
            UserAccount.PhoneNumberInfo phoneNumberInfo = getApp().userControl.getPhoneNumberInfo();

            // With three entries, indices 0 to 2 are copied and only index 2 gets the host's phone
            // number type.
            int phoneNumberCount = phoneNumberInfo.phoneVerifyInfoList.size();

            // The array holds the same PhoneInfo objects as the list, not copies. Setting
            // phoneNrType on the last element therefore also changes that list entry. With an
            // empty list, the array has length 0 and nothing is updated, but setPhoneNumbers is still called.
            UserAccount.PhoneInfo[] managedPhoneInfos = new UserAccount.PhoneInfo[phoneNumberCount];

            for (int i = 0; i < phoneNumberCount; ++i) {
                managedPhoneInfos[i]= phoneNumberInfo.phoneVerifyInfoList.get(i).phoneInfo;
                if ( i==phoneNumberCount-1)
                    managedPhoneInfos[i].phoneNrType = verificationHost.getPhoneNumberType();
            }

            // Always called, even with an empty array, so the account is always rewritten with
            // whatever the list held.
            getApp().userControl.setPhoneNumbers(managedPhoneInfos, true);

        } finally {
            CLock.getInstance().myUnlock();
        }

        // Now we inform everyone about this event
        Intent broadcastIntent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
        broadcastIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", true );
        broadcastIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", verificationHost.getPhoneNumber());
        broadcastIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", verificationHost.getPhoneNumberType().getId());
        broadcastIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code",  resultCode.getCode() );

        // Receivers read the success flag first; the other extras describe which number was
        // verified.
        getBaseActivity().sendBroadcast(broadcastIntent);
    }

    // must be locked at call
    private void broadcastFailure(CallType.VerificationResult.VerificationResultCode resultCode, String ValidationResultMessage) {
        // The pops below detach this fragment, and onDetach clears the field.
        final VerificationHost verificationHost = this.verificationHost;

        // Ignore this case
        if (resultCode == CallType.VerificationResult.VerificationResultCode.rcValidateInvalidCode) {
            // An invalid code leaves the user on this screen to try again, so nothing is
            // broadcast.
            return;
        }

        // Ignore this case
        if ( resultCode == CallType.VerificationResult.VerificationResultCode.rcAccountLockVelocityExceeded ) {
            // A velocity lock on the account also returns without any broadcast or back stack
            // change.
            return;
        }


        // failureNoticeOnly becomes the inverse of the Remove_Number extra; clearBackstack becomes
        // the Clean_Backstack extra.
        boolean failureNoticeOnly = false;
        boolean clearBackstack = true;

        // We do not remove the phone number, because we managed these state
        // and we just inform the error to the umgmt interface
        if ( resultCode == CallType.VerificationResult.VerificationResultCode.rcAlreadyVerified     ||
                resultCode == CallType.VerificationResult.VerificationResultCode.rcAccountUsernameVelocityExceeded   ||
                resultCode == CallType.VerificationResult.VerificationResultCode.rcAccountCliVelocityExceeded
                ) {
            // For these three codes the stack is not touched here, the receiver is told to clear
            // the back stack, and the number is kept.
            failureNoticeOnly = true;
        } else {

            // For every other code this method rewinds the host's stack itself, so the receiver is
            // told not to clear it and to remove the number.
            clearBackstack = false;

            try {
                // Uses the local copy, because the pops below can detach this fragment and clear
                // the field.
                FragmentManager fragmentManager = verificationHost.getChildFragmentManager();
                Fragment f = fragmentManager.findFragmentByTag(CallerIdWizardFragment.class.getName());

                // Flag 0 pops everything above the caller id wizard but keeps the wizard itself on
                // the stack.
                if ( f!= null ) {
                    // caller id fragment is on back stack, close all above
                    fragmentManager.popBackStackImmediate(CallerIdWizardFragment.class.getName(), 0 );
                } else {
                    f = fragmentManager.findFragmentByTag(PhoneVerificationFragment.class.getName());

                    // Without a wizard on the stack, the phone verification entry and everything
                    // above it are popped, and a fresh caller id wizard is shown.
                    if ( f!= null  ) {
                        fragmentManager.popBackStackImmediate( PhoneVerificationFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        verificationHost.showCallerIdWizard(true);
                    }
                }
            } catch (Exception e) {
                // A failed pop is only logged; the failure broadcast below is still sent.
                AppLog.error("VERIFY","Error: "+e.getMessage());
            }
        }

        // Write broadcast to restart backstack
        Intent broadcastIntent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
        broadcastIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", false );
        broadcastIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Clean_Backstack", clearBackstack);
        broadcastIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number",!failureNoticeOnly);
        // Number and type come from the host copy taken at the start, which stays valid after this
        // fragment is popped.
        broadcastIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", verificationHost.getPhoneNumber());
        broadcastIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", verificationHost.getPhoneNumberType().getId());
        broadcastIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code",  resultCode.getCode() );

        getBaseActivity().sendBroadcast(broadcastIntent);
    }


    /**
     * Validates the input, hides the keyboard and starts validation of the typed code for the
     * host's number.
     */
    private void submitCode() {

        // Checking if code is in fact not empty

        if ( codeInput.getText().toString().length()==0 || verificationHost.getPhoneNumber() == null  ) {
            // An empty code or a host without a phone number shows a toast and puts focus back on
            // the input.
            getApp().userControl.showToast(getBaseResources().getString(R.string.EnterVerificationCodeActivity_MissingFields), Toast.LENGTH_LONG, Gravity.CENTER);
            codeInput.requestFocus();
            return;
        }

        // Hiding input keyboard if code is valid (not empty)
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard without extra conditions.
        imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);

        // Checking input validation code
        CLock.getInstance().myLock();

        try {

            // Cleared before the request starts, so the finished result of this new request is
            // reported even if it is the same object that was captured in onCreateView.
            pendingVerification = null;
            getApp().userControl.startValidateVerification(verificationHost.getPhoneNumber(), codeInput.getText().toString());

        } finally {
            CLock.getInstance().myUnlock();
        }

    }

    /**
     * Setting the field to null makes the next showProgress build a new dialog with the current
     * phone number in its message.
     */
    private void dismissProgress() {
        if ( progressDialog != null ) {
            if ( progressDialog.isShowing() )
                progressDialog.dismiss();

            progressDialog=null;
        }
    }

    // progress dialog
    private void showProgress() {

            // The dialog is built and shown only when none exists. Back can cancel it, but a touch
            // outside it does not.
            if ( progressDialog == null )   {

                progressDialog = new ProgressDialog(getContext(), R.style.AlertDialogCustom);
                progressDialog.setTitle(getBaseResources().getString(R.string.EnterVerificationCodeActivity_ProgressTitle));
                progressDialog.setMessage( String.format(Locale.US, getBaseResources().getString(R.string.EnterVerificationCodeActivity_ProgressMessage) , verificationHost.getPhoneNumber()));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }

            // Shows again a dialog that still exists but is hidden, such as one closed with back.
            if ( progressDialog != null && progressDialog.isShowing() == false ) {
                progressDialog.show();
            }

    }

    /**
     * Counts down from initialTime in 1000 ms steps. This field is shared with the SMS timer and
     * is cancelled in onFinish and onDestroyView.
     */
    private void startPhoneCallTimer(long initialTime) {
        countDownTimer = new CountDownTimer(initialTime, 1000) {

            public void onTick(long millisUntilFinished) {
                // Stored in milliseconds for saveTimerValues but shown in whole seconds: 29 500 ms
                // left shows 29.
                phoneTimerValue = millisUntilFinished;
                String formatRes = null;
                try {
                    formatRes = getBaseResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo);
                } catch ( Exception e) {
                    AppLog.error("VERIFY","Error: "+e.getMessage());
                    // Fallback text used when the resource lookup throws, so the tick still
                    // updates the label.
                    formatRes = "Did something go wrong during the call? Please use the redial button after %d seconds to request another verification code by phone call";
                }
                extraInfoView.setText( String.format(Locale.US,formatRes , phoneTimerValue/1000));
            }

            // Takes the lock because it writes the shared timer field and re-enables the redial
            // button.
            public void onFinish() {

                String formatRes = "Did something go wrong during the call? Please use the redial button after %d seconds to request another verification code by phone call";
                CLock.getInstance().myLock();

                    try {
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        redialButton.setEnabled(true);
                        phoneTimerValue = 0;
                        // If the lookup throws, the finally block still formats the fallback text
                        // assigned above.
                        formatRes = getBaseResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo);

                    } catch (Exception e) {
                        AppLog.error("VERIFY","Error: "+e.getMessage());
                    } finally {
                        // Runs even after an exception, so the label and the lock release are
                        // never skipped.
                        extraInfoView.setText( String.format(Locale.US,formatRes , phoneTimerValue));
                        CLock.getInstance().myUnlock();
                    }
            }

        }.start();
    }

    /**
     * Same as the phone timer but for the resend button; it also closes the progress dialog shown
     * while waiting for the text message.
     */
    private void startSmsTimer(long initialTime) {
        countDownTimer = new CountDownTimer(initialTime, 1000) {

            public void onTick(long millisUntilFinished) {
                // Kept in milliseconds for saving; the label shows seconds through the division
                // below.
                smsTimerValue = millisUntilFinished;
                String formatRes = null;
                try {
                    formatRes = getBaseResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo);
                } catch ( Exception e) {
                    AppLog.error("VERIFY","Error: "+e.getMessage());
                    formatRes = "Still no text message (SMS)? Please use the \\‘resend\\’ button after %d seconds to request another verification code by text message (SMS).";
                }
                extraInfoView.setText( String.format(Locale.US,formatRes , smsTimerValue/1000));
            }

            public void onFinish() {
                String formatRes = "Still no text message (SMS)? Please use the \\‘resend\\’ button after %d seconds to request another verification code by text message (SMS).";
                CLock.getInstance().myLock();

                try {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    resendButton.setEnabled(true);
                    smsTimerValue = 0;
                    formatRes = getBaseResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo);
                    // Closes the waiting dialog that the Text case of onCreateView or the resend
                    // click opened before starting this timer.
                    dismissProgress();
                } catch (Exception e) {
                    AppLog.error("VERIFY","Error: "+e.getMessage());
                } finally {
                    extraInfoView.setText( String.format(Locale.US, formatRes , smsTimerValue));
                    CLock.getInstance().myUnlock();
                }
                // Runs again after the lock is released, so the dialog is closed even if the block
                // above threw before reaching the first call.
                dismissProgress();

            }

        }.start();
    }


    /**
     * Ensures an arguments Bundle exists, because onPause saves the timer values into it and
     * onCreateView reads them back when there is no saved state.
     */
    public EnterVerificationCodeFragment() {
        if ( getArguments() == null) {
            setArguments(new Bundle());
        }
    }

    public static int getLayoutIds() {
        return R.layout.wizard_fragment_verification_entercode;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast assumes the parent fragment implements VerificationHost; any other parent makes
        // it throw.
        verificationHost = (VerificationHost) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(getLayoutIds(), container, false);

        // Reset for every new view; the Text case below leaves it null, so any finished validation
        // request is reported there.
        pendingVerification = null;

        topInfoView = v.findViewById(R.id.TextView_TopInfo);
        extraInfoView = v.findViewById(R.id.TextView_ExtraInfo);
        codeInput = v.findViewById(R.id.Input_VerifyCode);
        resendButton = v.findViewById(R.id.Button_Resend);
        redialButton = v.findViewById(R.id.Button_Redial);
        submitButton = v.findViewById(R.id.Button_SubmitVerifyCode);

        if (savedInstanceState == null) {
            // Without saved state, the arguments are used; after an earlier onPause they hold the
            // remaining timer values.
            savedInstanceState = getArguments();
        }

        if ( savedInstanceState != null ) {
            // Missing keys give the full 20 s and 30 s waits; a stored 0 enables the button at
            // once.
            smsTimerValue = savedInstanceState.getLong("SmsTimerValue", 20 * 1000);
            phoneTimerValue = savedInstanceState.getLong("PhoneTimerValue", 30 * 1000);
        }

        switch (  verificationHost.getVerificationSource() ) {
            // The user already has a code: no timer or extra buttons, only the current request is
            // recorded as seen.
            case Validate:
                topInfoView.setText(
                        getBaseResources().getString(R.string.EnterVerificationCodeActivity_InfoAlreadyCode)
                );

                CLock.getInstance().myLock();
                pendingVerification = getApp().userControl.getValidationRequest();
                CLock.getInstance().myUnlock();

                break;

            case PhoneCall:

                topInfoView.setText(
                        getBaseResources().getString(R.string.EnterVerificationCodeActivity_InfoPhone)
                );

                extraInfoView.setVisibility(View.VISIBLE);
                redialButton.setVisibility(View.VISIBLE);
                // Disabled until the countdown ends; with 12 000 ms saved, the timer restarts at
                // 12 seconds.
                redialButton.setEnabled(false);

                if ( phoneTimerValue > 0)
                    startPhoneCallTimer(phoneTimerValue);
                else
                    redialButton.setEnabled(true);

                // Set after the timer starts; its ticks replace this text.
                extraInfoView.setText( String.format(Locale.US,getResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo) , phoneTimerValue));

                CLock.getInstance().myLock();

                // Read under the lock, like every other access to userControl in this class.
                pendingVerification = getApp().userControl.getValidationRequest();

                CLock.getInstance().myUnlock();
                break;

            case Text:

                topInfoView.setText(
                        getBaseResources().getString(R.string.EnterVerificationCodeActivity_InfoSMS)
                );

                extraInfoView.setVisibility(View.VISIBLE);
                // Resend stays disabled while the SMS countdown runs, and the waiting dialog is
                // shown for the same period.
                resendButton.setEnabled(false);
                resendButton.setVisibility(View.VISIBLE);

                if ( smsTimerValue > 0) {
                    showProgress();
                    startSmsTimer(smsTimerValue);
                }
                else
                    resendButton.setEnabled(true);

                // The SMS timer's ticks replace this initial text.
                extraInfoView.setText( String.format(Locale.US,  getBaseResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo) , smsTimerValue));
                break;
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CLock.getInstance().myLock();

                try {
                    // Each click is counted in analytics before the code is submitted; submitCode
                    // takes the lock again inside.
                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActCode),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);

                    submitCode();
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });

        redialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CLock.getInstance().myLock();

                try {
                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActRedial),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);

                    // Requests another call for the host's number, then blocks redial for a fresh
                    // 30 second countdown.
                    getApp().userControl.startNarratorVerification(verificationHost.getPhoneNumber());
                    redialButton.setEnabled(false);
                    startPhoneCallTimer(30 * 1000);
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CLock.getInstance().myLock();
                try {
                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActResend),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);

                    // Requests another text message, disables resend and shows the waiting dialog
                    // until the new 20 second countdown ends.
                    getApp().userControl.startSmsRetriever(verificationHost.getPhoneNumber());
                    resendButton.setEnabled(false);
                    showProgress();
                    startSmsTimer(20 * 1000);
                } finally {
                    CLock.getInstance().myUnlock();
                }

            }
        });

        return v;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        CLock.getInstance().myLock();

        try {
            // Stops the shared timer so its callbacks no longer write to the views of the
            // destroyed layout. Any Throwable from this call, including when no timer was started,
            // is swallowed.
            countDownTimer.cancel();
        } catch (Throwable e) {

        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Writes both remaining times in milliseconds under the keys that onCreateView reads; a null
     * Bundle is skipped.
     */
    private void saveTimerValues(Bundle state) {
        if ( state != null ) {
            state.putLong("SmsTimerValue", smsTimerValue);
            state.putLong("PhoneTimerValue", phoneTimerValue);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Covers recreation of the whole activity; onPause covers recreation of only the view.
        saveTimerValues(outState);
    }

    @Override
    public void onPause() {
        // Saving into the arguments lets a view rebuilt from the back stack, which gets no saved
        // state, resume the countdown.
        saveTimerValues(getArguments());
        // The dialog is closed on every pause; the Text case of onCreateView or the resend click
        // shows it again.
        dismissProgress();
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, the host is read only through the local copy in broadcastFailure.
        verificationHost = null;
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        subscription.subscribe("finarea.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE", new BroadcastReceiverBase.BroadcastReceiver() {
            @Override
            public void receive(Intent intent) {
                // Verification and validation updates both call the same refresh, which reads both
                // requests each time.
                refreshVerificationState();
            } });

        subscription.subscribe("finarea.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE", new BroadcastReceiverBase.BroadcastReceiver() {
            @Override
            public void receive(Intent intent) {
                refreshVerificationState();
            } });

        // Lets the base class add its own subscriptions after these two.
        super.registerBroadcastReceivers(subscription);
    }
}
