package contacts;

/**
 * Told when ContactListProvider has (re)loaded the device's contacts.
 */
public interface ContactListener {
    void onContactListLoaded(ContactList contactList);
}
