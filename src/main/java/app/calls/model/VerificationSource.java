package app.calls.model;

/**
 * How a phone number is being verified.
 */
public enum VerificationSource {
    Unspecified(0),
    AutoVerify(1),
    Validate(2),
    PhoneCall(3),
    Text(4);

    private final int code;

    VerificationSource(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
