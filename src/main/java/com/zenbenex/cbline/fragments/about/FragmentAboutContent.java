/*
 * Shows one piece of about text, passed as an HTML string under CONTENT_TAG in the fragment
 * arguments, in a single text view once the layout is inflated.
 */
package com.zenbenex.cbline.fragments.about;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.nortevel.cbline.R;

public class FragmentAboutContent extends Fragment {

    public static final String CONTENT_TAG = "content";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmr_about_content, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView textView = view.findViewById(R.id.content);
        CharSequence content = null;

        // Clears the view first, so it stays empty when no arguments were given.
        textView.setText(content);
        Bundle arguments = getArguments();
        if(arguments != null) {
            content = arguments.getString(CONTENT_TAG);
            // Empty or missing text is set as is; only non-empty text goes through Html.fromHtml,
            // which renders its markup as styled text.
            if (TextUtils.isEmpty(content)) {
                textView.setText(content);
            } else {
                textView.setText(Html.fromHtml((String) content));
            }
        }
    }
}
