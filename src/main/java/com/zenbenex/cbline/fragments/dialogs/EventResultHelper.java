/*
 * Carries the outcome of an event decision from the sending side to a listening screen as
 * app-internal broadcasts. The static send methods put the EventResultData as an extra in a
 * broadcast bound to this app's package. A helper instance registers an EventReceiver for both
 * actions in its constructor and passes each received payload to its EventsListener. Each instance
 * needs exactly one unregister call when its owner goes away.
 */
package com.zenbenex.cbline.fragments.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.zenbenex.cbline.domain.models.EventResultData;

public class EventResultHelper {

    public static final String EVENT_POSITIVE_RESULT = "com.zenbenex.cbline.fragments.dialogs.EVENT_POSITIVE_RESULT";
    public static final String EVENT_NEGATIVE_RESULT = "com.zenbenex.cbline.fragments.dialogs.EVENT_NEGATIVE_RESULT";

    /**
     * Extra key shared by both send methods and the receiver; the payload is read back with
     * getSerializableExtra, so EventResultData travels as a Serializable.
     */
    public static final String FIELD_EVENT_RESULT_DATA = "com.zenbenex.cbline.fragments.dialogs.FIELD_EVENT_RESULT_DATA";
    private Context context;
    private EventsListener eventsListener;
    private EventReceiver receiver;

    /**
     * Registration happens here, so creating the helper already starts delivery to eventsListener.
     */
    public EventResultHelper(Context context, EventsListener eventsListener) {
        this.context = context;
        this.eventsListener = eventsListener;
        receiver = new EventReceiver();



        IntentFilter filter = new IntentFilter();
        filter.addAction(EVENT_POSITIVE_RESULT);
        filter.addAction(EVENT_NEGATIVE_RESULT);

        // The not-exported flag holds from API 33. Older versions ignore it, so there the
        // receiver takes only senders holding the app's own signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    public void unregister() {
        // Uses the context given to the constructor, the one the receiver was registered on; a
        // second call throws IllegalArgumentException because the receiver is no longer
        // registered.
        context.unregisterReceiver(receiver);
    }


    public interface EventsListener {
        void onPositiveEventResult(EventResultData eventResultData);

        void onNegativeEventResult(EventResultData eventResultData);
    }

    public static void sendPositiveEventResult(Context context, EventResultData eventResultData) {
        Intent intent = new Intent(EVENT_POSITIVE_RESULT);
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra(FIELD_EVENT_RESULT_DATA, eventResultData);
        context.sendBroadcast(intent);
    }


    public static void sendNegativeEventResult(Context context, EventResultData eventResultData) {
        Intent intent = new Intent(EVENT_NEGATIVE_RESULT);
        intent.setPackage(context.getPackageName());
        intent.putExtra(FIELD_EVENT_RESULT_DATA, eventResultData);
        context.sendBroadcast(intent);
    }

    /**
     * An inner class, so it can reach the helper's eventsListener; the filter admits only the two
     * actions, so the switch covers every intent delivered to it.
     */
    public class EventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case EVENT_POSITIVE_RESULT: {
                    EventResultData eventResultData = (EventResultData) intent.getSerializableExtra(FIELD_EVENT_RESULT_DATA);
                    eventsListener.onPositiveEventResult(eventResultData);
                    break;
                }
                case EVENT_NEGATIVE_RESULT: {
                    EventResultData eventResultData = (EventResultData) intent.getSerializableExtra(FIELD_EVENT_RESULT_DATA);
                    eventsListener.onNegativeEventResult(eventResultData);
                    break;
                }
            }


        }
    }
}
