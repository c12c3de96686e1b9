package contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * Names and phone numbers of the device's contacts, one pair per phone-number row.
 */
public class ContactList {
    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList<String> numbers = new ArrayList<>();

    void add(String name, String number) {
        names.add(name);
        numbers.add(number);
    }

    /**
     * Appends the names and the numbers, in the same order, and returns their count.
     */
    public int copyTo(List<String> names, List<String> numbers) {
        names.addAll(this.names);
        numbers.addAll(this.numbers);
        return this.names.size();
    }
}
