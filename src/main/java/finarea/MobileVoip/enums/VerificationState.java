package finarea.MobileVoip.enums;

/**
 * Step of the caller-id verification that the verification host is in.
 */
public enum VerificationState {
    addCallerId
}
