// Stand-in for the VoIP core library (JavaVoipCommonCodebaseItf), not the real engine.
package JavaVoipCommonCodebaseItf.WakeUp;

/**
 * What the core asks of the application's wake-up (push) control.
 */
public interface IWakeUp {

    /**
     * Fills wakeUpId; returns false when there is no wake-up identifier.
     */
    boolean IWakeUpGetWakeUpId(WakeUpIdentifier wakeUpId);

    class WakeUpIdentifier {
        public String sWakeUpId;

        @Override
        public String toString() {
            return sWakeUpId;
        }
    }
}
