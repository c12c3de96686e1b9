package app.calls.model;

/**
 * Told once when a requested auto-login URL arrives or cannot be had.
 */
public interface AutoLoginCallback {

    void onUrlReceived(String url);

    void onUrlFailed();
}
