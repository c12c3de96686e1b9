package app.calls.model;

import java.util.ArrayList;

/**
 * Keeps the VoIP contacts the core reports until they are cleared.
 */
public class VoipClientContacts implements VoipClientContactsApi {
    private final ArrayList<Contact> contacts = new ArrayList<>();

    /**
     * numbers and types are parallel; their first count entries are this contact's.
     */
    @Override
    public synchronized void onVoipClientContact(String s1, String s2, String s3, String s4, int count,
                                                 String[] numbers, int[] types) {
        Contact.PhoneNumber[] phoneNumbers = new Contact.PhoneNumber[count];
        for (int i = 0; i < count; i++) {
            phoneNumbers[i] = new Contact.PhoneNumber(numbers[i], Contact.PhoneNumber.NumberType.fromCode(types[i]));
        }
        contacts.add(new Contact(new String[]{s1, s2, s3, s4}, phoneNumbers));
    }

    @Override
    public synchronized void clear() {
        contacts.clear();
    }
}
