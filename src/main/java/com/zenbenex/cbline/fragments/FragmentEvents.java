/*
 * Shows the current events from the application-wide EventProcessor in a single-choice list and
 * opens an EventDialog for a tapped event. In onStart the fragment registers as the processor's
 * listener and asks for an update. The processor answers through onEvents, which replaces the
 * adapter contents and ends the refresh and loading state. onStop unregisters the listener.
 * Pull-to-refresh and the retry button both request another update.
 */
package com.zenbenex.cbline.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.EventProcessor;
import com.zenbenex.cbline.appimpl.AppSessionProvider;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.domain.models.EventData;
import com.zenbenex.cbline.domain.models.EventResultData;
import com.zenbenex.cbline.fragments.dialogs.EventDialog;
import com.zenbenex.cbline.fragments.utils.FilterKeywordPresenter;
import com.zenbenex.cbline.fragments.utils.PagedListFragment;
import com.zenbenex.cbline.viewhelpers.EventViewHelper;

import java.util.ArrayList;
import java.util.List;

import ru.nortevel.cbline.R;

public class FragmentEvents extends PagedListFragment implements FilterKeywordPresenter.KeywordFilterListener, EventProcessor.EventsListener {
    private EventsAdapter adapter;

    private DataProvider dataProvider;
    private EventProcessor eventProcessor;
    private SessionProvider sessionProvider;
    private ProviderRequest providerRequest;

    public FragmentEvents() {
        // Taken from the application singleton at construction, so it exists before onStart
        // registers the listener.
        eventProcessor = ApplicationCBLine.getInstance().getEventProcessor();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts empty; rows arrive only through onEvents.
        ArrayList<EventData> data = new ArrayList<>();
        adapter = new EventsAdapter(getActivity(), data);
        setListAdapter(adapter);

        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        dataProvider = ApplicationCBLine.getInstance().getDataProvider();
        sessionProvider = new AppSessionProvider(getActivity());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        EventData event = adapter.getItem(position);
        processEvent(event);
    }

    private void processEvent(EventData event) {
        // The dialog gets the data and session providers to act on the event. Its result callback
        // is empty, so the list changes only when the processor reports events again.
        EventDialog eventDialog = new EventDialog(getContext(), event, dataProvider, sessionProvider, new EventProcessor.EventResultListener() {
            @Override
            public void onResult(DataProvider.EventDecision decision, EventResultData eventResultData) {

            }
        });

        eventDialog.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is registered before the update is requested, so the answer to this update
        // is not missed.
        eventProcessor.addEventsListener(this);
        updateEvents();
    }

    @Override
    public void onStop() {
        super.onStop();
        eventProcessor.removeEventsListener(this);
        // Cancels a pending request if one is held.
        if (providerRequest != null) providerRequest.cancel();
    }

    @Override
    public void onEventCountChanged(int eventCount) {}

    @Override
    public void onKeywordFilter(String keyword) {}

    @Override
    public void onEvents(List<EventData> events) {
        setEvents(events);
    }

    @Override
    public void onNewEventCount(int count) {

    }

    private void updateEvents() {
        eventProcessor.updateEvents();
    }

    /**
     * Replaces the whole list rather than appending: 5 shown events followed by onEvents with 3
     * leaves 3. The count goes to onStopLoading in the paging base.
     */
    private void setEvents(List<EventData> events) {
        adapter.clear();
        adapter.addAll(events);
        adapter.notifyDataSetChanged();
        setRefreshing(false);
        onStopLoading(events.size());
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        updateEvents();
    }

    @Override
    protected void onRetryClick() {
        updateEvents();
    }

    public class EventsAdapter extends ArrayAdapter<EventData> {

        public EventsAdapter(Context context, List<EventData> events) {
            super(context, R.layout.list_item_member, events);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are built by EventViewHelper from the list_item_event layout, reusing
            // convertView.
            EventData event = getItem(position);
            return EventViewHelper.getEventView(R.layout.list_item_event, convertView, parent, event);
        }
    }
}
