package shared.MobileVoip;

import java.util.ArrayList;
import java.util.List;

/**
 * In-memory debug log of core callbacks, account creation and user events. Only the newest
 * MAX_ENTRIES are kept.
 */
public class DebugLog {

    public enum Category {
        VCCB, Creation, User
    }

    private static final int MAX_ENTRIES = 500;

    public static final DebugLog instance = new DebugLog();

    private final ArrayList<String> entries = new ArrayList<>();

    public synchronized void add(Category category, String text) {
        if (entries.size() == MAX_ENTRIES) {
            entries.remove(0);
        }
        entries.add(category + ": " + text);
    }

    public synchronized List<String> getEntries() {
        return new ArrayList<>(entries);
    }
}
