/*
 * Handles the app's event broadcasts. Accept and reject actions that carry event data pass the
 * matching decision to the application's EventProcessor. Every action received, including cancel
 * and any unknown action, ends by hiding the event notification.
 */
package com.zenbenex.cbline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.models.ChannelBaseData;
import com.zenbenex.cbline.domain.models.EventData;
import com.zenbenex.utils.SLog;

public class EventBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_CANCEL = "com.abline.action.cancel";
    public static final String ACTION_ACCEPT_CHANNEL = "com.abline.action.accept_channel";
    public static final String ACTION_ACCEPT_EVENT = "com.abline.action.accept_event";
    public static final String ACTION_REJECT_EVENT = "com.abline.action.reject";
    public static final String ACTION_SHOW_EVENT = "com.abline.action.show_event";

    /**
     * Keys for the serialized extras. CHANNEL_DATA is also used by ChannelSwitcher and
     * EventProcessor for their channel bundles.
     */
    public static final String EVENT_DATA = "event_data";
    public static final String CHANNEL_DATA = "channel_data";

    @Override
    public void onReceive(Context context, Intent intent) {
        SLog.d("EventBroadcastReceiver", "" + intent.getAction());
        final String action = intent.getAction();
        final EventData eventData = (EventData) intent.getSerializableExtra(EVENT_DATA);
        final ChannelBaseData channelData = (ChannelBaseData) intent.getSerializableExtra(CHANNEL_DATA);

        switch (action){
            case ACTION_ACCEPT_EVENT:
                // An accept or reject that arrives without event data is ignored, but the
                // notification is still hidden below.
                if(eventData != null){
                    markEvent(context, eventData, DataProvider.EventDecision.YES);
                }
                break;
            case ACTION_REJECT_EVENT:
                if(eventData != null){
                    markEvent(context, eventData, DataProvider.EventDecision.NO);
                }
                break;
        }
        EventProcessorService.hideNotification(context);
    }

    private void markEvent(Context context, EventData eventData, DataProvider.EventDecision result) {
        // No result listener is passed, so only EventProcessor's own handling of the server reply
        // follows.
        ApplicationCBLine.getInstance().getEventProcessor().markEvent(eventData, result, null);
    }

}
