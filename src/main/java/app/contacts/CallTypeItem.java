/*
 * Immutable holder of one selectable call type: its icon, id and name, plus the permission type
 * and feature type tied to it.
 */
package app.contacts;

import android.graphics.drawable.Drawable;

import app.calls.model.CallType;
import app.calls.model.FeatureFlags;

/**
 * One call type the user may pick, as built by CallTypeBuilder.
 */
public class CallTypeItem {
	public final Drawable icon;
	public final int id;
	public final String name;
	public final CallType.PermissionType permissionType;
	public final FeatureFlags.FeatureType featureType;

	/**
	 * All fields are final and set only here; the drawable is stored by reference.
	 */
	public CallTypeItem(Drawable icon, int id, String name, CallType.PermissionType permissionType,
			FeatureFlags.FeatureType featureType) {
		this.icon = icon;
		this.id = id;
		this.name = name;
		this.permissionType = permissionType;
		this.featureType = featureType;
	}
}
