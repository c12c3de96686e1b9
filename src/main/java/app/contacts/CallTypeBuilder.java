/*
 * Builds the list of call-type choices offered to the user. It walks the `possible_call_types`
 * string array and keeps only the entries whose feature flag is enabled and whose user permission
 * check passes, pairing each with a themed icon and a button id. The whole build runs while
 * holding the shared `CLock`, which is released in a finally block. The builder is a lazily
 * created singleton.
 */
package app.contacts;

import JavaVoipCommonCodebaseItf.CLock;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import finarea.InternetCalls.R;
import finarea.MobileVoip.application.MobileVoipApplication;
import finarea.MobileVoip.ui.activities.BaseActivity;

import java.util.ArrayList;

import app.calls.model.CallType;
import app.calls.model.FeatureFlags;

import shared.MobileVoip.MobileApplication;

public class CallTypeBuilder {

	/**
	 * Created on the first `getInstance` call and reused after that.
	 */
	private static CallTypeBuilder instance;

	private CallTypeBuilder() {
	}

	public static CallTypeBuilder getInstance() {
		if(instance == null) {
			instance = new CallTypeBuilder();
		}
		return instance;
	}

	/**
	 * Items come out in the order of the resource array, and names are matched case-insensitively;
	 * array entries matching none of the five names are dropped. For example, with the array
	 * ["Message", "VOIP Call"], sms disabled and CallVoip permitted, the result is one VOIP item.
	 */
	public ArrayList<CallTypeItem> buildCallTypes(BaseActivity activity, boolean isLightTheme) {
		CLock cLock = CLock.getInstance();
		// The lock is taken before the try, so the finally releases it on every exit, including
		// the return and any exception thrown while building.
		cLock.myLock();
		try {
			// Create the item list
			ArrayList<CallTypeItem> list = new ArrayList<>();
			// One details object is passed to every permission check in turn rather than one per
			// type.
			CallType.PermissionDetails permissionDetails = new CallType.PermissionDetails();
			Resources resources = activity.getResources();
			String[] types = resources.getStringArray(R.array.possible_call_types);
			Drawable icon;

			// The cast requires the activity's application to be a `MobileVoipApplication`; any
			// other application class throws ClassCastException here.
			MobileApplication parent = (MobileVoipApplication) activity.getApplication();

			for (int i = 0; i < types.length; ++i) {
				// VOIP is gated only by the user permission; unlike the other types, it has no
				// feature-flag check.
				if (types[i].compareToIgnoreCase("VOIP Call") == 0) {
					if (parent.userControl.checkPermissionWithDetails(CallType.PermissionType.CallVoip, permissionDetails)) {
						// The light theme shows the icon untinted. The dark theme tints it with
						// `CallTypeDark` using `SRC_ATOP`, which keeps the icon's shape but
						// replaces its color.
						if (isLightTheme) {
							icon = activity.getDrawableCompat(R.drawable.ic_call_white_48dp);
							icon.clearColorFilter();
						} else {
							icon = activity.getDrawableCompat(R.drawable.ic_call_white_48dp);
							icon.setColorFilter(ContextCompat.getColor(activity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
						}
						list.add(new CallTypeItem(icon, R.id.fab_voip_type, types[i], CallType.PermissionType.CallVoip, null));
					}
				} else if (types[i].compareToIgnoreCase("Call Back") == 0) {
					// The feature flag is checked first, so a disabled feature skips the
					// permission query entirely.
					if (parent.featureSettings.isEnabled(FeatureFlags.FeatureType.call_back)) {
						if (parent.userControl.checkPermissionWithDetails(CallType.PermissionType.CallBack, permissionDetails)) {
							if (isLightTheme) {
								icon = activity.getDrawableCompat(R.drawable.ic_callback_white_36dp);
								icon.clearColorFilter();
							} else {
								icon = activity.getDrawableCompat(R.drawable.ic_callback_white_36dp);
								icon.setColorFilter(ContextCompat.getColor(activity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
							}
							list.add(new CallTypeItem(icon, R.id.fab_call_back_type, types[i], CallType.PermissionType.CallBack, FeatureFlags.FeatureType.call_back));
						}
					}
				} else if (types[i].compareToIgnoreCase("Local Access") == 0) {
					if (parent.featureSettings.isEnabled(FeatureFlags.FeatureType.local_access)) {
						if (parent.userControl.checkPermissionWithDetails(CallType.PermissionType.LocalAccess, permissionDetails)) {
							if (isLightTheme) {
								icon = activity.getDrawableCompat(R.drawable.ic_language_white_36dp);
								icon.clearColorFilter();
							} else {
								icon = activity.getDrawableCompat(R.drawable.ic_language_white_36dp);
								icon.setColorFilter(ContextCompat.getColor(activity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
							}
							list.add(new CallTypeItem(icon, R.id.fab_local_access_type, types[i], CallType.PermissionType.LocalAccess, FeatureFlags.FeatureType.local_access));
						}
					}
				} else if (types[i].compareToIgnoreCase("Message") == 0) {
					if (parent.featureSettings.isEnabled(FeatureFlags.FeatureType.sms)) {
						if (parent.userControl.checkPermissionWithDetails(CallType.PermissionType.SendMessage, permissionDetails)) {
							if (isLightTheme) {
								icon = activity.getDrawableCompat(R.drawable.ic_textsms_white_36dp);
								icon.clearColorFilter();
							} else {
								icon = activity.getDrawableCompat(R.drawable.ic_textsms_white_36dp);
								icon.setColorFilter(ContextCompat.getColor(activity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
							}
							list.add(new CallTypeItem(icon, R.id.fab_sms_type, types[i], CallType.PermissionType.SendMessage, FeatureFlags.FeatureType.sms));
						}
					}
				} else if (types[i].compareToIgnoreCase("Top Up") == 0) {

					if (parent.featureSettings.isEnabled(FeatureFlags.FeatureType.show_mobile_top_up)) {
						if (parent.userControl.checkPermissionWithDetails(CallType.PermissionType.MobileTopUp, permissionDetails)) {
							if (isLightTheme) {
								icon = activity.getDrawableCompat(R.drawable.ic_mobile_top_up_white_v2_36dp);
								icon.clearColorFilter();
							} else {
								icon = activity.getDrawableCompat(R.drawable.ic_mobile_top_up_white_v2_36dp);
								icon.setColorFilter(ContextCompat.getColor(activity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
							}
							list.add(new CallTypeItem(icon, R.id.fab_topup_type, types[i], null, FeatureFlags.FeatureType.show_mobile_top_up));
						}
					}
				}
			}
			// The list may be empty when nothing in the array passes its checks.
			return list;
		} finally {
			cLock.myUnlock();
		}
	}
}
