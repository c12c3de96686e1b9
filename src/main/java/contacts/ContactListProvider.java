package contacts;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import app.contacts.PhoneContactSource;

import logging.AppLog;

/**
 * Reads the names and numbers of the device's phone contacts through a PhoneContactSource. The
 * list is loaded off the main thread and handed to the listener on the main thread; it is loaded
 * again whenever the source's observer sees a change.
 */
public class ContactListProvider {
    private static ContactListProvider instance;

    private final PhoneContactSource source = new PhoneContactSource();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ContentObserver observer = new ContentObserver(mainHandler) {
        @Override
        public void onChange(boolean selfChange) {
            load();
        }
    };
    private Context context;
    private ContactListener listener;
    private ContactList contactList;
    private boolean loading = false;

    private ContactListProvider() {
    }

    public static synchronized ContactListProvider getInstance() {
        if (instance == null) {
            instance = new ContactListProvider();
        }
        return instance;
    }

    /**
     * Returns the list when it has been loaded. Otherwise starts a load, returns null and hands
     * the list to the listener's onContactListLoaded later; later reloads go to it as well.
     */
    public ContactList requestContactList(ContactListener listener, Context context) {
        this.listener = listener;
        if (contactList != null) {
            return contactList;
        }
        if (!loading) {
            this.context = context.getApplicationContext();
            source.setContext(this.context);
            load();
        }
        return null;
    }

    private void load() {
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ContactList list = read();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        contactList = list;
                        loading = false;
                        context.getContentResolver().unregisterContentObserver(observer);
                        source.registerObserver(observer);
                        if (listener != null) {
                            listener.onContactListLoaded(list);
                        }
                    }
                });
            }
        }).start();
    }

    private ContactList read() {
        ContactList list = new ContactList();
        try {
            Cursor cursor = context.getContentResolver().query(source.getPhotoUri(),
                    new String[]{source.getDisplayNameColumn(), source.getData1Column()}, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        list.add(cursor.getString(0), cursor.getString(1));
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SecurityException e) {
            // READ_CONTACTS not granted: the list stays empty.
            AppLog.warning("ContactListProvider", "Contacts not readable: " + e.getMessage());
        }
        return list;
    }
}
