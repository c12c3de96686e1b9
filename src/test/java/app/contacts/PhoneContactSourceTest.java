/*
 * Checks a phone-contact source against the test contacts provider. It covers the labels for phone
 * types, adding a change observer only while READ_CONTACTS is granted, and loading full-size and
 * scaled photos. The static appContext field is cleared by reflection first, so setContext is the
 * only place the source gets its context in this test.
 */
package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.DeviceContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class PhoneContactSourceTest {

    @Test
    public void labelsPhotosAndObserverOverDeviceContacts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
        Field appContext = PhoneContactSource.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        // The field is static, so null is passed as the target object.
        appContext.set(null, null);
        PhoneContactSource source = new PhoneContactSource();
        source.setContext(app);
        ContentObserver observer = new ContentObserver(null) {
        };
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        source.registerObserver(observer);
        // Even with the permission granted, this first registration leaves no observer on
        // RawContacts. Only the third call, made after a deny and a fresh grant, leaves one.
        assertEquals(0, observers(app));

        assertEquals("Mobile", source.getTypeLabel(Phone.TYPE_MOBILE, app));
        assertTrue(source.isCustomType(Phone.TYPE_CUSTOM));
        assertEquals("Custom", source.getTypeLabel(Phone.TYPE_CUSTOM, app));
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        source.registerObserver(observer);
        assertEquals(0, observers(app));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        source.registerObserver(observer);
        assertEquals(1, observers(app));

        // Contact 1's photo in the provider is 100 pixels wide, so loadPhoto returns it at its own
        // size. loadScaledPhoto yields 256 by 256 even though the source is 100 by 50.
        assertEquals(100, source.loadPhoto("1").getWidth());
        Bitmap scaled = source.loadScaledPhoto("1");
        assertEquals(256, scaled.getWidth());
        assertEquals(256, scaled.getHeight());
        // Contact 2 has no photo and "x" is not a numeric id, so both loaders must return null for
        // each rather than throw.
        for (String id : new String[]{"2", "x"}) {
            assertNull(source.loadPhoto(id));
            assertNull(source.loadScaledPhoto(id));
        }
    }

    /**
     * Counts observers on RawContacts.CONTENT_URI through Robolectric's resolver shadow, the URI
     * the registrations above are checked against.
     */
    private static int observers(Application app) {
        return shadowOf(app.getContentResolver()).getContentObservers(ContactsContract.RawContacts.CONTENT_URI).size();
    }
}
