/*
 * Checks that the core's contact-list request is answered from device contacts. The first request
 * returns before any names reach the core, and the load then finishes in the background. A later
 * request, made after the core's list is cleared, is answered at once.
 */
package contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.ContactsContract;

import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import shared.MobileVoip.MobileApplication;
import testsupport.DeviceContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class ContactListProviderTest {

    /**
     * Reads a private field of the UserAccount singleton by name, so the test can see what
     * SetContactList stored.
     */
    private static Object coreField(String name) throws Exception {
        Field field = UserAccount.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(UserAccount.getInstance());
    }

    @Test
    public void coreGetsContactsAfterLoadThenAtOnce() throws Exception {
        // Clearing the static singleton makes the provider be built again for this test, against
        // the contacts provider set up next.
        Field instance = ContactListProvider.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf(Looper.getMainLooper()).idle();

        MobileApplication.instance.userControl.IUserAccountGetContactList();
        assertNull(coreField("contactNames"));
        // Polls up to 500 times, 10 ms apart (about 5 seconds), idling the main looper each time
        // so posted work can hand the names to the core.
        for (int i = 0; i < 500 && coreField("contactNames") == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertArrayEquals(new String[]{"Ann", "Bob"}, (String[]) coreField("contactNames"));
        assertArrayEquals(new String[]{"+31611111111", "+31622222222"}, (String[]) coreField("contactNumbers"));

        // Clearing the core's list and asking again shows that the second answer comes from the
        // names already loaded, with no wait.
        UserAccount.getInstance().SetContactList(null, null, 0);
        MobileApplication.instance.userControl.IUserAccountGetContactList();
        assertArrayEquals(new String[]{"Ann", "Bob"}, (String[]) coreField("contactNames"));
    }
}
