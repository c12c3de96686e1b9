/*
 * Takes a number from the user, adds it to the account through the user control and passes it to
 * the VerificationHost, which then shows the next wizard step. The host comes from setHost or,
 * failing that, from the parent fragment at attach time. setVerificationFailed has effect only if
 * called before the view is created.
 */
package app.autoverify;

import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import finarea.InternetCalls.R;
import finarea.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import verification.VerificationHost;

/**
 * First step of the caller-id wizard: shows the verified numbers and asks for the number to
 * verify. Next adds it to the account as Mobile and goes on to PhoneVerificationFragment.
 */
public class CallerIdWizardFragment extends BaseFragment {

    /**
     * Set through setHost, or taken from the parent fragment in onAttach; the Next click handler
     * dereferences it, so it must be non-null by then.
     */
    private VerificationHost host = null;
    /**
     * Read only in onCreateView, so a change made after the view exists does not show until the
     * view is made again.
     */
    private boolean verificationFailed = false;

    public void setHost(VerificationHost host) {
        this.host = host;
    }

    public void setVerificationFailed(boolean verificationFailed) {
        this.verificationFailed = verificationFailed;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A fragment the system recreates has had no setHost call.
        if (host == null) {
            // The cast throws ClassCastException if the parent is not a VerificationHost; a null
            // parent leaves host null.
            host = (VerificationHost) getParentFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The verified numbers are joined one per line into the CallerIdWizard_VerifiedNumbers
        // text; an empty list joins to an empty string.
        View view = inflater.inflate(R.layout.wizard_fragment_callerid, container, false);
        ((TextView) view.findViewById(R.id.callerid_verified_numbers)).setText(getBaseResources().getString(
                R.string.CallerIdWizard_VerifiedNumbers, TextUtils.join("\n", getApp().userControl.getVerifiedPhoneNumbers())));
        view.findViewById(R.id.callerid_failed).setVisibility(verificationFailed ? View.VISIBLE : View.GONE);

        final EditText numberInput = view.findViewById(R.id.callerid_number);
        view.findViewById(R.id.callerid_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means input of only spaces counts as empty and gets the toast instead
                // of being added.
                String number = numberInput.getText().toString().trim();
                if (number.length() == 0) {
                    getApp().userControl.showToast(getBaseResources().getString(R.string.CallerIdWizard_EnterNumber), Toast.LENGTH_LONG, Gravity.CENTER);
                    return;
                }
                // Order is account first, then host, then next step; any non-empty text is passed
                // on as typed.
                getApp().userControl.addPhoneNumber(UserAccount.PhoneNumberType.Mobile, number);
                host.setPhoneNumber(number, UserAccount.PhoneNumberType.Mobile);
                // A new PhoneVerificationFragment is made on each press; it reads the number back
                // from the host.
                host.showStep(new PhoneVerificationFragment());
            }
        });
        return view;
    }
}
