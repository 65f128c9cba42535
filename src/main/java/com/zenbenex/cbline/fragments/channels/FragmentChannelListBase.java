/*
 * Shows a paged, scrollable list of channels in which each row shows a member count and marks the
 * channel the talk engine is connected to. Subclasses choose which channels are loaded and whether
 * they can be removed. The pager fills ChannelAdapter page by page from the subclass's loader,
 * driven by the scroll events this fragment forwards to it. Between onStart and onStop the
 * fragment refreshes member counts every 30 seconds, follows the channel manager to track the
 * active channel, and reloads or patches rows when channels are edited, created, removed or
 * toggled as favorite. onStop cancels pending requests and undoes each registration made in
 * onStart.
 */
package com.zenbenex.cbline.fragments.channels;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.appimpl.SilentErrorHandler;
import com.zenbenex.cbline.appimpl.ToastedErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ErrorProcessor;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.domain.models.ChannelBaseData;
import com.zenbenex.cbline.domain.models.ChannelData;
import com.zenbenex.cbline.domain.models.CreateChannelData;
import com.zenbenex.cbline.domain.models.EventResultData;
import com.zenbenex.cbline.fragments.Consts;
import com.zenbenex.cbline.fragments.NavigationFragmentHelper;
import com.zenbenex.cbline.fragments.channel.FragmentChannel;
import com.zenbenex.cbline.fragments.dialogs.EventResultHelper;
import com.zenbenex.cbline.fragments.utils.ChannelProcessingHelper;
import com.zenbenex.cbline.fragments.utils.PagedListFragment;
import com.zenbenex.cbline.messages.Toasts;
import com.zenbenex.cbline.net.ChannelsDataProvider;
import com.zenbenex.cbline.talk_engine.handlers.ChannelManager;
import com.zenbenex.cbline.talk_engine.model.Channel;
import com.zenbenex.cbline.talk_engine.model.ChannelMembers;
import com.zenbenex.cbline.talk_engine.model.ChannelUser;
import com.zenbenex.cbline.talk_engine.model.FilteredChannelUser;
import com.zenbenex.cbline.viewhelpers.ChannelsViewHelperNew;
import com.zenbenex.cbline.viewhelpers.OnItemCheckListener;
import com.zenbenex.cbline.viewhelpers.OnItemClickListener;
import com.zenbenex.datapager.DataPageAdapter;
import com.zenbenex.datapager.DataPagerAsync;
import com.zenbenex.datapager.PageDataProviderAsync;
import com.zenbenex.utils.SLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.nortevel.cbline.R;

