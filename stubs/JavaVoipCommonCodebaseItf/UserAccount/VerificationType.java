// Stand-in for the VoIP core library (JavaVoipCommonCodebaseItf), not the real engine.
package JavaVoipCommonCodebaseItf.UserAccount;

/**
 * One way of verifying a phone number and whether the service allows it.
 */
public class VerificationType {
    /**
     * The id of a {@link VerifyType}.
     */
    public int eVerificationType;
    public boolean bAllowed;

    VerificationType(VerifyType type, boolean allowed) {
        this.eVerificationType = type.id;
        this.bAllowed = allowed;
    }

    public enum VerifyType {
        tpUnknown(0),
        tpSms(1),
        tpNarrator(2);

        final int id;

        VerifyType(int id) {
            this.id = id;
        }

        /**
         * An id no type carries gives tpUnknown.
         */
        public static VerifyType parse(int id) {
            for (VerifyType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return tpUnknown;
        }
    }
}
