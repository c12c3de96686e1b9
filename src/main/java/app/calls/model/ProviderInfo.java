package app.calls.model;

/**
 * One entry of the provider list. The list shows providers by rank, lowest first, and providers
 * of equal rank by name, ignoring case.
 */
public class ProviderInfo implements Comparable<ProviderInfo> {
    public int id;
    public int type;
    public int rank;
    public String name;

    @Override
    public int compareTo(ProviderInfo other) {
        if (rank != other.rank) {
            return rank < other.rank ? -1 : 1;
        }
        return String.CASE_INSENSITIVE_ORDER.compare(name == null ? "" : name,
                other.name == null ? "" : other.name);
    }
}
