package app.calls.model;

/**
 * Told when a verification request finishes.
 */
public interface VerificationListener {

    void onVerificationResult(CallType.VerificationResult result);
}
