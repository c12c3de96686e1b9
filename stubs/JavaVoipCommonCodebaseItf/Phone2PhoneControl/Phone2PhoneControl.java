// Stand-in for the VoIP core library (JavaVoipCommonCodebaseItf), not the real engine.
package JavaVoipCommonCodebaseItf.Phone2PhoneControl;

import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

/**
 * The core's phone-to-phone (call back) calls.
 */
public class Phone2PhoneControl {
    private static final Phone2PhoneControl instance = new Phone2PhoneControl();

    public static Phone2PhoneControl getInstance() {
        return instance;
    }

    /**
     * True while an account is logged on (the stand-in enables every feature then).
     */
    public boolean IsPhone2PhoneAllowed() {
        return UserAccount.getInstance().IsFeatureEnabled(0);
    }
}
