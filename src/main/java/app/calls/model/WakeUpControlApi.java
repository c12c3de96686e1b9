package app.calls.model;

import JavaVoipCommonCodebaseItf.WakeUp.IWakeUp;

/**
 * Supplies the push identifier that wakes the app; the application may have none.
 */
public interface WakeUpControlApi extends IWakeUp {
}
