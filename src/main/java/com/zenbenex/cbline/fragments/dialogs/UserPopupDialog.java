/*
 * Base popup with a message, a userpic and up to three buttons on a transparent window. Subclasses
 * set the message and buttons in their constructors; the values sit in fields until onCreate
 * builds the layout, so they must be set before the dialog is first shown. Each visible button
 * keeps its listener in its view tag, and the shared onClick runs that listener and then always
 * dismisses.
 */
package com.zenbenex.cbline.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.nortevel.cbline.R;

public class UserPopupDialog extends Dialog implements View.OnClickListener {

    private TextView message;
    private Button positiveButton;
    private Button negativeButton;
    private Button neutralButton;
    private String messageText;
    private ButtonData positiveButtonData;
    private ButtonData neagativeButtonData;
    private ButtonData neutralButtonData;
    private ImageView userpic;

    /**
     * themeResId goes straight to Dialog; the subclasses in this package pass 0 for the default
     * theme.
     */
    public UserPopupDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // With a transparent window background, only the layout's own drawing is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));


        setContentView(R.layout.dialog_user_popup);

        positiveButton = findViewById(R.id.positiveButton);
        negativeButton = findViewById(R.id.negativeButton);
        neutralButton = findViewById(R.id.neutralButton);

        userpic = findViewById(R.id.userpic);

        message = findViewById(R.id.message);

        // All three start hidden, and setupButton then shows only the ones with stored data.
        positiveButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
        neutralButton.setVisibility(View.GONE);


        setupButton(positiveButton, positiveButtonData);
        setupButton(negativeButton, neagativeButtonData);
        setupButton(neutralButton, neutralButtonData);

        message.setText(messageText);


    }

    /**
     * Null until onCreate has run, which is why the subclasses use it from onAttachedToWindow.
     */
    public ImageView getUserpicView() {
        return userpic;
    }

    /**
     * Only stores the text; the view receives it in onCreate, so calling this after creation does
     * not change what is shown.
     */
    public void setMessage(String message) {
        messageText = message;

    }

    public void setupButton(Button button, ButtonData buttonData) {
        if (buttonData == null) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(buttonData.title);
            button.setOnClickListener(this);
            button.setVisibility(View.VISIBLE);
            // The tag holds the caller's listener, possibly null, for onClick to retrieve.
            button.setTag(buttonData.onClickListener);
        }

    }

    public void setPositiveButton(String title, View.OnClickListener onClickListener) {
        this.positiveButtonData = new ButtonData(title, onClickListener);
    }

    public void setNegativeButton(String title, View.OnClickListener onClickListener) {
        this.neagativeButtonData = new ButtonData(title, onClickListener);
    }

    public void setNeutralButton(String title, View.OnClickListener onClickListener) {
        this.neutralButtonData = new ButtonData(title, onClickListener);
    }

    @Override
    public void onClick(View v) {
        if (v instanceof Button) {
            // A null listener, as with a button set with null, skips straight to the dismissal.
            View.OnClickListener onClickListener = (View.OnClickListener) v.getTag();
            if (onClickListener != null) {
                onClickListener.onClick(v);
            }
        }
        dismiss();
    }

    private static class ButtonData {
        ButtonData(String title, View.OnClickListener onClickListener) {
            this.title = title;
            this.onClickListener = onClickListener;
        }

        String title;
        View.OnClickListener onClickListener;
    }
}
