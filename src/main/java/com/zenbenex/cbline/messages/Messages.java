/*
 * Shows one-button alert dialogs with the caller's title and message. In the error variant, OK
 * only dismisses the dialog. The success variant hands the caller's listener to OK, so follow-up
 * work can run after the user confirms.
 */
package com.zenbenex.cbline.messages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import ru.nortevel.cbline.R;

public class Messages {

	public static void showErrorMessage(Context context, CharSequence title, CharSequence message) {
		// The context must be able to host a window, such as an Activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(context.getText(R.string.ok), null);
		builder.show();
	}

	public static void showSuccessMessage(Context context, CharSequence title, CharSequence message, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(context.getText(R.string.ok), listener);
		builder.show();
	}
}
