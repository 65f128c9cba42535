/*
 * Builds an AlertDialog showing the phone number from the arguments, and reports the user's choice
 * to the target fragment through its onActivityResult with the target request code.
 */
package com.zenbenex.cbline.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import ru.nortevel.cbline.R;

/**
 * Shown while the phone waits for the verification call. Cancel answers the target fragment with
 * RESULT_CANCELED, retry with RESULT_FIRST_USER. Dismissing it from code answers nothing.
 */
public class CallDialogFragment extends DialogFragment {

    private static final String PHONE = "phone";

    public static CallDialogFragment newInstance(String phone, String session) {
        CallDialogFragment fragment = new CallDialogFragment();
        Bundle args = new Bundle();
        args.putString(PHONE, phone);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String phone = getArguments() != null ? getArguments().getString(PHONE) : null;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.call_dialog_title);
        // A null phone is shown as empty text in the message.
        builder.setMessage(getString(R.string.call_dialog_message, phone != null ? phone : ""));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendResult(Activity.RESULT_CANCELED);
            }
        });
        builder.setPositiveButton(R.string.call_dialog_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendResult(Activity.RESULT_FIRST_USER);
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Button clicks dismiss the dialog without calling onCancel, so each path sends exactly
        // one result.
        super.onCancel(dialog);
        // back key or a touch outside
        sendResult(Activity.RESULT_CANCELED);
    }

    private void sendResult(int resultCode) {
        // The data is always null, so the target reads only the result code; a target fragment
        // must be set before the dialog is shown.
        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, null);
    }
}
