/*
 * Serves contacts data for code under test. Phone queries return one row per PHONES entry, photo
 * lookups return a PNG only for contact 1, and the write methods change nothing. Tests register it
 * under ContactsContract.AUTHORITY so contact code runs against known rows.
 */
package testsupport;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Test stand-in for the device's contacts provider: phone rows Ann and Bob; contact 1 has a
 * 100x50 photo, other contacts none.
 */
public class DeviceContactsProvider extends ContentProvider {
    /**
     * Each entry is a name then a number, in the order the rows are returned.
     */
    public static final String[][] PHONES = {{"Ann", "+31611111111"}, {"Bob", "+31622222222"}};

    /**
     * Encodes a new 100x50 RGB image as PNG with ImageIO on every call.
     */
    public static byte[] photo() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Any path ending in /photo gets a photo cursor. Only contact 1's cursor carries a row;
        // other contacts get an empty cursor with the requested columns.
        if (uri.getPath().endsWith("/photo")) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().equals("/contacts/1/photo")) {
                try {
                    // The row holds one value, so the projection must have exactly one column or
                    // MatrixCursor.addRow throws.
                    cursor.addRow(new Object[]{photo()});
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            return cursor;
        }
        // Selection, its arguments and the sort order are ignored.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String[] phone : PHONES) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Every requested column except NUMBER gets the name. A projection of DISPLAY_NAME
                // and NUMBER therefore yields ("Ann", "+31611111111") and ("Bob", "+31622222222").
                row[i] = projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? phone[1] : phone[0];
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only contact 1's display photo exists; any other URI is reported as not found.
        if (!uri.getPath().equals("/contacts/1/display_photo")) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            // The PNG goes into a temp file because ParcelFileDescriptor.open needs a real file.
            // deleteOnExit removes the file when the JVM ends.
            File file = File.createTempFile("photo", ".png");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(photo());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            // An IOException is rethrown as FileNotFoundException, the only checked exception
            // openFile declares.
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
