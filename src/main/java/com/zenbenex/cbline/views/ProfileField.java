/*
 * A vertical LinearLayout with a small label above a single-line EditText; init creates both
 * children, so no layout resource is needed. The setters pass label text, hint, value and error to
 * the two children, and getFieldText reads the current value.
 */
package com.zenbenex.cbline.views;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One editable profile field: a label above a single-line text field, both built in code.
 */
public class ProfileField extends LinearLayout {

    private TextView label;
    private EditText field;

    public ProfileField(Context context) {
        super(context);
        init(context);
    }

    public ProfileField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        // 8dp converted to pixels for this display, for example 16 px at density 2.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                context.getResources().getDisplayMetrics());
        setPadding(0, padding, 0, 0);

        label = new TextView(context);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        field = new EditText(context);
        field.setSingleLine(true);
        // Plain text input that starts each sentence with a capital letter.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLabelText(CharSequence text) {
        label.setText(text);
    }

    public void setHintText(CharSequence text) {
        field.setHint(text);
    }

    /**
     * A null value shows an empty field.
     */
    public void setFieldText(CharSequence text) {
        // Null becomes the empty string before setText.
        field.setText(text == null ? "" : text);
    }

    public String getFieldText() {
        // Gives the empty string when the field is empty.
        return field.getText().toString();
    }

    /**
     * Shows the error on the text field and moves the focus there; null clears it.
     */
    public void setError(CharSequence error) {
        field.setError(error);
        if (error != null) {
            // Only a non-null error moves the focus; clearing the error leaves the focus where it
            // is.
            field.requestFocus();
        }
    }
}
