package app.calls.model;

/**
 * The screen the SIP login shows.
 */
public enum UiScreen {
    LoginScreen,
    FullApp,
    NotifyingInFullApp
}
