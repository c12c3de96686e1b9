package app.calls.model;

/**
 * A purchase in the app and where it stands.
 */
public interface InAppPurchase {

    /**
     * Remembers the current state for isStateUnchanged.
     */
    void saveState();

    boolean isStateUnchanged();

    PurchaseState getState();

    String getErrorText();

    boolean isCancelled();

    boolean isInAppBillingNotPossible();

    boolean isBusy();
}
