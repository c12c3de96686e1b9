package app.calls.model;

/**
 * Sends the user's feedback and tells where the submission stands.
 */
public interface FeedbackSenderApi {

    void cancelFeedback();

    /**
     * Remembers the current state for isStateUnchanged.
     */
    void saveState();

    boolean isStateUnchanged();

    FeedbackState getState();
}
