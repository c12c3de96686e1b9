// Stand-in for the VoIP core library (JavaVoipCommonCodebaseItf), not the real engine.
package JavaVoipCommonCodebaseItf.LocalAccess;

import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

/**
 * The core's local access numbers.
 */
public class LocalAccess {
    private static final LocalAccess instance = new LocalAccess();

    public static LocalAccess getInstance() {
        return instance;
    }

    /**
     * True while an account is logged on (the stand-in enables every feature then).
     */
    public boolean IsLocalAccessAllowed() {
        return UserAccount.getInstance().IsFeatureEnabled(0);
    }
}
