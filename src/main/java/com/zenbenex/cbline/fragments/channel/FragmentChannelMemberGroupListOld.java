/*
 * Shows a channel's roster as an expandable list with two groups: invitations still waiting for a
 * decision, and users currently connected. Connected users arrive from the talk engine's channel
 * manager and are matched with profiles fetched in batches. Channel owners also see the waiting
 * group, which is refilled by polling the data provider and acted on through an event dialog. A
 * long press on a member row starts a talk with that user, and releasing the finger stops it.
 * Voice callbacks from the talk manager set the id and connection used to highlight the row of
 * whoever is speaking.
 */
package com.zenbenex.cbline.fragments.channel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.ContentChangeListener;
import com.zenbenex.cbline.EventProcessor;
import com.zenbenex.cbline.activities.ActivitySubEvented;
import com.zenbenex.cbline.appimpl.AppSessionProvider;
import com.zenbenex.cbline.appimpl.ToastedErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.domain.models.ChannelBaseData;
import com.zenbenex.cbline.domain.models.ChannelData;
import com.zenbenex.cbline.domain.models.EventData;
import com.zenbenex.cbline.domain.models.EventMemberData;
import com.zenbenex.cbline.domain.models.EventResultData;
import com.zenbenex.cbline.domain.models.MemberData;
import com.zenbenex.cbline.domain.models.ProfileInfoData;
import com.zenbenex.cbline.fragments.Consts;
import com.zenbenex.cbline.fragments.FragmentInviteMember;
import com.zenbenex.cbline.fragments.FragmentUserProfile;
import com.zenbenex.cbline.fragments.dialogs.EventDialog;
import com.zenbenex.cbline.fragments.dialogs.MemberRemoveDialog;
import com.zenbenex.cbline.messages.Toasts;
import com.zenbenex.cbline.net.ChannelsDataProvider;
import com.zenbenex.cbline.talk_engine.handlers.ChannelManager;
import com.zenbenex.cbline.talk_engine.handlers.TalkManager;
import com.zenbenex.cbline.talk_engine.model.Channel;
import com.zenbenex.cbline.talk_engine.model.ChannelUser;
import com.zenbenex.cbline.talk_engine.model.FilteredChannelUser;
import com.zenbenex.cbline.talk_engine.model.UserAudio;
import com.zenbenex.cbline.viewhelpers.MembersViewHelper;
import com.zenbenex.cbline.viewhelpers.OnItemClickListener;
import com.zenbenex.utils.BaseSectionedListAdapter;
import com.zenbenex.utils.SLog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.nortevel.cbline.R;

/**
 * Registered as a listener of the event processor, the channel manager and the talk manager only
 * between onStart and onStop.
 */
