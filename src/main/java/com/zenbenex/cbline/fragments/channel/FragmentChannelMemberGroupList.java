/*
 * Shows a channel's members in a two-section expandable list: members waiting to be added, fetched
 * from the data provider, and active members reported by the talk engine's channel manager.
 * onStart registers the fragment as channel, talk and event listener and seeds the active section
 * from the channel manager's current users; onStop unregisters and drops queued work. Both
 * sections' backing lists live inside ItemWrapper fields and are shared by reference with the
 * adapter, so updates refill those lists in place and call notifyDataSetChanged. Taps open a
 * profile or an event dialog, and a long press on an active member starts a talk that stops when
 * the finger lifts. Talk callbacks record the speaker's id and connection so the matching row is
 * highlighted.
 */
package com.zenbenex.cbline.fragments.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.EventProcessor;
import com.zenbenex.cbline.RoleProcessor;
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
import com.zenbenex.cbline.domain.models.ProfileInfoData;
import com.zenbenex.cbline.fragments.Consts;
import com.zenbenex.cbline.fragments.FragmentUserProfile;
import com.zenbenex.cbline.fragments.contacts.FragmentInviteMemberContact;
import com.zenbenex.cbline.fragments.dialogs.ChangeRoleDialog;
import com.zenbenex.cbline.fragments.dialogs.EventDialog;
import com.zenbenex.cbline.net.ChannelsDataProvider;
import com.zenbenex.cbline.talk_engine.handlers.ChannelManager;
import com.zenbenex.cbline.talk_engine.handlers.TalkManager;
import com.zenbenex.cbline.talk_engine.model.Channel;
import com.zenbenex.cbline.talk_engine.model.ChannelUser;
import com.zenbenex.cbline.talk_engine.model.FilteredChannelUser;
import com.zenbenex.cbline.talk_engine.model.UserAudio;
import com.zenbenex.cbline.viewhelpers.MembersViewHelperNew;
import com.zenbenex.cbline.viewhelpers.OnItemClickListener;
import com.zenbenex.utils.BaseSectionedListAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import ru.nortevel.cbline.R;

