/*
 * Wraps one runtime permission request. The permissions and the request code are fixed at
 * construction, and processPermissions either reports success at once or asks the activity or
 * fragment. The host must forward its onRequestPermissionsResult here for the listener to hear the
 * outcome. A listener passed to a processPermissions overload replaces the stored one.
 */
package com.zenbenex.cbline;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class PermissionChecker {
	private String[] permissions;
	private int requestCode;
	private PermissionCheckerListener permissionCheckerListener;

	/**
	 * A null or empty permission list throws, so hasPermissions never succeeds vacuously on zero
	 * permissions.
	 */
	public PermissionChecker(PermissionCheckerListener permissionCheckerListener, int requestCode, String... permissions) {
		if (permissions == null || permissions.length == 0) {
			throw new RuntimeException("permission is empty");
		}
		this.requestCode = requestCode;
		this.permissionCheckerListener = permissionCheckerListener;
		this.permissions = permissions;
	}

	/**
	 * Leaves the listener unset, so it must then be supplied through one of the two-argument
	 * processPermissions overloads.
	 */
	public PermissionChecker(int requestCode, String... permissions) {
		if (permissions == null || permissions.length == 0) {
			throw new RuntimeException("permission is empty");
		}
		this.requestCode = requestCode;
		this.permissions = permissions;
	}

	public void processPermissions(Activity activity) {
		if (hasPermissions(activity)) {
			permissionCheckerListener.onSuccess();
		} else {
			ActivityCompat.requestPermissions(activity, permissions, getRequestCode());
		}
	}

	public void processPermissions(Activity activity, PermissionCheckerListener permissionCheckerListener) {
		this.permissionCheckerListener = permissionCheckerListener;
		processPermissions(activity);
	}

	/**
	 * A fragment that is not attached has no context, and in that case neither the listener nor a
	 * permission request is triggered.
	 */
	public void processPermissions(Fragment fragment) {
		Context context = fragment.getContext();
		if (context != null) {
			if (hasPermissions(context)) {
				permissionCheckerListener.onSuccess();
			} else {
				fragment.requestPermissions(permissions, getRequestCode());
			}
		}
	}

	public void processPermissions(Fragment fragment, PermissionCheckerListener permissionCheckerListener) {
		this.permissionCheckerListener = permissionCheckerListener;
		processPermissions(fragment);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (permissionCheckerListener == null) return;

		// Results for other request codes are ignored. So are arrays of unequal length, and
		// the empty ones returned when the request is interrupted.
		if (requestCode == getRequestCode() && grantResults.length > 0 && grantResults.length == permissions.length) {
			// The first denied entry reports omDenied and stops, and onSuccess needs every entry
			// granted. For example, the results {granted, denied} produce one omDenied call and no
			// onSuccess.
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					permissionCheckerListener.omDenied();
					return;
				}
			}
			permissionCheckerListener.onSuccess();
		}
	}

	private int getRequestCode() {
		return requestCode;
	}

	/**
	 * Returns true only when every listed permission is granted; the first missing one returns
	 * false at once.
	 */
	public boolean hasPermissions(Context context) {
		for (int i = 0; i < permissions.length; i++) {
			if (ContextCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public interface PermissionCheckerListener {
		void onSuccess();

		void omDenied();
	}
}
