/*
 * Keeps the verification's shared state: the phone number, its type, the source and the state.
 * Wizard steps fill this state through the VerificationHost setters, and it survives recreation
 * through onSaveInstanceState and onCreate. Steps reach the screen only through showStep, which
 * stacks them on the child back stack, so the first step, pushed in onCreate, stays at entry 0.
 * While the fragment is resumed, its Verification_Done receiver can pop back to that entry, clear
 * the auto verify preferences, or rewrite the account's numbers under the core lock.
 */
package verification;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import finarea.InternetCalls.R;
import finarea.MobileVoip.enums.VerificationState;
import finarea.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.ArrayList;

import app.autoverify.CallerIdWizardFragment;
import app.calls.model.VerificationSource;

import shared.MobileVoip.BroadcastReceiverBase;
import shared.MobileVoip.BroadcastSubscription;

/**
 * Hosts the caller-id verification wizard. Its steps go into R.id.verification_wizard, each
 * under its class name on the child back stack; the first one is CallerIdWizardFragment.
 * A Verification_Done broadcast with Success or Clean_Backstack returns the wizard to that first
 * step and drops the stored auto verification result, and one with Remove_Number removes its
 * number from the account.
 */
public class VerificationFragment extends BaseFragment implements VerificationHost {

    /**
     * Null until a step calls setPhoneNumber.
     */
    private String phoneNumber;
    /**
     * Mobile until a step passes another type.
     */
    private UserAccount.PhoneNumberType phoneNumberType = UserAccount.PhoneNumberType.Mobile;
    private VerificationSource verificationSource;
    private VerificationState verificationState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored fragment gets its steps back from the child fragment manager, and what the
        // steps gave it from its saved state.
        if (savedInstanceState == null) {
            // On a fresh start the first step is pushed here and becomes back stack entry 0, the
            // entry that returnToStart keeps.
            showCallerIdWizard(false);
        } else {
            phoneNumber = savedInstanceState.getString("PhoneNumber");
            // A value saved as null comes back null, and casting null does not throw, so any of
            // these may be restored as null.
            phoneNumberType = (UserAccount.PhoneNumberType) savedInstanceState.getSerializable("PhoneNumberType");
            verificationSource = (VerificationSource) savedInstanceState.getSerializable("VerificationSource");
            verificationState = (VerificationState) savedInstanceState.getSerializable("VerificationState");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate; a key that is read but never written is
        // restored as null.
        outState.putString("PhoneNumber", phoneNumber);
        outState.putSerializable("PhoneNumberType", phoneNumberType);
        outState.putSerializable("VerificationSource", verificationSource);
        outState.putSerializable("VerificationState", verificationState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_verification, container, false);
    }

    @Override
    public void showCallerIdWizard(boolean verificationFailed) {
        CallerIdWizardFragment callerIdFrg = new CallerIdWizardFragment();
        // Gives the step this fragment as its VerificationHost.
        callerIdFrg.setHost(this);
        callerIdFrg.setVerificationFailed(verificationFailed);
        showStep(callerIdFrg);
    }

    @Override
    public void showStep(Fragment step) {
        // Replaces the shown step and records it on the back stack under its class name, so Back
        // returns to the previous step; showCallerIdWizard goes through here as well.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.verification_wizard, step, step.getClass().getName())
                .addToBackStack(step.getClass().getName())
                .commit();
    }

    /**
     * Returns the last state a step set, or null before any step has set one.
     */
    public VerificationState getVerificationState() {
        return verificationState;
    }

    @Override
    public void setVerificationState(VerificationState state) {
        verificationState = state;
    }

    @Override
    public void setPhoneNumber(String phoneNumber, UserAccount.PhoneNumberType phoneNumberType) {
        this.phoneNumber = phoneNumber;
        this.phoneNumberType = phoneNumberType;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public UserAccount.PhoneNumberType getPhoneNumberType() {
        return phoneNumberType;
    }

    @Override
    public void setVerificationSource(VerificationSource verificationSource) {
        this.verificationSource = verificationSource;
    }

    @Override
    public VerificationSource getVerificationSource() {
        return verificationSource;
    }

    /** Pops every step above the first one. */
    private void returnToStart() {
        FragmentManager fm = getChildFragmentManager();
        // With an empty back stack there is no entry 0 to return to.
        if (fm.getBackStackEntryCount() > 0) {
            // Flag 0, rather than POP_BACK_STACK_INCLUSIVE, pops every entry above entry 0 and
            // keeps entry 0 itself: with entries [CallerIdWizardFragment, A, B], A and B are
            // removed and the first step shows.
            fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(), 0);
        }
    }

    /** Gives the account every number it has but this one. */
    private void removePhoneNumber(String number) {
        // Reading the verify list and writing the new numbers both happen under the core lock; the
        // finally block releases the lock even when a call throws.
        CLock.getInstance().myLock();
        try {
            ArrayList<UserAccount.PhoneInfo> others = new ArrayList<UserAccount.PhoneInfo>();
            for (UserAccount.PhoneVerifyInfo info : getApp().userControl.getPhoneNumberInfo().phoneVerifyInfoList) {
                // An exact string match drops every entry with that number and keeps the rest, so
                // [A, B, A] less A leaves [B]; a null number matches nothing, so every entry is
                // kept.
                if (!info.phoneInfo.phoneNr.equals(number)) {
                    others.add(info.phoneInfo);
                }
            }
            // Passes the remaining numbers to the account as its complete list.
            getApp().userControl.setPhoneNumbers(others.toArray(new UserAccount.PhoneInfo[0]), false);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        subscription.subscribe("MobibleVoipApplication_Broadcast_Verification_Done", new BroadcastReceiverBase.BroadcastReceiver() {
            @Override
            public void receive(Intent intent) {
                // Either flag resets the wizard; a flag that is absent reads as false, so an
                // intent with neither flag skips this step.
                if (intent.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Success", false)
                        || intent.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Clean_Backstack", false)) {
                    returnToStart();
                    // A finished verification leaves no stored auto verification result behind.
                    getApp().getSharedPreferences("autoverify_prefs", Context.MODE_PRIVATE).edit().clear().commit();
                }
                // This flag is checked on its own, so one intent can both reset the wizard and
                // remove a number.
                if (intent.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number", false)) {
                    removePhoneNumber(intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber"));
                }
            }
        });

        super.registerBroadcastReceivers(subscription);
    }
}
