/*
 * Connects a screen to the app-wide EventProcessor and shows its pending event count on a badge
 * menu item. The owner calls onStart and onStop to register and unregister it as a listener, and
 * onPrepareOptionsMenu to hand over the badge item. Count changes update eventCount and, once the
 * item is known, its visibility, title and button text; an optional listener gets the same counts.
 * Tapping the badge pulls one event and opens an EventDialog for it.
 */
package com.zenbenex.cbline.activities;

import android.content.Context;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.core.view.MenuItemCompat;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.EventProcessor;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.domain.models.EventData;
import com.zenbenex.cbline.domain.models.EventResultData;
import com.zenbenex.cbline.fragments.dialogs.EventDialog;
import com.zenbenex.cbline.messages.Toasts;

import java.util.List;

import ru.nortevel.cbline.R;

public class EventsPresenter implements EventProcessor.EventsListener{


    private Context context;
    private MenuItem bageItem;
    private int eventsReceiverId;
    /**
     * Taken from the application singleton when the presenter is created, so all presenters share
     * one processor.
     */
    private EventProcessor eventProcessor = ApplicationCBLine.getInstance().getEventProcessor();
    private DataProvider dataProvider;
    private int eventCount;
    private SessionProvider sessionProvider;
    private OnEventCountListener onEventCountListener;

    /**
     * onEventCountListener may be null; each use checks it first.
     */
    public EventsPresenter(Context context, DataProvider dataProvider, SessionProvider sessionProvider, int eventsReceiverId, OnEventCountListener onEventCountListener){
        this.context = context;
        this.dataProvider = dataProvider;
        this.sessionProvider = sessionProvider;
        this.eventsReceiverId = eventsReceiverId;
        this.onEventCountListener = onEventCountListener;

    }

    public EventsPresenter(Context context, DataProvider dataProvider, SessionProvider sessionProvider, int eventsReceiverId){
        this(context, dataProvider, sessionProvider, eventsReceiverId, null);
    }


    protected void onStart() {
        createEventHelper();
    }

    protected void onStop() {
        closeEventHelper();
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case R.id.badge:
                onBageClick();
                return true;
            default:
                return false;
        }
    }

    public void onPrepareOptionsMenu(Menu menu) {
        // findItem gives null when the menu has no badge item, and updateBage then does nothing;
        // the count is kept and shown on the next preparation.
        bageItem = menu.findItem(R.id.badge);
        updateBage();
    }

    private void createEventHelper() {
        eventProcessor.addEventsListener(this);
        // The Handler binds to the looper of the calling thread, the main thread in lifecycle
        // callbacks, and the first count is read 200 ms after registering rather than at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateEventCount();
            }
        }, 200);

    }

    private void updateEventCount() {
        eventCount = eventProcessor.getEventCount();
        setEventCount(eventCount);
        if(onEventCountListener != null){
            onEventCountListener.onEventCount(eventCount);
        }
    }

    private void closeEventHelper() {
        eventProcessor.removeEventsListener(this);
    }

    public void processEvent(EventData event) {
        EventDialog evd = new EventDialog(context, event, dataProvider, sessionProvider, new EventProcessor.EventResultListener(){
            @Override
            public void onResult(DataProvider.EventDecision decision, EventResultData eventResultData) {

            }
        });

        evd.show();
    }


    @Override
    public void onEventCountChanged(int count) {
        setEventCount(count);
        if(onEventCountListener != null){
            onEventCountListener.onEventCount(count);
        }
    }

    @Override
    public void onEvents(List<EventData> events) {

    }

    @Override
    public void onNewEventCount(int count) {
        if(bageItem != null){
            Toasts.showToast(context, R.string.you_have_new_events);

        }
    }



    private void pullEvent() {
        // A null event opens no dialog.
        EventData event = eventProcessor.pullEvent();
        if(event != null) {
            processEvent(event);
        }
    }

    private void updateBage(){
        if(bageItem != null) {
            setupBage(bageItem);
        }
    }

    private void setEventCount(int count) {
        this.eventCount = count;
        updateBage();
    }

    private void setupBage(MenuItem bageItem) {
        // Example: with 3 events the item is visible, its title is the events string followed by
        // (3), and the button reads 3; at 0 the item is hidden.
        bageItem.setVisible(eventCount > 0);
        bageItem.setTitle(context.getString(R.string.events) + "(" + eventCount + ")");





        View actionView = MenuItemCompat.getActionView(bageItem);
        final Button bage = actionView.findViewById(R.id.event_count);
        bage.setText("" + eventCount);

        // Clicks on a custom action view bypass onOptionsItemSelected, so this listener routes
        // them to the same handler; it is replaced on each refresh.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBageClick();
            }
        });
    }

    private void onBageClick() {
        pullEvent();
    }


    public interface OnEventCountListener{
        public void onEventCount(int count);
    }
}