public class FragmentChannelMemberGroupListOld extends Fragment implements EventProcessor.EventsListener,ChannelManager.ChannelListener,TalkManager.TalkManagerListener {
    /**
     * Row type tags stored in ItemWrapper; they are also returned as adapter view types, so they
     * must stay within 0 and getChildTypeCount() minus one.
     */
    public static final int TYPE_MEMBER = 0;
    public static final int TYPE_EVENT = 1 ;
    public static final int INVITE_REQUEST_CODE = 555;
    private MemberListAdapter adapter;
    private ChannelsDataProvider channelsDataProvider;
    private ChannelData channelData;
    private DataProvider dataProvider;
    private FloatingActionButton fab;
    private SessionProvider sessionProvider;
    /**
     * True only when the channel passed in the arguments has full access. It gates pending
     * polling, event listening and the remove button.
     */
    private boolean isCreatedChannel;
    private int remoteMemberCount;
    private String connectionId;
    private ProviderRequest request;
    private ProviderRequest inviteMemberRequest;
    /**
     * Rows of the first group. Each one wraps an EventMemberData.
     */
    private List<ItemWrapper<?>> pendingMembers = new ArrayList<>();
    /**
     * Rows of the second group. Each one wraps a FilteredChannelUser.
     */
    private List<ItemWrapper<?>> activeMembers = new ArrayList<>();
    /**
     * Id of the member now speaking, or -1 when nobody is. It is compared with member ids while
     * rows are drawn.
     */
    private long currentVoiceId = -1;
    private long currentUserId = -1;
    private EventProcessor eventProcessor;
    /**
     * Runs the delayed pending polls. onStop clears every queued callback on it.
     */
    private Handler handler;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmt_expandable_talk_list, container, false);
    }

    public FragmentChannelMemberGroupListOld() {
        // The no-argument Handler binds to the looper of the thread that constructs the fragment.
        handler = new Handler();
        eventProcessor = ApplicationCBLine.getInstance().getEventProcessor();
    }

    @Override
    public void onStart() {
        super.onStart();
        ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().addChannelListener(this);
        ApplicationCBLine.getInstance().getTalkEngine().getTalkManager().addTalkManagerListener(this);
        // Takes the roster the channel manager already holds and feeds it through onChannelUsers,
        // so the list fills without waiting for the next roster callback.
        FilteredChannelUser[] activeUsers = ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().getChannelUsers();
        Channel channel = ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().getChannelData();
        onChannelUsers(channel, activeUsers);
        // Only owners listen for events. onAttach has already set this flag, because attach comes
        // before start.
        if(isCreatedChannel){
            eventProcessor.addEventsListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().removeChannelListener(this);
        ApplicationCBLine.getInstance().getTalkEngine().getTalkManager().removeTalkManagerListener(this);
        // Removing the listener even when it was never added keeps this step unconditional.
        eventProcessor.removeEventsListener(this);
        stopRequest();
        // Drops any pending poll still queued, which ends the runPendings loop until the channel
        // connects again.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        sessionProvider = new AppSessionProvider(getActivity());
        dataProvider = ApplicationCBLine.getInstance().getDataProvider();
        channelsDataProvider = ApplicationCBLine.getInstance().getChannelsDataProvider();
        // With no arguments or no channel data, isCreatedChannel stays false and the fragment acts
        // as a plain member view.
        Bundle args = getArguments();
        if (args!=null){
            channelData = (ChannelData) args.getSerializable(Consts.CHANNEL_DATA);
            ProfileInfoData profileData = ApplicationCBLine.getInstance().getProfileData();
            // Without a profile, currentUserId stays -1, so no member row is treated as the
            // current user when the remove button is decided.
            if(profileData!=null) {
                currentUserId = profileData.id;
            }
            if(channelData!=null){
                if(channelData.access.equals(ChannelBaseData.ACCESS_FULL)){
                    isCreatedChannel = true;
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final List<String> groupLabels = new ArrayList<>();
        groupLabels.add(getString(R.string.members_waiting_to_add).toUpperCase());
        groupLabels.add(getString(R.string.members_active).toUpperCase());
        // The adapter is given these two field lists. The rest of the class changes the list by
        // refilling the fields and calling refreshList.
        final List<List<ItemWrapper<?>>> items = new ArrayList<>();
        items.add(pendingMembers);
        items.add(activeMembers);
        ExpandableListView listView = view.findViewById(R.id.expandableList);
        listView.setAdapter(adapter = new MemberListAdapter(groupLabels, items));
        // Both groups start expanded so rows show without a tap.
        listView.expandGroup(0);
        listView.expandGroup(1);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){

            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                // Member rows open the profile only once loadWebMembers has fetched it. Invitation
                // rows open the decision dialog. Returning true consumes the click.
                ItemWrapper wrapper = adapter.getChild(groupPosition, childPosition);
                switch (wrapper.getType()){
                    case TYPE_MEMBER:
                        FilteredChannelUser user = (FilteredChannelUser) wrapper.getData();
                        MemberData member = webMembers.get(user.user_id);
                        if(member!=null) {
                            showProfile(member);
                        }
                        break;
                    case TYPE_EVENT:
                        EventMemberData emd = (EventMemberData) wrapper.getData();
                        showAdding(emd);
                        break;
                }
                SLog.d("onChildClick", "onChildClick " + groupPosition + " " + childPosition + " " + id);
                return true;
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                ((ViewGroup)view.getParent()).requestDisallowInterceptTouchEvent(true);
                // A group header's item is its label string, not a row wrapper.
                Object item = adapterView.getItemAtPosition(position);
                ItemWrapper wrapper = item instanceof ItemWrapper ? (ItemWrapper) item : null;
                // Only member rows start a talk. Header and invitation long presses return false
                // and are left to the list.
                if(wrapper!=null&&wrapper.getType()==TYPE_MEMBER){
                    FilteredChannelUser user = (FilteredChannelUser) wrapper.getData();
                    onTalkStart(user.user_id);
                    return true;
                }
                return false;
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
               switch (motionEvent.getActionMasked()){
                   case MotionEvent.ACTION_UP:
                   case MotionEvent.ACTION_CANCEL:
                       // Any lifted finger or cancelled gesture stops talking, whether or not a
                       // long press started a talk. Returning false lets the list still handle
                       // clicks and scrolling.
                       onTalkStop();
                       break;
               }
                return false;
            }
        });

        fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteMembers();
            }
        });

        listView.setOnScrollListener(srollListener);
    }

    /**
     * Shows or hides the floating invite button by comparing the first visible position at each
     * scroll-state change. Example: a move from 4 to 9 hides it, and a move back to 2 shows it.
     */
    AbsListView.OnScrollListener srollListener = new AbsListView.OnScrollListener() {

        public int mLastFirstVisibleItem;
        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            int firstVisiblePosition = view.getFirstVisiblePosition();
            if (firstVisiblePosition > mLastFirstVisibleItem) {
                if (fab.isShown()) {
                    fab.hide();
                }
                Log.i("a", "scrolling down...");
            } else if (firstVisiblePosition < mLastFirstVisibleItem ) {
                if (!fab.isShown()) {
                    fab.show();
                }
                Log.i("a", "scrolling up...");
            }

            mLastFirstVisibleItem = firstVisiblePosition;
        }
        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    private void inviteMembers() {
        // Opens the invite screen for a result, passing the parent fragment and
        // INVITE_REQUEST_CODE.
        ActivitySubEvented.startSubActivityForResult(getParentFragment(),INVITE_REQUEST_CODE, FragmentInviteMember.class.getName(), "invite_to_channel",null,R.string.invite_to_the_channel,0);
    }

    protected void onTalkStop() {
        ApplicationCBLine.getInstance().getTalkEngine().getTalkManager().stopTalk();
    }

    protected void onTalkStart() {
        ApplicationCBLine.getInstance().getTalkEngine().getTalkManager().startTalk();
    }

    protected void onTalkStart(long id) {
        ApplicationCBLine.getInstance().getTalkEngine().getTalkManager().startTalk(id);
    }

    /**
     * Tags one list row with its kind. The casts in the click and view code rely on TYPE_MEMBER
     * rows holding a FilteredChannelUser and TYPE_EVENT rows holding an EventMemberData.
     */
    public static class ItemWrapper<T>{
        private int type;
        private T data;

        public ItemWrapper(int type, T data) {
            this.type = type;
            this.data = data;
        }

        public T getData() {
            return data;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * pending invites
     */
    private static final int PENDING_DELAY = 30000;

    /**
     * Posts one fetch of the channel's pending invitations after delay milliseconds. The response
     * handler schedules the next fetch, which forms a repeating poll.
     */
    private void runPendings(final long channelId, final long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dataProvider.getChannelPending(channelId, sessionProvider, new DataProvider.DataListener<List<EventMemberData>>() {
                    @Override
                    public void onResponse(List<EventMemberData> response) {
                        onPendingReceived(response,channelId);
                    }
                },new ToastedErrorHandler(getActivity()));
            }
        },delay);
    }

    private void onPendingReceived(List<EventMemberData> response,long channelId) {
        // A response that arrives after the fragment is detached is dropped, and the poll does not
        // reschedule itself.
        if(!isAdded()){
            return;
        }
        // Replaces the group wholesale, so an invitation missing from the response disappears from
        // the list.
        pendingMembers.clear();
        for(EventMemberData emd:response){
                pendingMembers.add(new ItemWrapper<Object>(TYPE_EVENT, emd));
            }

        refreshList();
        runPendings(channelId,PENDING_DELAY);
    }
    /**
     * After any decision in the dialog, the pending list is fetched again at once instead of
     * waiting up to 30 seconds.
     */
    protected void showAdding(EventMemberData member) {
        EventDialog dialog = new EventDialog(getActivity(), member.event, dataProvider, sessionProvider, new EventProcessor.EventResultListener() {
            @Override
            public void onResult(DataProvider.EventDecision decision, EventResultData eventResultData) {
                runPendings(channelData.id,0);
            }
        });
        dialog.show();
    }

    /**
     * Confirms removal of a member. On a result, the dialog asks the event processor to refresh
     * its events and shows the returned message as a toast.
     */
    protected void onRemoveUserClick(MemberData member) {

        MemberRemoveDialog dialog = new MemberRemoveDialog(getActivity(), channelData.id,
                member.id, member.name, member.img,
                dataProvider, sessionProvider,
                channelsDataProvider,
                new MemberRemoveDialog.ResultListener() {
                    @Override
                    public void onResult(String message) {
                        updateEvents();
                        Toasts.showToast(getActivity(), message);
                    }
                });
        dialog.show();
    }

    /**
     * Handed to MembersViewHelper for each row, which is where the remove action of a member row
     * comes back here.
     */
    private OnItemClickListener<MemberData> memberRemoveListener = new OnItemClickListener<MemberData>() {
        @Override
        public void onItemClick(MemberData data) {
            onRemoveUserClick(data);
        }
    };

    /**
     * Shows the member's profile as a dialog fragment built from the channel and member data.
     */
    public void showProfile(MemberData member) {
        Bundle args = FragmentUserProfile.buildArgs(channelData,member);
        FragmentUserProfile fragmentUserProfile = new FragmentUserProfile();
        fragmentUserProfile.setArguments(args);
        fragmentUserProfile.show(getFragmentManager(),"dlg1");
    }

    private boolean isTablet() {
        FragmentActivity activity = getActivity();
        if(activity instanceof ContentChangeListener){
            return ((ContentChangeListener)activity).hasContentFrame();
        }else{
            return false;
        }
    }

    /**
     * Adapter over the two groups. Member rows are drawn from the live channel user together with
     * any profile fetched for it.
     */
    public class MemberListAdapter extends BaseSectionedListAdapter<String, ItemWrapper<?>> {

        public MemberListAdapter(List<String> groups, List<List<ItemWrapper<?>>> children) {
            super(groups, children);
        }

        @Override
        public View getGroupView(int sectionPosition, boolean expanded, View convertView, ViewGroup parent) {
            // A section header appears only when the first group, the pending invitations, has
            // rows. Otherwise an empty FrameLayout stands in, so an owner with no invitations or a
            // non-owner sees no headers.
            if(showGroupViews() && getGroupCount()>1 && getChildrenCount(0)>0) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_section_header, parent, false);
                String group = getGroup(sectionPosition);
                ((TextView) convertView.findViewById(R.id.title)).setText(group);
            }else{
                convertView= new FrameLayout(getActivity());
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean lastChild, View convertView, ViewGroup parent) {
            ItemWrapper<?> wrapper = getChild(groupPosition, childPosition);

            FilteredChannelUser user = null;
            MemberData member = null;
            String status = null;
            boolean remove = false;
            switch(wrapper.getType()){
                case TYPE_MEMBER:
                    user = (FilteredChannelUser) wrapper.getData();
                    // Null until the profile batch that holds this user id has arrived. The row is
                    // then drawn without profile data.
                    member = webMembers.get(user.user_id);

                    break;
                case TYPE_EVENT:
                    EventMemberData emd = (EventMemberData) wrapper.getData();
                    member = emd.member;
                    break;
            }
            boolean isTalking = false;
            if(member!=null){
                isTalking = member.id == getCurrentVoiceId();
                // The remove option appears only for an owner, only in the active group, and never
                // on the owner's own row.
                remove = isCreatedChannel&&groupPosition==1&&member.id!=currentUserId;
            }
            if(user!=null){
                // Invitation rows have no channel user, so their status stays null. Member rows
                // show the own-user label, the distance with a km suffix, or an empty string.
                if(user.isCurrentUser){
                    status = getString(R.string.it_is_you);
                }else{
                    String distance = user.getDistanceString();
                    if(!TextUtils.isEmpty(distance)) {
                        status = distance+" km";
                    }else{
                        status = "";
                    }
                }
                // Only highlight the talker when the voice comes from the same connection
                String connectionId = user.getConnectionID();
                // Example: with the speaker on connection A, another row for the same user on
                // connection B is not highlighted. If either id is empty, the id match alone
                // decides.
                if(!TextUtils.isEmpty(FragmentChannelMemberGroupListOld.this.connectionId)&&
                        !TextUtils.isEmpty(connectionId)&&
                        !FragmentChannelMemberGroupListOld.this.connectionId.equals(connectionId)){
                    isTalking = false;
                }
            }

            return MembersViewHelper.getMembersView(R.layout.list_item_member,convertView,parent,member,status,isTalking,remove,memberRemoveListener,dataProvider);
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            return getChild(groupPosition, childPosition).getType();
        }

        @Override
        public int getChildTypeCount() {
            // Two view types, matching TYPE_MEMBER and TYPE_EVENT, so recycled views are only
            // reused for rows of the same kind.
            return 2;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Stores the speaker and redraws every row, since the highlight is worked out in getChildView.
     */
    private void updateVoice(long currentVoiceId, String connectionId) {
        this.currentVoiceId = currentVoiceId;
        this.connectionId = connectionId;
        refreshList();
    }
    public long getCurrentVoiceId() {
        return currentVoiceId;
    }

    // Loads member profiles in batches of count, requesting the next batch after each response
    private void loadWebMembers(final List<Long> ids, final int count) {
        final int max = Math.min(count,ids.size());
        final List<Long> part = ids.subList(0,max);
        final List<Long> pending = ids.subList(max,ids.size());
        // Only one batch request is tracked at a time. Starting a batch cancels the one before it.
        if(request!=null){
            request.cancel();
        }
        if(part.size()>0) {
            request = dataProvider.getMembers(part, sessionProvider, new DataProvider.DataListener<List<MemberData>>() {
                @Override
                public void onResponse(List<MemberData> response) {
                    onMembers(response);
                    if(pending.size()>0) {
                        loadWebMembers(pending, max);
                    }

                }
            }, new ToastedErrorHandler(getActivity()) {
                @Override
                public void onFinallyError() {
                    super.onFinallyError();
                }
            });
        }
    }

    /**
     * Profiles keyed by member id, filled by onMembers. Rows look up their
     * FilteredChannelUser.user_id here.
     */
    private Map<Long,MemberData> webMembers = new HashMap<>();

    /**
     * Merges a batch into webMembers, where a later profile with the same id replaces the earlier
     * one, then redraws the list so the new rows pick up their profiles.
     */
    protected void onMembers(List<MemberData> response) {
        int size = response.size();
        for(int i=0;i<size;i++){
            MemberData memberData = response.get(i);
            webMembers.put(memberData.id, memberData);
        }
        refreshList();
    }

    private void refreshList(){
        // Safe to call before onViewCreated has created the adapter. The data still updates and is
        // drawn once the list exists.
        if(adapter!=null) {
            adapter.notifyDataSetChanged();
        }
    }
    private void stopRequest() {
        if(request!=null){
            request.cancel();
        }
    }

    @Override
    public void onChannelConnected(Channel channel, ChannelUser user, Bundle data,long connectionTime) {
        // Polling starts immediately on connection for owners. The loop then keeps itself going
        // every PENDING_DELAY until onStop.
        if(isCreatedChannel){
            runPendings(channel.id,0);
        }
    }

    /**
     * Disconnection, connection errors, reconnection and filter changes change nothing here. The
     * roster is refreshed only through onChannelUsers.
     */
    @Override
    public void onChannelDisconnected(Channel channel, ChannelManager.DisconnectionReason reason) {

    }

    @Override
    public void onChannelConnectionError(Throwable e) {

    }

    @Override
    public void onChannelReconnection(Channel channel) {

    }

    @Override
    public void onFilterChanged() {

    }

    @Override
    public void onChannelUsers(Channel channel, FilteredChannelUser[] users) {
        // Cancels any profile batch still running for the previous roster before the new one is
        // loaded.
        stopRequest();
        remoteMemberCount = 0;
        List<Long> pending = new ArrayList<Long>();
        activeMembers.clear();
        for(int i=0;i<users.length;i++){
            FilteredChannelUser user = users[i];
            pending.add(user.user_id);
            // Every user becomes a row at once. The profiles follow in batches of 10 through
            // loadWebMembers.
            activeMembers.add(new ItemWrapper(TYPE_MEMBER,user));
        }
        refreshList();
        loadWebMembers(pending,10);
    }

    /**
     * With a constant true, header visibility in getGroupView depends only on the first group
     * having rows.
     */
    private boolean showGroupViews() {
       return true;
    }

    /**
     * The local user's own talk state has no effect on the list.
     */
    @Override
    public void onUserTalking(long talkStartTime) {

    }

    @Override
    public void onUserTalkCompleted() {

    }

    @Override
    public void onMemberTalking(UserAudio userAudio) {
        // The talker's connection ID lets getChildView skip rows of the same user on another
        // connection.
        updateVoice(userAudio.user_id, userAudio.getConnectionID());
    }

    @Override
    public void onMemberTalkCompleted(UserAudio userAudio) {
        // Resets to the same -1 and null the fields start with, so no row is highlighted.
        updateVoice(-1, null);
    }

    /**
     * Owners are registered for events, but these callbacks do not change the list. Pending rows
     * come only from runPendings.
     */
    @Override
    public void onEvents(List<EventData> events) {

    }

    @Override
    public void onNewEventCount(int eventCount) {

    }

    @Override
    public void onEventCountChanged(int eventCount) {

    }

    @Override
    public void onStreamError(Throwable throwable) {

    }

    /**
     * Called after a member removal, so the event processor reloads its events.
     */
    private void updateEvents() {
        eventProcessor.updateEvents();
    }
}
