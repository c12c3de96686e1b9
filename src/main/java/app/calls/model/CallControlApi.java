package app.calls.model;

/**
 * The calls as the user control drives them.
 */
public interface CallControlApi {

    void setAvailable(boolean available);

    void reset();

    void endAllCalls();

    void endCall(String number, String reason);
}
