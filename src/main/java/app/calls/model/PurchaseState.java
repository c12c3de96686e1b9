/*
 * Stages and outcomes of an in-app purchase, as InAppPurchase.getState reports them.
 */
package app.calls.model;

public enum PurchaseState {
    Idle,
    ResolvingBillingSupported,
    RequestingProductsList,
    SelectProduct,
    CheckingProductAllowed,
    RequestingPurchase,
    PurchaseFailed,
    InAppBillingNotPossible,
    Error,
    Cancelled
}
