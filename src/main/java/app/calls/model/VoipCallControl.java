/*
 * Ends calls by delegating to the core's CallControl singleton and keeps an availability flag that
 * reset clears.
 */
package app.calls.model;

import JavaVoipCommonCodebaseItf.CallControl.CallControl;

/**
 * Call control over the core's CallControl.
 */
public class VoipCallControl implements CallControlApi {
    private boolean available = false;

    @Override
    public void setAvailable(boolean available) {
        this.available = available;
    }

    @Override
    public void reset() {
        available = false;
    }

    @Override
    public void endAllCalls() {
        // The singleton is fetched on each call; no reference to it is held.
        CallControl.getInstance().EndAllCalls();
    }

    @Override
    public void endCall(String number, String reason) {
        CallControl.getInstance().EndCall(number, reason);
    }
}