public abstract class FragmentChannelListBase
        extends PagedListFragment
        implements EventResultHelper.EventsListener, AbsListView.OnScrollListener, ChannelManager.ChannelListener {
    /**
     * Delay in milliseconds between member-count refreshes. The first refresh runs at once in
     * onStart, then each run schedules the next one 30000 ms (30 s) later.
     */
    public static final int CHANNEL_UPDATING_DELAY = 30000;
    /**
     * Request code passed to NavigationFragmentHelper.setContent when a channel is opened.
     */
    private static final int REQUEST_MICROPHONE = 1;
    /**
     * Shared manager, read once when the fragment is constructed. onStart subscribes this fragment
     * to it and onStop unsubscribes it.
     */
    private final ChannelManager channelManager = ApplicationCBLine.getInstance().getTalkEngine().getChannelManager();

    /**
     * Created in onViewCreated and null before that, which is why clearData checks it.
     */
    private DataPagerAsync<ChannelBaseData> pager;
    private ChannelAdapter adapter;

    private ChannelsDataProvider channelsDataProvider;
    private ChannelBaseData activatedChannel;
    private EventResultHelper eventResultHelper;
    /**
     * Non-null while a removal is in flight. onRemoveChannelClick starts no new request while it
     * is set.
     */
    private ProviderRequest removeChannelRequest;
    /**
     * Holds the most recent favorite toggle request so that onStop can cancel it.
     */
    private ProviderRequest favoriteRequest;
    private ChannelProcessingHelper channelProcessingHelper;
    private ChannelBaseData requestItem;
    /**
     * Bound to the looper of the thread that constructs the fragment. It carries only the
     * member-refresh loop, so removing all of its callbacks stops that loop.
     */
    private Handler handler = new Handler();
    /**
     * Id of the connected channel, or -1 when there is none. getView marks the row whose id
     * matches.
     */
    private long activeChannelId = -1;
    /**
     * Member count per channel id from the latest refresh. The map is rebuilt on each refresh, and
     * a channel with no entry shows 0.
     */
    private Map<Long, Integer> channelsMembers = new HashMap<>();

    private boolean wasActivated = false;

    /**
     * Asks for confirmation before removing a channel. Rows get this listener only when
     * canRemoveChannel returns true.
     */
    private OnItemClickListener<ChannelsViewHelperNew.ChannelListItem> channelRemoveListener = new OnItemClickListener<ChannelsViewHelperNew.ChannelListItem>() {
        @Override
        public void onItemClick(final ChannelsViewHelperNew.ChannelListItem item) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.warning)
                    .setMessage(R.string.remove_channel_warning)
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            // Runs only for the Yes button. No has a null listener and just
                            // dismisses the dialog.
                            onRemoveChannelClick(item.id);
                        }
                    })
                    .create()
                    .show();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new ChannelAdapter(getActivity());
        setListShown(false);
        pager = new DataPagerAsync<>(adapter, createChannelLoader(), 10, this);
        setListAdapter(adapter);
        setListShown(false);
        // The fragment is the list's only scroll listener and passes each event to the pager, so a
        // subclass that overrides the scroll callbacks must call super or paging stops.
        getListView().setOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        pager.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        pager.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    public FragmentChannelListBase() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        channelsDataProvider = ApplicationCBLine.getInstance().getChannelsDataProvider();
    }

    public ChannelsDataProvider getChannelsDataProvider() {
        return channelsDataProvider;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A delay of 0 posts the first member refresh immediately.
        startChannelDataUpdating(0);
        eventResultHelper = new EventResultHelper(getActivity(), this);
        channelManager.addChannelListener(this);
        // A connection made before this listener was added is picked up by reading the manager's
        // current state and passing it through onChannelConnected.
        if (channelManager.isConnected()) {
            final Channel channelData = channelManager.getChannelData();
            activeChannelId = channelData.id;
            onChannelConnected(channelData, channelManager.getChannelUser(), channelManager.getArgs(), channelManager.getConnectionTime());
        } else {
            activeChannelId = -1;
        }

        // An edit patches its row in place, while a removal or a new channel reloads the whole
        // list.
        channelProcessingHelper = new ChannelProcessingHelper(getContext(), new ChannelProcessingHelper.EventsListener() {
            @Override
            public void onChannelEdited(ChannelData channelData) {
                updateChannelItem(channelData);
            }

            @Override
            public void onChannelRemoved(ChannelData channelData) {
                updateData();
            }

            @Override
            public void onChannelNew(ChannelData channelData) {
                updateData();
            }
        });
        // On a restart with an empty adapter the list reloads with the progress view. If rows are
        // already present, they are kept.
        if (adapter != null && adapter.getCount() == 0) {
            clearData(true);
        }
    }

    /**
     * Replaces only the entry in the adapter's id map. Rows read through that map, so the redraw
     * shows the new data while order and count stay the same. An id that is not already listed is
     * added to the map but gets no row.
     */
    private void updateChannelItem(ChannelBaseData channelData) {
        if (channelData != null && adapter != null) {
            adapter.updateItem(channelData);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);
        // getItem resolves through the adapter's id map, so a click opens the latest stored
        // version of the channel.
        activateChannel(getAdapter().getItem(position));
    }

    @Override
    public void onStop() {
        super.onStop();
        stopChannelDataUpdating();
        cancelRemoveRequest();
        cancelChannelFavoriteRequest();
        // Both helpers are created in onStart, so this relies on onStart having run first.
        eventResultHelper.unregister();
        channelProcessingHelper.unregister();
        pager.onStop();
        channelManager.removeChannelListener(this);
    }

    private void cancelChannelFavoriteRequest() {
        if (favoriteRequest != null) {
            favoriteRequest.cancel();
        }
    }

    /**
     * Each run posts the next one, so the loop lasts until stopChannelDataUpdating clears the
     * handler.
     */
    private void startChannelDataUpdating(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateChannelsMembers();
                startChannelDataUpdating(CHANNEL_UPDATING_DELAY);
            }
        }, delay);
    }

    private void updateChannelsMembers() {
        // Errors are swallowed. After a failed refresh the map keeps its previous counts.
        getChannelsDataProvider().getChannelsMembers(new DataProvider.DataListener<ChannelMembers[]>() {
            @Override
            public void onResponse(ChannelMembers[] data) {
                onChannelMembers(data);
            }
        }, new ErrorProcessor(new SilentErrorHandler()));
    }

    /**
     * Rebuilds the map from scratch, so a channel missing from the response drops to 0. For
     * example, {5: 3} followed by a response [id 7, members 2] gives {7: 2}, and channel 5 then
     * shows 0. For a repeated id the later entry wins. The list is redrawn only while the fragment
     * is attached.
     */
    private void onChannelMembers(ChannelMembers[] data) {
        channelsMembers.clear();
        for (ChannelMembers channelMember : data) {
            channelsMembers.put(channelMember.id, channelMember.members);
        }
        if (isAdded() && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void stopChannelDataUpdating() {
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPositiveEventResult(EventResultData data) {
        // Each of the three listed event types reloads the list, and any other type is ignored.
        switch (data.type) {
            case EventResultData.EVENT_TYPE_CHANNEL_INVITATION:
                updateData();
                break;
            case EventResultData.EVENT_TYPE_CHANNEL_APPROVAL:
                updateData();
                break;
            case EventResultData.EVENT_TYPE_CHANNEL_REQUEST:
                updateData();
                break;
        }
    }

    @Override
    public void onNegativeEventResult(EventResultData data) {
    }

    public ChannelAdapter getAdapter() {
        return adapter;
    }

    /**
     * Reloads the list and shows the progress view.
     */
    protected void updateData() {
        clearData(true);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        clearData(false);
    }


    /**
     * The three fields record the choice even for null, but only a non-null channel is opened.
     */
    protected void activateChannel(ChannelBaseData channelData) {
        requestItem = channelData;
        wasActivated = true;
        activatedChannel = channelData;
        if (channelData != null) {
            showChannel(channelData);
        }
    }

    protected void showChannel(ChannelBaseData channelData) {
        // The channel travels as a Serializable under Consts.CHANNEL_DATA, and its name becomes
        // the title of the opened FragmentChannel.
        SLog.e("showChannel", "" + channelData);
        Bundle bundle = new Bundle();
        bundle.putSerializable(Consts.CHANNEL_DATA, channelData);
        NavigationFragmentHelper.setContent(getContext(), FragmentChannel.class.getName(), bundle, channelData.name, REQUEST_MICROPHONE);
    }

    private void sendChannelUpdated(ChannelData channelData) {
        ChannelProcessingHelper.sendChannelUpdated(getContext(), channelData);
    }

    /**
     * The talk engine is disconnected before removal is requested. Only one remove request runs at
     * a time; the field is reset on success, on final error or when onStop cancels the request, so
     * a later click can retry.
     */
    protected void onRemoveChannelClick(long channelId) {
        ApplicationCBLine.getInstance().getTalkEngine().disconnect();
        if (removeChannelRequest == null) {
            removeChannelRequest = getDataProvider().removeChannel(channelId, getSessionProvider(), new DataProvider.DataListener<String>() {
                @Override
                public void onResponse(String message) {
                    removeChannelRequest = null;
                    // The server's message is shown before the list reloads.
                    Toasts.showToast(getActivity(), message);
                    onRemoveSuccess();
                }
            }, new ToastedErrorHandler(getActivity()) {
                @Override
                public void onFinallyError() {
                    super.onFinallyError();
                    removeChannelRequest = null;
                }
            });
        }
    }

    /**
     * Hook for subclasses. By default it reloads the list.
     */
    protected void onRemoveSuccess() {
        onRemoveChannel();
    }

    private void cancelRemoveRequest() {
        if (removeChannelRequest != null) {
            removeChannelRequest.cancel();
            removeChannelRequest = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on resultCode, not requestCode: removed reloads the list, updated replaces the
        // item in place, new reloads, then opens it.
        switch (resultCode) {
            case Consts.CHANNEL_REMOVE_CODE:
                onRemoveChannel();
                break;
            case Consts.CHANNEL_UPDATE_CODE:
                if (data != null) {
                    // Expects a serialized ChannelBaseData. A missing extra gives null, which
                    // updateChannelItem ignores.
                    ChannelBaseData channelData = (ChannelBaseData) data.getSerializableExtra(Consts.CHANNEL_DATA);
                    updateChannelItem(channelData);
                }
                break;
            case Consts.CHANNEL_NEW_CODE:
                if (data != null) {
                    ChannelBaseData channelData = (ChannelBaseData) data.getSerializableExtra(Consts.CHANNEL_DATA);
                    if (channelData != null) {
                        onNewChannel(channelData);
                    }
                }
                break;
        }
    }

    private void onRemoveChannel() {
        clearData(true);
    }

    private void onNewChannel(ChannelBaseData channelData) {
        // Reloads first, then opens the channel object from the result rather than the copy from
        // the reloaded list.
        clearData(true);
        activateChannel(channelData);
    }

    private void onUpdateChannel(ChannelBaseData channelData) {
        clearData(true);
        activateChannel(channelData);
    }

    protected void clearData(boolean progress) {
        // Clears any empty message so that it does not show while pages reload. With progress set,
        // the list stays hidden until the pager refills it.
        setEmptyText(null);
        if (progress) {
            setListShown(false);
        }
        if (pager != null) {
            pager.clear();
        }
    }

    protected void onRetryClick() {
        // A retry always reloads with the progress view.
        super.onRetryClick();
        clearData(true);
    }

    /**
     * The ArrayAdapter keeps row order, and itemsMap keeps the latest version of each channel by
     * id. getItem looks up the map using the id at a position, so updateItem changes what a row
     * shows without moving any row.
     */
    public class ChannelAdapter
            extends ArrayAdapter<ChannelBaseData>
            implements DataPageAdapter<ChannelBaseData> {
        private Map<Long, ChannelBaseData> itemsMap = new HashMap<>();

        public ChannelAdapter(Context context) {
            super(context, R.layout.list_item_channel_new);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ChannelBaseData item = getItem(position);
            final ChannelsViewHelperNew.ChannelListItem viewItem = mapFrom(item);

            // The count defaults to 0 when none has arrived. Every row gets the favorite check
            // listener, but only the remove listener depends on canRemoveChannel.
            viewItem.members = channelsMembers.containsKey(item.id) ? channelsMembers.get(item.id) : 0;
            viewItem.isActivated = item.id == activeChannelId;
            return ChannelsViewHelperNew.getChannelsView(
                    R.layout.list_item_channel_new,
                    convertView,
                    parent,
                    viewItem,
                    canRemoveChannel() ? channelRemoveListener : null,
                    channelCheckListener);
        }

        @Override
        public void onDataAppended(Collection<ChannelBaseData> data) {
            // Change notifications are off while a page is added, so the list is notified once per
            // page. If an id repeats, both rows show the map's later entry.
            setNotifyOnChange(false);
            for (ChannelBaseData channelData : data) {
                add(channelData);
                itemsMap.put(channelData.id, channelData);
            }
            setNotifyOnChange(true);
            notifyDataSetChanged();
        }

        @Override
        public ChannelBaseData getItem(int position) {
            ChannelBaseData item = super.getItem(position);
            // Every added item is also put in the map, and clear empties both, so the lookup finds
            // an entry for each listed id.
            return itemsMap.get(item.id);
        }

        @Override
        public void clear() {
            // Clears both stores together so the map and the list stay in step.
            itemsMap.clear();
            super.clear();
        }

        /**
         * Sends no notification, so callers must call notifyDataSetChanged.
         */
        public void updateItem(ChannelBaseData channelData) {
            itemsMap.put(channelData.id, channelData);
        }
    }

    /**
     * Sends the favorite change for the row's channel. On success the returned channel is passed
     * on only while the fragment is attached. On failure the list is redrawn from the stored
     * items, whose favorite flag was not changed.
     */
    private OnItemCheckListener<ChannelsViewHelperNew.ChannelListItem> channelCheckListener = new OnItemCheckListener<ChannelsViewHelperNew.ChannelListItem>() {
        @Override
        public void onItemChecked(ChannelsViewHelperNew.ChannelListItem item, boolean isChecked) {
            favoriteRequest = getDataProvider().setChannelFavorite(item.id, isChecked, getSessionProvider(), new DataProvider.DataListener<CreateChannelData>() {
                @Override
                public void onResponse(CreateChannelData data) {
                    Log.e("FragmentChannelListBase", "" + data.message);
                    if (data.channel != null && isAdded()) {
                        sendChannelUpdated(data.channel);
                    }
                }
            }, new SilentErrorHandler() {
                @Override
                public void onFinallyError() {
                    super.onFinallyError();
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Copies the display fields into a row model. isPublic is true only when type equals
     * TYPE_PUBLIC, and calling equals on the constant also handles a null type. Any unknown access
     * value falls to ACCESS_DENIED.
     */
    public static ChannelsViewHelperNew.ChannelListItem mapFrom(ChannelBaseData channelBaseData) {
        ChannelsViewHelperNew.ChannelListItem result = new ChannelsViewHelperNew.ChannelListItem();
        result.id = channelBaseData.id;
        result.name = channelBaseData.name;
        result.description = channelBaseData.description;
        result.img = channelBaseData.img;
        result.isFavorite = channelBaseData.is_favorite;
        result.isPublic = ChannelBaseData.TYPE_PUBLIC.equals(channelBaseData.type);

        // access levels: 0 - denied, 1 - granted, 2 - full
        switch (channelBaseData.access) {
            case ChannelBaseData.ACCESS_FULL:
                result.access = ChannelsViewHelperNew.ChannelListItem.ACCESS_FULL;
                break;
            case ChannelBaseData.ACCESS_GRANTED:
                result.access = ChannelsViewHelperNew.ChannelListItem.ACCESS_GRANTED;
                break;
            case ChannelBaseData.ACCESS_DENIED:
            default:
                result.access = ChannelsViewHelperNew.ChannelListItem.ACCESS_DENIED;
                break;
        }
        return result;
    }

    @Override
    public void onChannelConnected(Channel channel, ChannelUser channelUser, Bundle args, long connectionTime) {
        // Only records the id. Rows show the change on the next redraw.
        activeChannelId = channel.id;
    }

    @Override
    public void onChannelReconnection(Channel channel) {
    }

    @Override
    public void onFilterChanged() {
    }

    @Override
    public void onChannelUsers(Channel channel, FilteredChannelUser[] users) {
        // A change in channel users triggers an extra count refresh outside the 30-second loop.
        updateChannelsMembers();
    }

    @Override
    public void onChannelDisconnected(Channel channel, ChannelManager.DisconnectionReason reason) {
        updateChannelsMembers();
        // No row is active after this. The list redraws once the refreshed counts arrive.
        activeChannelId = -1;
    }

    /**
     * Supplies the page loader used to build the pager in onViewCreated.
     */
    protected abstract PageDataProviderAsync<ChannelBaseData> createChannelLoader();

    protected abstract DataProvider getDataProvider();

    protected abstract SessionProvider getSessionProvider();

    /**
     * Returns false by default, so rows get no remove action unless a subclass overrides this.
     */
    protected boolean canRemoveChannel() {
        return false;
    }
}
