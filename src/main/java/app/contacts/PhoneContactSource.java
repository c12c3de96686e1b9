/*
 * Supplies phone-number contact data from the Android contacts provider to the generic contact
 * source: Phone-table column names, number type labels, contact photos and change notifications.
 * It holds two contexts. The static `appContext` is written only by `getTypeLabel` and is shared
 * by all instances. The instance `context` comes from `setContext`. Display photos and the
 * permission check in `registerObserver` depend on `appContext`, so until `getTypeLabel` has run
 * once, `loadScaledPhoto` yields null and, on Android 6.0 and later, no observer is registered.
 */
package app.contacts;

import JavaVoipCommonCodebaseItf.CLock;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import finarea.InternetCalls.R;

import java.io.IOException;
import java.io.InputStream;

import logging.AppLog;
import logging.ThreadGuard;

public class PhoneContactSource extends ContactDataSource {
	private static Context appContext;
	private Context context;
	/**
	 * Returns null when the contact has no photo; otherwise the decoded thumbnail stream is closed
	 * after decoding.
	 */
	private Bitmap loadContactPhoto(ContentResolver cr, long id) throws IOException {
		Uri uri = ContentUris.withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, id);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
		if(input == null) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeStream(input);
		input.close();
		return bitmap;
	}

	/**
	 * Reads the full-size display photo through the contact's `DISPLAY_PHOTO` sub-URI. It returns
	 * null when `appContext` is unset, when no descriptor is returned, or when opening fails with
	 * an IOException.
	 */
	private InputStream openDisplayPhotoStream(long contactId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

			try {
				if (appContext != null) {
					AssetFileDescriptor fd = appContext.getContentResolver().openAssetFileDescriptor(photoUri, "r");
					if (fd != null) {
						return fd.createInputStream();
					}
				}

			} catch (IOException e) {

			}
		}
		return null;
	}

	/**
	 * The column getters map the generic slots onto the Phone data table: data1 is the number,
	 * data2 the numeric type, data3 the custom label.
	 */
	@Override
	public String getStarredColumn() {
		return ContactsContract.CommonDataKinds.Phone.STARRED;
	}

	@Override
	public String getContactIdColumn() {
		return ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
	}
	
	@Override
	public String getDisplayNameColumn() {
		return ContactsContract.Contacts.DISPLAY_NAME;
	}

	@Override
	public String getData1Column() {
		return ContactsContract.CommonDataKinds.Phone.NUMBER;
	}

	@Override
	public String getData2Column() {
		return ContactsContract.CommonDataKinds.Phone.TYPE;
	}

	@Override
	public boolean isCustomType(int type) {
		return type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
	}

	/**
	 * As a side effect, this stores the given context in the static `appContext` used by the photo
	 * and observer code. Any failure is reported under the shared lock, logged, and answered with
	 * the unspecified-type string instead of being thrown.
	 */
	@Override
	public String getTypeLabel(int type, Context context) {
		appContext = context;

		try {
			return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, "").toString();
		} catch (Throwable t) {
			CLock cLock = CLock.getInstance();
			cLock.myLock();
			try {
				ThreadGuard.REPORTIF(this, "%s", t);
			} finally {
				cLock.myUnlock();
			}
			AppLog.error("MobileVoip", "", t);//do not throw
			return appContext.getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED);
		}
	}
	
	@Override
	public String getData3Column() {
		return ContactsContract.CommonDataKinds.Phone.LABEL;
	}

	@Override
	public Uri getPhotoUri() {
		return ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	}
	
	@Override
	public Bitmap loadPhoto(String contactId) {
		Bitmap contactPhotoBM = null;
		
		try {
			if (contactId != null && !contactId.isEmpty()) {
				long contactIdLong = Long.parseLong(contactId);
				contactPhotoBM = loadContactPhoto(context.getContentResolver(), contactIdLong);
			}
		} catch (Throwable t) {
			AppLog.error("mobilevoip", "", t);
		}
		return contactPhotoBM;
	}

	@Override
	public Bitmap loadScaledPhoto(String contactId) {
		Bitmap photo = null;

		try {
			InputStream inputStream = openDisplayPhotoStream(Long.parseLong(contactId));
			if (inputStream != null) {
				try {
					photo = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(inputStream), 256, 256, false);
				} finally {
					inputStream.close();
				}
			}

		} catch (Exception ex) {
		}
		return photo;
	}
	
	@Override
	public void registerObserver(ContentObserver observer) {
		boolean isContactPermissionOn = true;
		// On Android 6.0 and later, registration needs `appContext` set and READ_CONTACTS granted;
		// older versions always register.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (appContext == null || ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				isContactPermissionOn = false;
			} else {
				AppLog.warning("PERMISSION", "[" + PhoneContactSource.class.getName() + "] " + "registerContentObserver() -> We've not been granted the READ_CONTACTS permission");
			}
		}

		if (isContactPermissionOn) {
			// Passing true also notifies the observer for changes under descendant URIs of the raw
			// contacts URI.
			context.getContentResolver().registerContentObserver(
				ContactsContract.RawContacts.CONTENT_URI,
				true,
				observer
			);
		}
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}
}