public class FragmentChannelMemberGroupList extends Fragment implements EventProcessor.EventsListener,
        ChannelManager.ChannelListener, TalkManager.TalkManagerListener {

    /**
     * Row tags stored in ItemWrapper; the adapter also returns them as child view types, so they
     * must stay within 0 and getChildTypeCount() - 1.
     */
    public final static int TYPE_MEMBER = 0, TYPE_EVENT = 1;
    public static final int INVITE_REQUEST_CODE = 555;
    private static final int PENDING_DELAY = 30 * 1000;
    private boolean isDirectChannel;
    private boolean isFullAccess;
    private ChannelData channelData;
    private DataProvider dataProvider;
    private ChannelsDataProvider channelsDataProvider;
    private SessionProvider sessionProvider;
    /**
     * Created with no looper argument, so it runs on the looper of the thread that builds the
     * fragment; updatePendings posts here and onStop clears every queued callback.
     */
    private Handler handler = new Handler();
    private MemberListAdapter adapter;
    /**
     * Its list is handed to the adapter as section 0 and refilled in place with TYPE_EVENT
     * wrappers by onPendingReceived; assigning a new list would detach it from the adapter.
     */
    private ItemWrapper<List<?>> pendingMembers = new ItemWrapper<>(TYPE_EVENT, new ArrayList<EventMemberData>());
    /**
     * Its list is the adapter's section 1, refilled in place with TYPE_MEMBER wrappers by
     * onChannelUsers.
     */
    private ItemWrapper<List<?>> activeMembers = new ItemWrapper<>(TYPE_MEMBER, new ArrayList<MembersViewHelperNew.MemberView>());
    /**
     * Id of the member currently talking, or -1 when nobody is; set by onMemberTalking and reset
     * by onMemberTalkCompleted.
     */
    private long currentVoiceId = -1;
    /**
     * Connection id of the current speaker, null when nobody is talking; getChildView compares it
     * with each row's connection id.
     */
    private String connectionId;
    private FloatingActionButton fab;
    /**
     * The invitation in flight; cancelled before a new one is sent and again in onStop.
     */
    private ProviderRequest inviteMemberRequest;
    private EventProcessor eventProcessor = ApplicationCBLine.getInstance().getEventProcessor();
    /**
     * Stays -1 when no profile data is available; used so the user's own row is neither removable
     * nor role-changeable.
     */
    private long currentUserId = -1;

    // Hides the invite button while scrolling down and shows it again when scrolling up
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        // First visible position seen at the previous scroll state change; starts at 0.
        public int mLastFirstVisibleItem;

        @Override
        public void onScrollStateChanged(AbsListView listView, int scrollState) {
            // Compared only on scroll state changes, not on every frame: a move from position 3 to
            // 8 hides the button, 8 back to 2 shows it, and an unchanged position leaves it as is.
            if (listView.getFirstVisiblePosition() > mLastFirstVisibleItem) {
                if (fab.isShown()) {
                    fab.hide();
                }
                Log.i("a", "scrolling down...");
            } else if (listView.getFirstVisiblePosition() < mLastFirstVisibleItem) {
                if (!fab.isShown()) {
                    fab.show();
                }
                Log.i("a", "scrolling up...");
            }
            mLastFirstVisibleItem = listView.getFirstVisiblePosition();
        }

        @Override
        public void onScroll(AbsListView listView, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

        }
    };

    /**
     * Pairs a row type tag with its payload: a MemberView for TYPE_MEMBER, an EventMemberContainer
     * for TYPE_EVENT; click handlers and the adapter cast the payload according to the tag.
     */
    public static class ItemWrapper<T> {
        private int type;
        private T data;

        public ItemWrapper(int type, T group) {
            this.type = type;
            data = group;
        }

        public T getData() {
            return data;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Whatever decision the event dialog reports, the pending section is reloaded for this
     * channel.
     */
    private EventProcessor.EventResultListener eventResultListener = new EventProcessor.EventResultListener() {
        @Override
        public void onResult(DataProvider.EventDecision decison, EventResultData eventResultData) {
            updatePendings(channelData.id);
        }
    };
    /**
     * Given to every row view built by getChildView; it opens the role/remove dialog for that
     * member.
     */
    private OnItemClickListener<MembersViewHelperNew.MemberView> memberRemoveListener = new OnItemClickListener<MembersViewHelperNew.MemberView>() {
        @Override
        public void onItemClick(MembersViewHelperNew.MemberView item) {
            onRemoveUserClick(item);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmt_expandable_talk_list, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners added here are removed in onStop, so channel and talk updates reach the list
        // only while the fragment is started.
        ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().addChannelListener(this);

        ApplicationCBLine.getInstance().getTalkEngine().getTalkManager().addTalkManagerListener(this);
        // Seeds the active section from the channel manager's current state instead of waiting for
        // the next onChannelUsers callback.
        FilteredChannelUser channelUsers[] = ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().getChannelUsers();
        Channel channel = ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().getChannelData();
        onChannelUsers(channel, channelUsers);
        // Pending requests are shown only for channels with full access; for others section 0
        // stays empty.
        if (isFullAccess) {
            eventProcessor.addEventsListener(this);
            // Uses the id of the channel held by the channel manager, not channelData.id.
            updatePendings(channel.id);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().removeChannelListener(this);
        ApplicationCBLine.getInstance().getTalkEngine().getTalkManager().removeTalkManagerListener(this);

        eventProcessor.removeEventsListener(this);
        // Removes queued updatePendings runnables; requests already sent are not cancelled, and
        // onPendingReceived ignores their answers once the fragment is no longer added.
        handler.removeCallbacksAndMessages(null);
        cancelInvitationRequest();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Flags keep their false defaults unless the arguments carry channel data, so a missing
        // bundle means a non-direct channel without full access.
        sessionProvider = new AppSessionProvider(getActivity());
        dataProvider = ApplicationCBLine.getInstance().getDataProvider();
        channelsDataProvider = ApplicationCBLine.getInstance().getChannelsDataProvider();
        Bundle bundle = getArguments();

        if (bundle != null) {
            channelData = (ChannelData) bundle.getSerializable(Consts.CHANNEL_DATA);
           ProfileInfoData profileInfoData = ApplicationCBLine.getInstance().getProfileData();
           if (profileInfoData != null) {
               // Without profile data currentUserId stays -1 and no row is treated as the user's
               // own.
               currentUserId = profileInfoData.id;
           }
           if (channelData != null) {
                if(channelData.type.equals(ChannelBaseData.TYPE_DIRECT)) {
                    isDirectChannel = true;
                }
                if(channelData.access.equals(ChannelBaseData.ACCESS_FULL)) {
                    isFullAccess = true;
                }
           }
        }
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // Title order must match childList order below: index 0 is pending members, index 1 active
        // members.
        List<String> titleList = new ArrayList<>();
        titleList.add(getString(R.string.members_waiting_to_add).toUpperCase());
        titleList.add(getString(R.string.members_active).toUpperCase());
        List<List<ItemWrapper<?>>> childList = new ArrayList<>();
        // The casts hand over the wrappers' own lists, so later in-place refills show up in the
        // adapter.
        childList.add((List<ItemWrapper<?>>) pendingMembers.getData());
        childList.add((List<ItemWrapper<?>>) activeMembers.getData());

        ExpandableListView expandableListView = rootView.findViewById(R.id.expandableList);
        expandableListView.setDivider(null);
        adapter = new MemberListAdapter(titleList, childList);
        expandableListView.setAdapter(adapter);
        // Both sections start expanded.
        expandableListView.expandGroup(0);
        expandableListView.expandGroup(1);
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView listView, View v, int groupPosition, int childPosition, long id) {
                // The child's tag decides the action: member rows open a profile, event rows open
                // the decision dialog.
                ItemWrapper<?> wrapper = adapter.getChild(groupPosition, childPosition);
                int type = wrapper.getType();
                switch (type) {
                    case TYPE_MEMBER:
                        MembersViewHelperNew.MemberView memberView = (MembersViewHelperNew.MemberView) wrapper.getData();
                        if (memberView != null) {
                            showProfile(memberView);
                        }
                        break;

                    case TYPE_EVENT:
                        EventMemberData eventData = ((EventMemberContainer) wrapper.getData()).eventMemberData;
                        showAdding(eventData);
                        break;
                }
                // Returning true consumes the click for both row types.
                return true;
            }
        });

        expandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ((ViewGroup) view.getParent()).requestDisallowInterceptTouchEvent(true);
                // A section header's item is its title string, not a row wrapper.
                Object item = parent.getItemAtPosition(position);
                ItemWrapper<?> itemWrapper = item instanceof ItemWrapper ? (ItemWrapper<?>) item : null;
                // Only active member rows start a talk; pending rows and headers return false and
                // the long press is not consumed.
                if (itemWrapper != null && itemWrapper.getType() == TYPE_MEMBER) {
                    MembersViewHelperNew.MemberView memberView = (MembersViewHelperNew.MemberView) itemWrapper.getData();
                    // Talk goes to this member's id and lasts until the touch listener sees
                    // ACTION_UP or ACTION_CANCEL.
                    onTalkStart(memberView.id);
                    return true;
                }
                return false;
            }
        });

        expandableListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    // Every ACTION_UP or ACTION_CANCEL stops talking, whether or not a long press
                    // started a talk.
                    onTalkStop();
                }
                // Returning false leaves the touch to the list, so scrolling, clicks and long
                // presses still work.
                return false;
            }
        });
        fab = rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteMembers();
            }
        });
        // Direct channels get neither the invite button nor the scroll listener that shows and
        // hides it.
        fab.setVisibility(isDirectChannel ? View.GONE : View.VISIBLE);
        if (!isDirectChannel) {
            expandableListView.setOnScrollListener(scrollListener);
        }
    }

    private void inviteMembers() {
        // The picked member comes back through onActivityResult with INVITE_REQUEST_CODE.
        ActivitySubEvented.startSubActivityForResult(this, INVITE_REQUEST_CODE,  FragmentInviteMemberContact.class.getName(),
                "invite_to_channel", null, R.string.invite_to_the_channel, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled picks, results for other request codes and results without data.
        if (resultCode != Activity.RESULT_OK || requestCode != INVITE_REQUEST_CODE || data == null) {
            return;
        }
        // Defaults to -1 when the result carries no member id, which skips the invitation.
        long userId = data.getLongExtra(Consts.MEMBER_ID, -1);
        if (userId != -1) {
            inviteMemberToTheChannel(channelData.id, userId);
        }
    }

    private void inviteMemberToTheChannel(long channelId, long userId) {
        // Only one invitation is in flight at a time; an earlier unfinished one is cancelled.
        cancelInvitationRequest();
        inviteMemberRequest = dataProvider.inviteMember(userId, channelId, sessionProvider, new DataProvider.DataListener<String>() {
            @Override
            public void onResponse(String message) {
                // The provider's response message is shown to the user as a long toast.
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        }, new ToastedErrorHandler(getActivity()) {
            @Override
            public void onFinallyError() {
                super.onFinallyError();
            }
        });
    }

    private void cancelInvitationRequest() {
        if (inviteMemberRequest != null) {
            inviteMemberRequest.cancel();
        }
    }

    /**
     * Sectioned adapter whose groups are the section titles and whose children are the ItemWrapper
     * lists shared with the fragment.
     */
    public class MemberListAdapter extends BaseSectionedListAdapter<String, ItemWrapper<?>> {

        public MemberListAdapter(List<String> groups, List<List<ItemWrapper<?>>> children) {
            super(groups, children);
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view;
            // Headers appear only while the pending section has rows; with 0 pending and 5 active
            // members, both headers become empty FrameLayouts and the list shows members only.
            if (showGroupViews() && getGroupCount() > 1  && getChildrenCount(0) > 0) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.list_section_header_contacts, parent, false);
                String group = getGroup(groupPosition);
                ((TextView) view.findViewById(R.id.title)).setText(group);
            } else {
                view = new FrameLayout(getActivity());
            }
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {

            ItemWrapper<?> item = getChild(groupPosition, childPosition);
            MembersViewHelperNew.MemberView member = null;
            switch (item.getType()) {
                case TYPE_MEMBER:
                    member = (MembersViewHelperNew.MemberView) item.getData();
                    break;

                case TYPE_EVENT:
                    member = ((EventMemberContainer) item.getData()).memberView;
                    break;
            }
            // A row is highlighted when its id equals the current speaker's id; with nobody
            // talking that id is -1.
            boolean isActive = member != null && member.id == getCurrentVoiceId();
            String memberConnectionId = member.connectionId;
            // A talking member on another connection is not highlighted
            if (!TextUtils.isEmpty(connectionId)) {
                // If either connection id is empty the id match alone decides; event rows never
                // get a connection id, so for them only the id counts.
                if (!TextUtils.isEmpty(memberConnectionId)) {
                    if (!connectionId.equals(memberConnectionId)) {
                        isActive = false;
                    }
                }
            }

            // The same item layout serves both row types; the remove listener is passed to every
            // row.
            return MembersViewHelperNew.getMembersView(R.layout.list_item_member, convertView, parent, member, isActive, memberRemoveListener);
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            // Returns the row's tag, which must match one of the two types counted by
            // getChildTypeCount.
            return getChild(groupPosition, childPosition).getType();
        }

        @Override
        public int getChildTypeCount() {
            // Two view types, one for TYPE_MEMBER and one for TYPE_EVENT, so recycled views are
            // only reused within a type.
            return 2;
        }

       @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Called on every ACTION_UP or ACTION_CANCEL in the list, including touches that never started
     * a talk.
     */
    protected void onTalkStop() {
        ApplicationCBLine.getInstance().getTalkEngine().getTalkManager().stopTalk();
    }

    protected void onTalkStart() {
        ApplicationCBLine.getInstance().getTalkEngine().getTalkManager().startTalk();
    }

    /**
     * Starts a talk for the given user id; used by the long press on an active member.
     */
    protected void onTalkStart(long userId) {
        ApplicationCBLine.getInstance().getTalkEngine().getTalkManager().startTalk(userId);
    }

    private void updatePendings(final long channelId) {
        // The fetch runs from the handler after the current callback returns; if onStop comes
        // first the runnable is dropped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                dataProvider.getChannelPending(channelId, sessionProvider, new DataProvider.DataListener<List<EventMemberData>>() {
                    @Override
                    public void onResponse(List<EventMemberData> events) {
                        // The channel id captured at request time is passed along with the
                        // response.
                        onPendingReceived(events, channelId);
                    }
                }, new ToastedErrorHandler(getActivity()));
            }
        });
    }

    private void onPendingReceived(List<EventMemberData> eventMemberData, long channelId) {
        // Answers arriving after the fragment was removed are discarded.
        if (!isAdded()) {
            return;
        }
        List<ItemWrapper<?>> pendings = ((List<ItemWrapper<?>>) pendingMembers.getData());
        // Cleared and refilled in place because the adapter holds this same list; the refresh
        // follows the refill.
        pendings.clear();
        for (EventMemberData eventData : eventMemberData) {
            MembersViewHelperNew.MemberView memberView = mapMember(eventData);
            EventMemberContainer eventMemberContainer = new EventMemberContainer(memberView, eventData);
            ItemWrapper<EventMemberContainer> itemWrapper = new ItemWrapper<>(TYPE_EVENT, eventMemberContainer);
            pendings.add(itemWrapper);
        }
        refreshList();
    }

    /**
     * Fills only id, name, image and last activity text; connection id, role, area and the removal
     * flags are left as MemberView sets them.
     */
    private MembersViewHelperNew.MemberView mapMember(EventMemberData eventData) {
        MembersViewHelperNew.MemberView memberView = new MembersViewHelperNew.MemberView();
        memberView.id = eventData.member.id;
        memberView.name = eventData.member.name;
        memberView.img = eventData.member.img;
        memberView.lastActivityText = eventData.member.last_activity;
        return memberView;
    }

    /**
     * Builds an active member row from the channel manager's user, including the removal and role
     * flags computed from channelData.
     */
    private MembersViewHelperNew.MemberView mapMember(FilteredChannelUser channelUser) {
        MembersViewHelperNew.MemberView memberView = new MembersViewHelperNew.MemberView();
        memberView.id = channelUser.user_id;
        memberView.img = channelUser.getUserImg();
        memberView.connectionId = channelUser.getConnectionID();
        memberView.name = channelUser.getUserName();
        memberView.lastActivity = channelUser.getEntranceTime();
        memberView.role = channelUser.getRole();
        memberView.isRemovable = canBeRemoved(memberView);
        memberView.isRoleChangeable = canBeChangedRole(memberView);
        // The user's own row shows a fixed label; others show the distance with " km" appended,
        // e.g. "2.5" becomes "2.5 km", or nothing when there is no distance.
        if (channelUser.isCurrentUser) {
            memberView.area = getString(R.string.it_is_you);
        } else {
            String dist = channelUser.getDistanceString();
            memberView.area = !TextUtils.isEmpty(dist) ? dist + " km" : "";
        }
        return memberView;
    }

    private boolean canBeRemoved(MembersViewHelperNew.MemberView memberView) {
        // True only with full access, for someone other than the current user, in a private
        // channel.
        return isFullAccess && memberView.id != currentUserId && ChannelBaseData.TYPE_PRIVATE.equals(channelData.type);
    }

    private boolean canBeChangedRole(MembersViewHelperNew.MemberView memberView) {
        // RoleProcessor compares the user's role in this channel with the member's role; the
        // user's own row is always excluded.
        return RoleProcessor.canChangedRole(channelData.role, memberView.role) && memberView.id != currentUserId;
    }

    protected void showAdding(EventMemberData eventData) {
        // The dialog gets eventResultListener, so any decision made in it reloads the pending
        // section.
        EventDialog eventDialog = new EventDialog(getActivity(), eventData.event, dataProvider, sessionProvider,
                eventResultListener);
        eventDialog.show();
    }

    protected void onRemoveUserClick(MembersViewHelperNew.MemberView memberView) {
        // The dialog receives the removable flag and both roles, plus the channel and member ids
        // it acts on.
        ChangeRoleDialog changeRoleDialog = new ChangeRoleDialog(getActivity(), memberView.isRemovable, channelData.role,
                memberView.role,
                channelData.id, memberView.id,
                dataProvider, sessionProvider, channelsDataProvider, null);
        changeRoleDialog.show();
    }

    public void showProfile(MembersViewHelperNew.MemberView memberView) {
        Bundle params = FragmentUserProfile.buildArgs(channelData, memberView);
        FragmentUserProfile newFragment = new FragmentUserProfile();
        newFragment.setArguments(params);
        // Shows the profile as a dialog fragment under the tag "dlg1".
        newFragment.show(getFragmentManager(), "dlg1");
    }

    private void updateVoice(long id, String connectionId) {
        // Both fields are stored before the refresh so getChildView recomputes every row's
        // highlight from the new speaker.
        currentVoiceId = id;
        this.connectionId = connectionId;
        refreshList();
    }

    public long getCurrentVoiceId() {
        return currentVoiceId;
    }

    private void refreshList() {
        // The adapter is null until onViewCreated; updates before then only change the backing
        // lists, which the adapter shows once built.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void updateEvents() {
        eventProcessor.updateEvents();
    }

    @Override
    public void onNewEventCount(int count) {

    }

    @Override
    public void onEvents(List<EventData> eventDatas) {
    }

    @Override
    public void onEventCountChanged(int count) {
        // Any change in the event count triggers a reload of this channel's pending members.
        updatePendings(channelData.id);
    }

    @Override
    public void onUserTalking(long talkStartTime) {

    }

    @Override
    public void onUserTalkCompleted() {

    }

    @Override
    public void onStreamError(Throwable e) {

    }

    @Override
    public void onMemberTalking(UserAudio userAudio) {
        // The speaker's connection id lets getChildView skip rows of the same user on another
        // connection.
        updateVoice(userAudio.user_id, userAudio.getConnectionID());
    }

    @Override
    public void onMemberTalkCompleted(UserAudio userAudio) {
        // -1 and null clear the highlight from every row.
        updateVoice(-1, null);
    }

    @Override
    public void onChannelConnected(Channel channel, ChannelUser user, Bundle extraData, long connectionTime) {
        // On each channel connection the pending section is reloaded, but only for full-access
        // channels.
        if (isFullAccess) {
            updatePendings(channel.id);
        }
    }

    @Override
    public void onChannelUsers(Channel channel, FilteredChannelUser[] users) {
        // Also called directly from onStart; rebuilds the active section in place, keeping the
        // order of the users array.
        List<ItemWrapper<?>> activeMemberList = ((List<ItemWrapper<?>>) activeMembers.getData());
        activeMemberList.clear();
        for (int i = 0; i < users.length; i++) {
            FilteredChannelUser channelUser = users[i];
            MembersViewHelperNew.MemberView memberView = mapMember(channelUser);
            ItemWrapper<MembersViewHelperNew.MemberView> itemWrapper =
                    new ItemWrapper<>(TYPE_MEMBER, memberView);
            activeMemberList.add(itemWrapper);
        }
        refreshList();
    }

    @Override
    public void onChannelDisconnected(Channel channel, ChannelManager.DisconnectionReason reason) {

    }

    @Override
    public void onChannelConnectionError(Throwable error) {

    }

    @Override
    public void onChannelReconnection(Channel channel) {

    }

    @Override
    public void onFilterChanged() {

    }

    /**
     * Always true, so getGroupView depends only on the group count and the pending section's size.
     */
    private boolean showGroupViews() {
        return true;
    }

    /**
     * Carries both the display data and the event record for a pending row: getChildView reads
     * memberView, while a click passes eventMemberData to the event dialog.
     */
    public static class EventMemberContainer {
        public MembersViewHelperNew.MemberView memberView;
        public EventMemberData eventMemberData;

        public EventMemberContainer(MembersViewHelperNew.MemberView memberView, EventMemberData eventMemberData) {
            this.memberView = memberView;
            this.eventMemberData = eventMemberData;
        }
    }
}
