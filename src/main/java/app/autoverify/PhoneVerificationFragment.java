/*
 * Offers four ways to verify the number the host holds, starting the matching user-control request
 * where there is one and moving the host to the next step. Three buttons record a source on the
 * host and go straight to code entry. The auto-verify button only starts the request; the step
 * change happens later in the broadcast receiver, when a VERIFICATION_REQUEST_UPDATE finds a
 * succeeded AutoVerify request with a number. The host is bound from the parent fragment between
 * onAttach and onDetach.
 */
package app.autoverify;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import finarea.InternetCalls.R;
import finarea.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import app.calls.model.CallType;
import app.calls.model.VerificationSource;

import shared.MobileVoip.BroadcastReceiverBase;
import shared.MobileVoip.BroadcastSubscription;

import verification.VerificationHost;

/**
 * Second step of the caller-id wizard: the user picks how the host's number is verified. Text
 * message, Phone call and I have a code go on to EnterVerificationCodeFragment in that source;
 * Auto verify goes on to AutoVerifyCallerIdFragment once the request reports the number.
 */
public class PhoneVerificationFragment extends BaseFragment {

    /**
     * Held only while attached; onDetach sets it back to null.
     */
    private VerificationHost host = null;

    /**
     * The source is set on the host before the step is shown, so the host already holds it when
     * the new fragment is added.
     */
    private void showEnterCode(VerificationSource source) {
        host.setVerificationSource(source);
        host.showStep(new EnterVerificationCodeFragment());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // There is no setter here: the host is always the parent fragment, cast to
        // VerificationHost.
        host = (VerificationHost) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_fragment_phone_verification, container, false);
        // Read once when the view is made; the listeners below capture this value, so they do not
        // see a later change on the host.
        final String number = host.getPhoneNumber();
        ((TextView) view.findViewById(R.id.phone_verification_info)).setText(
                getBaseResources().getString(R.string.PhoneVerification_Info, number));

        view.findViewById(R.id.button_text_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text-message and phone-call buttons each start their request first and then
                // switch to code entry; the have-code button starts no request.
                getApp().userControl.startSmsRetriever(number);
                showEnterCode(VerificationSource.Text);
            }
        });
        view.findViewById(R.id.button_phone_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().userControl.startNarratorVerification(number);
                showEnterCode(VerificationSource.PhoneCall);
            }
        });
        view.findViewById(R.id.button_have_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEnterCode(VerificationSource.Validate);
            }
        });
        view.findViewById(R.id.button_auto_verify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No step change here; each press calls startAutoVerification again, and the
                // outcome is picked up in registerBroadcastReceivers.
                getApp().userControl.startAutoVerification();
            }
        });
        return view;
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        // Every update checks the user control's current request and moves on only when it is an
        // AutoVerify request that succeeded and carries a number; updates for other sources,
        // failed requests or requests without a number are ignored.
        subscription.subscribe("finarea.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE", new BroadcastReceiverBase.BroadcastReceiver() {
            @Override
            public void receive(Intent intent) {
                // The auto verification request reports the number it detected.
                CallType.VerificationResult request = getApp().userControl.getCurrentRequest();
                if (request != null && request.getSource() == VerificationSource.AutoVerify
                        && request.isSucceeded() && request.getPhoneNumber() != null) {
                    AutoVerifyCallerIdFragment autoVerifyFrg = new AutoVerifyCallerIdFragment();
                    // The detected number goes to the next fragment directly rather than through
                    // the host.
                    autoVerifyFrg.setAutoVerifyNumber(request.getPhoneNumber());
                    host.showStep(autoVerifyFrg);
                }
            }
        });

        // This subscription is added before the base class registers its own.
        super.registerBroadcastReceivers(subscription);
    }
}
