// Stand-in for the VoIP core library (JavaVoipCommonCodebaseItf), not the real engine.
package JavaVoipCommonCodebaseItf.Sms;

import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

/**
 * The core's text messages.
 */
public class Sms {
    private static final Sms instance = new Sms();

    public static Sms getInstance() {
        return instance;
    }

    /**
     * True while an account is logged on (the stand-in enables every feature then).
     */
    public boolean IsSmsAllowed() {
        return UserAccount.getInstance().IsFeatureEnabled(0);
    }
}
