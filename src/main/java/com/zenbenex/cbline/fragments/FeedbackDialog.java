/*
 * Dialog asking the user to rate, postpone or decline rating, built from the lay_feedback_screen
 * layout. Each of the three choice buttons goes to a protected hook that reports the choice to the
 * FeedbackClickListener together with the dialog itself, leaving it to the listener whether to
 * dismiss it. Only the close control dismisses the dialog directly. The listener can be given in
 * the constructor or replaced later with setFeedbackClickListener.
 */
package com.zenbenex.cbline.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import ru.nortevel.cbline.R;

public class FeedbackDialog extends DialogFragment {

    private FeedbackClickListener feedbackClickListener;

    public FeedbackDialog(FeedbackClickListener feedbackClickListener) {
        this.feedbackClickListener = feedbackClickListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The title-less window feature is requested here because window features must be set
        // before the dialog's content is installed.
        getDialog().getWindow().requestFeature(STYLE_NO_TITLE);
        return inflater.inflate(R.layout.lay_feedback_screen, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View closeButton = view.findViewById(R.id.close);
        Button neverBtn = view.findViewById(R.id.feedback_never);
        Button laterBtn = view.findViewById(R.id.feedback_later);
        Button rateBtn = view.findViewById(R.id.feedback_rate);

        // Closing only dismisses and does not notify the listener, so it counts as none of the
        // three choices.
        closeButton.setOnClickListener(new View.OnClickListener()        {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        neverBtn.setOnClickListener(new View.OnClickListener()        {
            @Override
            public void onClick(View view) {
                onNeverClick();
            }
        });

        laterBtn.setOnClickListener(new View.OnClickListener()        {
            @Override
            public void onClick(View view) {
                onLaterClick();
            }
        });

        rateBtn.setOnClickListener(new View.OnClickListener()        {
            @Override
            public void onClick(View view) {
                onRateClick();
            }
        });
    }

    protected void onRateClick() {
        // With no listener set, the click is ignored and the dialog stays open.
        if (feedbackClickListener != null) {
            feedbackClickListener.onRateClick(this);
        }
    }

    protected void onNeverClick() {
        if (feedbackClickListener != null) {
            feedbackClickListener.onNeverClick(this);
        }
    }

    protected void onLaterClick() {
        if (feedbackClickListener != null) {
            feedbackClickListener.onLaterClick(this);
        }
    }

    public void setFeedbackClickListener(FeedbackClickListener feedbackClickListener) {
        this.feedbackClickListener = feedbackClickListener;
    }

    protected void close() {
        dismiss();
    }

    /**
     * Each callback receives the dialog so the handler can dismiss it after acting on the choice.
     */
    public interface FeedbackClickListener {
        void onRateClick(FeedbackDialog feedbackDialog);

        void onNeverClick(FeedbackDialog feedbackDialog);

        void onLaterClick(FeedbackDialog feedbackDialog);
    }
}
