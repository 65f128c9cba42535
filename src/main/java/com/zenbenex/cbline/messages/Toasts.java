/*
 * Shows short toasts for common failure cases, each built from a string resource, plus general
 * helpers for text or a resource id that the caller supplies.
 */
package com.zenbenex.cbline.messages;

import android.content.Context;
import android.widget.Toast;

import com.zenbenex.utils.SLog;

import ru.nortevel.cbline.R;

public class Toasts {

	public static void showStreamErrorMessage(Context context, Throwable throwable) {
		// An exception created without a message gives null here; the full throwable is also
		// written to the debug log.
		String error = throwable.getMessage();
		Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
		SLog.d("showStreamErrorMessage", throwable + " " + error);
	}

	public static void showServerIsNotAvailable(Context context) {
		Toast.makeText(context, context.getString(R.string.server_is_not_available), Toast.LENGTH_SHORT).show();
	}

	public static void showServerError(Context context) {
		Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
	}

	public static void showNoConnection(Context context) {
		Toast.makeText(context, context.getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
	}

	public static void showUnknownError(Context context) {
		Toast.makeText(context, context.getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, CharSequence message) {
		// A null message is skipped, so no toast appears.
		if(message == null) return;
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, int message) {
		// Zero is never a valid resource id, so the caller can pass it to mean no message.
		if(message == 0) return;
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showConfirmPasswordError(Context context) {
		Toast.makeText(context, context.getString(R.string.confirm_password_error), Toast.LENGTH_SHORT).show();
	}
}
