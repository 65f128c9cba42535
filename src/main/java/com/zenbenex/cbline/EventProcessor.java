/*
 * Tracks the user's pending events. update fetches them from the data provider, keeps the list in
 * memory and stores its size in the "events" shared preferences. It then tells registered
 * listeners about a changed count, a count that has grown, and the list itself. Because the count
 * is persisted, a fetch after a restart is compared with the last stored size. markEvent sends an
 * accept or reject decision. On the reply it shows the server message, fetches events again and
 * informs the caller and EventResultHelper. For accepted channel invitations or approvals that
 * carry channel data, it also opens ActivityMain on that channel.
 */
package com.zenbenex.cbline;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.appimpl.SilentErrorHandler;
import com.zenbenex.cbline.appimpl.ToastedErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.domain.models.ChannelData;
import com.zenbenex.cbline.domain.models.EventData;
import com.zenbenex.cbline.domain.models.EventResultData;
import com.zenbenex.cbline.fragments.channels.FragmentChannelList;
import com.zenbenex.cbline.fragments.dialogs.EventResultHelper;
import com.zenbenex.cbline.messages.Toasts;
import com.google.gson.Gson;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EventProcessor {

    private static final String EVENT_COUNT = "event_count";
    private Context context;

    public interface EventsListener{
        void onEvents(List<EventData> events);
        void onNewEventCount(int eventCount);
        void onEventCountChanged(int eventCount);
    }

    private static Gson gson = new Gson();

    private DataProvider dataProvider;
    private SessionProvider sessionProvider;
    private List<EventData> currentEvents;
    private Handler handler = new Handler();
    /**
     * Being a set, it registers a listener only once even if it is added twice; HashSet defines no
     * order for notifying them.
     */
    private Set<EventsListener> eventsListeners = new HashSet<>();

    public EventProcessor(@NonNull Context context, @NonNull DataProvider dataProvider, @NonNull SessionProvider sessionProvider) {
        this.context = context;
        this.dataProvider = dataProvider;
        this.sessionProvider = sessionProvider;
    }

    public void updateEvents() {
        update();
    }

    /**
     * The steps on a reply run in a fixed order: toast, fetch again, the caller's listener,
     * sendResult, then the optional activity start. Errors go to a ToastedErrorHandler instead.
     */
    public void markEvent(final EventData eventData, final DataProvider.EventDecision result, @Nullable final EventResultListener resultListener) {
        dataProvider.checkEvent(eventData.id, result, sessionProvider, new DataProvider.DataListener<EventResultData>() {
            @Override
            public void onResponse(EventResultData data) {
                Toasts.showToast(context, data.message);
                updateEvents();
                if(resultListener != null){
                    resultListener.onResult(result, data);
                }
                sendResult(result, data);
                if(result == DataProvider.EventDecision.YES && data.data != null){
                    if(EventResultData.EVENT_TYPE_CHANNEL_INVITATION.equals(data.type)
                            || EventResultData.EVENT_TYPE_CHANNEL_APPROVAL.equals(data.type)
                    ){
                        // The stored context need not be an activity, and starting an activity
                        // from a non-activity context requires the FLAG_ACTIVITY_NEW_TASK that
                        // createStartIntent sets.
                        Intent startIntent = createStartIntent(context, data.data);
                        context.startActivity(startIntent);
                    }
                }
            }
        }, new ToastedErrorHandler(getContext()));
    }

    /**
     * Uses the same action and extra key as CBLineService's notification intent, with the channel
     * data wrapped in a bundle under CHANNEL_DATA.
     */
    private Intent createStartIntent(@NonNull Context context, @Nullable ChannelData channelData) {
        Bundle args = new Bundle();
        args.putSerializable(EventBroadcastReceiver.CHANNEL_DATA, channelData);
        Intent intent = new Intent(context, ActivityMain.class);
        intent.putExtra(FragmentChannelList.CURRENT_ITEM_BUNDLE, args);
        intent.setAction("ru.nortevel.cbline.NOTIFICATION");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Only YES and NO are passed on; any other decision sends nothing.
     */
    protected void sendResult(DataProvider.EventDecision result, EventResultData eventResultData) {
        switch (result){
            case YES:
                EventResultHelper.sendPositiveEventResult(getContext(), eventResultData);
                break;
            case NO:
                EventResultHelper.sendNegativeEventResult(getContext(), eventResultData);
                break;
            default:
        }
    }

    public Context getContext() {
        return context;
    }

    private void updateEventCount() {
        final int eventCount = getEventCount();
        sendEventCount(eventCount);
    }

    private void sendEventCount(int eventCount) {
        for (EventsListener eventsListener : eventsListeners) {
            eventsListener.onEventCountChanged(eventCount);
        }
    }

    /**
     * Returns the first event without removing it and sends the stored count to listeners again.
     * It needs both a positive stored count and a non-empty list in memory, so after a restart it
     * returns null until a fetch has filled currentEvents.
     */
    public EventData pullEvent() {
        if(getEventCount() > 0 && currentEvents != null && currentEvents.size() > 0){
            final EventData eventData = currentEvents.get(0);
            updateEventCount();
            return eventData;
        }
        return null;
    }

    private void update() {
        dataProvider.getEvents(-1L, sessionProvider, new DataProvider.DataListener<List<EventData>>() {
            @Override
            public void onResponse(List<EventData> data) {
                onEvents(data);
            }
        }, new SilentErrorHandler() {
            @Override
            public void onFinallyError() {
                super.onFinallyError();
                saveEventCount(0);
                sendEventCount(0);
            }
        });
    }

    protected void onEvents(List<EventData> eventDataList) {
        // Example: a stored 2 and a fetched 3 give onEventCountChanged(3) and onNewEventCount(3).
        // A stored 3 and a fetched 1 give only onEventCountChanged(1). Equal sizes send only the
        // list.
        int oldEventCount = getEventCount();
        // The size is saved before any listener runs, so a listener calling getEventCount already
        // sees the new value.
        saveEventCount(eventDataList.size());
        currentEvents = eventDataList;
        if(oldEventCount != eventDataList.size()) {
            sendEventCount(eventDataList.size());
        }
        if(eventDataList.size() > oldEventCount) {
            sendNewEventCount(eventDataList.size());
        }
        sendEvents(eventDataList);
    }

    public List<EventData> getCurrentEvents() {
        return currentEvents;
    }

    private SharedPreferences getPreferences(){
        return context.getSharedPreferences("events", Context.MODE_PRIVATE);
    }

    private void saveEventCount(int count) {
        final SharedPreferences preferences = getPreferences();
        // commit writes synchronously, so the count is on disk before this method returns.
        preferences.edit().putInt(EVENT_COUNT, count).commit();
    }

    public int getEventCount() {
        final SharedPreferences preferences = getPreferences();
        // Defaults to 0 when no count has been stored yet.
        return preferences.getInt(EVENT_COUNT, 0);
    }

    private void sendNewEventCount(int newEventCount) {
        for (EventsListener eventsListener : eventsListeners) {
            eventsListener.onNewEventCount(newEventCount);
        }
    }

    private void sendEvents(List<EventData> data) {
        for (EventsListener eventsListener : eventsListeners) {
            eventsListener.onEvents(data);
        }
    }

    public void addEventsListener(EventsListener eventsListener) {
        eventsListeners.add(eventsListener);
    }

    public void removeEventsListener(EventsListener eventsListener) {
        eventsListeners.remove(eventsListener);
    }

    public interface EventResultListener{
        void onResult(DataProvider.EventDecision result, EventResultData eventResultData);
    }
}
