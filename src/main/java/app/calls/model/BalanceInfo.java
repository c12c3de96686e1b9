package app.calls.model;

/**
 * The last balance shown: its text and whether credit is low.
 */
public class BalanceInfo {
    public String balanceText = "";
    public boolean lowBalance = false;

    private final Listener listener;

    public BalanceInfo(Listener listener) {
        this.listener = listener;
    }

    /**
     * Whoever shows the balance.
     */
    public interface Listener {
    }
}
