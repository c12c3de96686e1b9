/*
 * Stages of a feedback submission, as FeedbackSenderApi.getState reports them.
 */
package app.calls.model;

public enum FeedbackState {
    Idle,
    WaitResponse,
    Submitted,
    Error
}
