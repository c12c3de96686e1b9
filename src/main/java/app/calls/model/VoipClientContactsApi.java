package app.calls.model;

/**
 * The contacts of the VoIP account, as the core reports them one by one.
 */
public interface VoipClientContactsApi {

    /**
     * One contact: the four texts the core sends (in its order) and its phone numbers.
     */
    class Contact {
        public final String[] texts;
        public final PhoneNumber[] phoneNumbers;

        public Contact(String[] texts, PhoneNumber[] phoneNumbers) {
            this.texts = texts;
            this.phoneNumbers = phoneNumbers;
        }

        public static class PhoneNumber {
            public final String number;
            public final NumberType type;

            public PhoneNumber(String number, NumberType type) {
                this.number = number;
                this.type = type;
            }

            /**
             * The core's number types by their code (the position here); an unknown code is Unknown.
             */
            public enum NumberType {
                Unknown,
                Mobile,
                Home,
                Work,
                Other;

                public static NumberType fromCode(int code) {
                    return code > 0 && code < values().length ? values()[code] : Unknown;
                }
            }
        }
    }

    void onVoipClientContact(String s1, String s2, String s3, String s4, int count,
                             String[] numbers, int[] types);

    void clear();
}
