/*
 * Shows an event message and the event image in a UserPopupDialog with accept, reject and
 * decide-later buttons. Accept and reject pass YES or NO, together with the event, to the app's
 * EventProcessor, which reports back through the caller's result listener. Decide-later has no
 * listener, so it only closes the dialog, as every button does. sendResult turns a decision into
 * the matching EventResultHelper broadcast.
 */
package com.zenbenex.cbline.fragments.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.EventProcessor;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.domain.models.EventData;
import com.zenbenex.cbline.domain.models.EventResultData;
import com.squareup.picasso.Picasso;

import ru.nortevel.cbline.R;

public class EventDialog extends UserPopupDialog {


    private EventData eventData;
    private DataProvider dataProvider;
    private SessionProvider sessionProvider;
    private EventProcessor.EventResultListener resultListener;

    public EventDialog(Context context, EventData eventData, DataProvider dataProvider, SessionProvider sessionProvider, EventProcessor.EventResultListener resultListener) {
        // A theme id of 0 leaves the dialog on the context's default dialog theme.
        super(context, 0);
        this.eventData = eventData;
        this.dataProvider = dataProvider;
        this.sessionProvider = sessionProvider;
        this.resultListener = resultListener;

        // Buttons and message are only stored here; UserPopupDialog applies them when onCreate
        // builds the view.
        String positiveText = getContext().getString(R.string.accept);
        String negativeText = getContext().getString(R.string.reject);
        String neutralText = getContext().getString(R.string.decide_later);

        setPositiveButton(positiveText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markEvent(DataProvider.EventDecision.YES);
            }
        });

        setNegativeButton(negativeText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markEvent(DataProvider.EventDecision.NO);
            }
        });
        setNeutralButton(neutralText, null);

        setMessage(eventData.message);


    }


    private void markEvent(DataProvider.EventDecision decision) {
        // The event processor is fetched from the application singleton at click time, and the
        // outcome goes to the result listener given to the constructor.
        ApplicationCBLine.getInstance().getEventProcessor().markEvent(eventData, decision, resultListener);

    }

    protected void sendResult(DataProvider.EventDecision decision, EventResultData eventResultData) {
        // Decisions other than YES and NO send no broadcast.
        switch (decision) {
            case YES:
                EventResultHelper.sendPositiveEventResult(getContext(), eventResultData);
                break;
            case NO:
                EventResultHelper.sendNegativeEventResult(getContext(), eventResultData);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The userpic view exists only after onCreate has set the content view, so the image is
        // loaded here. The current drawable serves as the placeholder.
        // Picasso rejects an empty or blank path; null shows the placeholder.
        Picasso.get().load(eventData.img == null || eventData.img.trim().isEmpty() ? null : eventData.img).placeholder(getUserpicView().getDrawable()).into(getUserpicView());

    }
}
