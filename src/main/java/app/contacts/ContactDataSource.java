package app.contacts;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Where contacts come from: the URI and column names of their phone-number rows, type labels,
 * photos and change notifications.
 */
public abstract class ContactDataSource {

	public abstract String getStarredColumn();

	public abstract String getContactIdColumn();

	public abstract String getDisplayNameColumn();

	public abstract String getData1Column();

	public abstract String getData2Column();

	public abstract boolean isCustomType(int type);

	public abstract String getTypeLabel(int type, Context context);

	public abstract String getData3Column();

	public abstract Uri getPhotoUri();

	public abstract Bitmap loadPhoto(String contactId);

	public abstract Bitmap loadScaledPhoto(String contactId);

	public abstract void registerObserver(ContentObserver observer);

	public abstract void setContext(Context context);
}
