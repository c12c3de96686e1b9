/*
 * Stages of receiving the provider list; getCode gives the declaration position.
 */
package app.calls.model;

public enum ProviderListState {
    Idle,
    Receiving,
    Received;

    public int getCode() {
        return ordinal();
    }
}
