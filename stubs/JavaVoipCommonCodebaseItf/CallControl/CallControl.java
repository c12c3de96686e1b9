// Stand-in for the VoIP core library (JavaVoipCommonCodebaseItf), not the real engine.
package JavaVoipCommonCodebaseItf.CallControl;

import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

/**
 * The core's calls. The stand-in places no calls, so there is never one to end.
 */
public class CallControl {
    private static final CallControl instance = new CallControl();

    public static CallControl getInstance() {
        return instance;
    }

    /**
     * True while an account is logged on (the stand-in enables every feature then).
     */
    public boolean IsVoipCallAllowed() {
        return UserAccount.getInstance().IsFeatureEnabled(0);
    }

    public void EndAllCalls() {
    }

    public void EndCall(String sNumber, String sReason) {
    }
}
