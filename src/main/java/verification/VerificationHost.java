package verification;

import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.calls.model.VerificationSource;

import finarea.MobileVoip.enums.VerificationState;

/**
 * The parent of the caller-id verification steps. It keeps the number, its type, the
 * verification source and the state that the steps give it, and shows the steps in its
 * child fragment manager.
 */
public interface VerificationHost {

    FragmentManager getChildFragmentManager();

    /** Shows CallerIdWizardFragment, with the "last verification failed" line if asked. */
    void showCallerIdWizard(boolean verificationFailed);

    /** Shows a step on top of the current one, under its class name on the back stack. */
    void showStep(Fragment step);

    void setVerificationState(VerificationState state);

    void setPhoneNumber(String phoneNumber, UserAccount.PhoneNumberType phoneNumberType);

    String getPhoneNumber();

    UserAccount.PhoneNumberType getPhoneNumberType();

    void setVerificationSource(VerificationSource verificationSource);

    VerificationSource getVerificationSource();
}
