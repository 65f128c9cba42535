/*
 * Shows a prompt dialog with a cancel button and waits for a hardware key press; the first key
 * that ButtonActionHandler accepts is handed to the talk engine's button handler as a new button,
 * and the dialog then closes.
 */
package com.zenbenex.cbline.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.ButtonActionHandler;

import ru.nortevel.cbline.R;

public class AddButtonDialog extends Dialog {

    private TextView message;

    public AddButtonDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_press_button);

        message = findViewById(R.id.message);

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        message.setText(R.string.add_button_message);


    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Every key press is logged with its code, action and flags before the check, including
        // keys that are then ignored.
        Log.e("onKeyDown1", keyCode + " " + event.getAction() + " " + event.getFlags());

        // An accepted key is added and the dialog is dismissed at once, so a second press cannot
        // add another key; returning true consumes the event, while returning false below leaves
        // other keys unconsumed.
        if (ButtonActionHandler.isButtonEnabled(keyCode)) {
            ApplicationCBLine.getInstance().getTalkEngine().getButtonActionHandler().addButton(keyCode);
            dismiss();
            return true;
        }

        return false;
    }
}
