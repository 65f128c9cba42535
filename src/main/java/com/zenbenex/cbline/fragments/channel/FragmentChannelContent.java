/*
 * Shows one channel as a tab pager with talk, members, an optional map and message history, and
 * every tab gets the same arguments bundle that carries the channel data. onAttach reads that data
 * and builds the area filter presenter, and onViewCreated builds the tabs. onStart registers for
 * channel events, asks for channel data and rebuilds the tabs if map availability has changed.
 * onStop undoes that registration and cancels any pending server requests. The menu handles
 * leaving the channel, toggling favorite and inviting members, while member counts and area
 * choices feed the members tab title and the distance filter.
 */
package com.zenbenex.cbline.fragments.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenbenex.cbline.AdsProcessor;
import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.activities.ActivitySubEvented;
import com.zenbenex.cbline.adapters.ViewPagerAdapter;
import com.zenbenex.cbline.appimpl.AppSessionProvider;
import com.zenbenex.cbline.appimpl.SilentErrorHandler;
import com.zenbenex.cbline.appimpl.ToastedErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.domain.models.AreaData;
import com.zenbenex.cbline.domain.models.ChannelBaseData;
import com.zenbenex.cbline.domain.models.ChannelData;
import com.zenbenex.cbline.domain.models.CreateChannelData;
import com.zenbenex.cbline.fragments.Consts;
import com.zenbenex.cbline.fragments.FragmentInviteMember;
import com.zenbenex.cbline.fragments.TalkListener;
import com.zenbenex.cbline.fragments.utils.ChannelProcessingHelper;
import com.zenbenex.cbline.fragments.utils.FilterAreaPresenter;
import com.zenbenex.cbline.talk_engine.handlers.ChannelManager;
import com.zenbenex.cbline.talk_engine.model.Channel;
import com.zenbenex.cbline.talk_engine.model.ChannelUser;
import com.zenbenex.cbline.talk_engine.model.FilteredChannelUser;
import com.google.android.material.tabs.TabLayout;

import ru.nortevel.cbline.R;

/**
 * Talk start and stop go straight to the talk engine, and among the channel events only the member
 * list is handled.
 */
public class FragmentChannelContent
        extends Fragment
        implements TalkListener, FilterAreaPresenter.AreaFilterListener, ChannelManager.ChannelListener {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Results that come back with this request code carry channel data in the intent, and the
     * result code chooses between update and removal.
     */
    public static final int REQUEST_CODE = 777;
    /**
     * Starts the invite picker, and an invitation is sent only when it returns RESULT_OK with a
     * member id.
     */
    public static final int INVITE_REQUEST_CODE = 555;
    private ChannelManager channelManager;
    /**
     * Index of the members tab; setupViewPager always sets it to 1 because members is always the
     * second tab added.
     */
    private int membersTabPosition;
    private ChannelProcessingHelper channelProcessingHelper;
    private ChannelData channelData;
    /**
     * Last member count from onChannelUsers; zero leaves the tab title without a count.
     */
    private long memberCount = 0;
    /**
     * Whether the map tab is included; it needs both the map setting and platform support, and
     * onStart checks it again.
     */
    private boolean isMapEnabled = false;
    /**
     * Captured in onPrepareOptionsMenu so that channel edits can update it later; it stays null
     * until the menu is prepared, and setupChannelForm skips the update then.
     */
    private MenuItem favoriteMenuItem;
    private FilterAreaPresenter filterPresenter;
    private SessionProvider sessionProvider;
    private DataProvider dataProvider;
    /**
     * Pending requests are kept so that onStop, or a new invite, can cancel them before their
     * callbacks run.
     */
    private ProviderRequest favoriteRequest;
    private ProviderRequest inviteMemberRequest;
    private AdsProcessor adsProcessor;
    /**
     * Set while the pager is built; a direct channel hides the invite menu item.
     */
    private boolean isDirectChannel;
    private int remoteMemberCount;
    private boolean needConnecting = false;

    /**
     * Both collaborators come from the application singleton here, so they exist before any
     * lifecycle method runs.
     */
    public FragmentChannelContent() {
        channelManager = ApplicationCBLine.getInstance().getTalkEngine().getChannelManager();
        adsProcessor = ApplicationCBLine.getInstance().getAdsProcessor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmt_tabs_content_wide, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager = view.findViewById(R.id.viewpager);
        tabLayout = view.findViewById(R.id.tabs);
        needConnecting = true;
        isMapEnabled = FragmentChannelMap.isMapEnabled(getActivity()) && ApplicationCBLine.isMapsSupported(getActivity());
        // setup tabs
        updateTabs();

        adsProcessor.showBannerView(getActivity());

    }

    /**
     * The rebuild is posted to the tab layout's queue, so it runs after the current pass, and by
     * then the fragment may be detached, hence the isAdded check.
     */
    public void updateTabs() {
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    setupViewPager(viewPager);
                    tabLayout.setupWithViewPager(viewPager);
                }

            }
        });
    }

    /**
     * Reuses any existing adapter but clears it, then reads the channel data again from the
     * arguments, so data written by sendChannelUpdated is picked up. With the map enabled the tabs
     * are talk, members, map and messages (4); without it there are 3, and members stays at index
     * 1.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = (ViewPagerAdapter) viewPager.getAdapter();
        if (adapter == null) {
            adapter = new ViewPagerAdapter(getChildFragmentManager());
        }
        adapter.clear();
        isDirectChannel = false;
        Bundle bundle = getArguments();
        if (bundle != null) {
            channelData = (ChannelData) bundle.getSerializable(Consts.CHANNEL_DATA);
            if (channelData != null && channelData.type.equals(ChannelBaseData.TYPE_DIRECT)) {
                isDirectChannel = true;
            }
        }


        adapter.addFragment(new FragmentChannelTalk(), getString(R.string.talk), bundle);
        adapter.addFragment(new FragmentMembersWrapper(), getString(R.string.members), bundle);
        if (isMapEnabled) {
            adapter.addFragment(new FragmentMapWrapper(), getString(R.string.map), bundle);
        }
        adapter.addFragment(new FragmentHistoryWrapper(), getString(R.string.messages), bundle);
        membersTabPosition = 1;

        viewPager.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Tabs are rebuilt only when map availability differs from the value used for the current
        // tabs, so an ordinary restart keeps the pager as it is.
        boolean newMapEnabled = FragmentChannelMap.isMapEnabled(getActivity()) && ApplicationCBLine.isMapsSupported(getActivity());
        if (isMapEnabled != newMapEnabled) {
            isMapEnabled = newMapEnabled;
            updateTabs();
        }

        // A new helper is made on each start and unregistered in onStop. Only edits are acted on:
        // they replace channelData and refresh the favorite check state.
        channelProcessingHelper = new ChannelProcessingHelper(getContext(), new ChannelProcessingHelper.EventsListener() {
            @Override
            public void onChannelRemoved(ChannelData channel) {

            }

            @Override
            public void onChannelEdited(ChannelData channel) {
                if (channel != null) {
                    channelData = channel;
                    setupChannelForm(channelData);
                }
            }

            @Override
            public void onChannelNew(ChannelData channel) {

            }
        });
        // The listener is added before channel data is requested, so any callbacks that the
        // request triggers can reach this fragment.
        channelManager.addChannelListener(this);
        channelManager.getChannelData();

        needConnecting = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors onStart, and both requests are cancelled so that their responses do not touch a
        // stopped fragment.
        channelManager.removeChannelListener(this);
        channelProcessingHelper.unregister();
        cancelInvitationRequest();
        cancelFavoriteRequest();
    }

    private void cancelFavoriteRequest() {
        if (favoriteRequest != null) {
            favoriteRequest.cancel();
        }
    }

    @Override
    public void onTalkStart() {
        ApplicationCBLine.getInstance().getTalkEngine().startTalk();
    }

    @Override
    public void onTalkStop() {
        ApplicationCBLine.getInstance().getTalkEngine().stopTalk();
    }

    private void setTitle(CharSequence title) {
        getActivity().setTitle(title);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);


        dataProvider = ApplicationCBLine.getInstance().getDataProvider();
        sessionProvider = new AppSessionProvider(getActivity());

        Bundle bundle = getArguments();

        if (bundle != null) {
            channelData = (ChannelData) bundle.getSerializable(Consts.CHANNEL_DATA);
            // The filter presenter exists only when arguments were supplied.
            filterPresenter = new FilterAreaPresenter(context, channelData, this);
        }

    }

    /**
     * With memberCount 5 the tab reads "Members (5)"; with 0 it shows the plain title. getTabAt
     * can return null before the posted tab setup has run.
     */
    private void refreshTabs() {
        if (!isAdded() || membersTabPosition < 0) {
            return;
        }

        String membersTitle = getString(R.string.members);
        if (memberCount > 0) {
            membersTitle += " (" + memberCount + ")";
        }
        TabLayout.Tab tab = tabLayout.getTabAt(membersTabPosition);
        if (tab != null) {
            tab.setText(membersTitle);
        }
    }

    public void disconnect() {
        ApplicationCBLine.getInstance().getTalkEngine().disconnect();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.channel, menu);

        // The filter presenter adds its own items to the inflated channel menu.
        filterPresenter.onCreateOptionsMenu(menu);

        MenuItem invite = menu.findItem(R.id.add_user);
        if (invite != null) {
            invite.setVisible(!isDirectChannel);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A handled item returns true; other ids go to the superclass first, then to the filter
        // presenter, and false is returned only when neither handles them.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.exit_channel:
                exitChannel();
                break;
            case R.id.favorite:
                // The item is flipped at once, before the server replies; on error
                // setupChannelForm puts back the state from channelData, which has not changed.
                boolean checked = item.isChecked();
                setFavoriteItemChecked(item, !checked);
                setChannelFavorite(!checked);
                break;
            case R.id.add_user:
                inviteMembers();
                break;
            default:
                if (!super.onOptionsItemSelected(item) && !filterPresenter.onOptionsItemSelected(item)) {
                    result = false;
                }
                break;
        }

        return result;
    }

    private void inviteMembers() {
        ActivitySubEvented.startSubActivityForResult(this, INVITE_REQUEST_CODE, FragmentInviteMember.class.getName(), "invite_to_channel", null, R.string.invite_to_the_channel, 0);
    }

    private void setChannelFavorite(boolean checked) {
        if (channelData != null) {
            // channelData is replaced only when the response contains a channel, and
            // sendChannelUpdated then spreads it.
            favoriteRequest = dataProvider.setChannelFavorite(channelData.id, checked, sessionProvider, new DataProvider.DataListener<CreateChannelData>() {
                @Override
                public void onResponse(CreateChannelData result) {
                    if (result.channel != null) {
                        channelData = result.channel;
                        sendChannelUpdated(channelData);
                    }
                }
            }, new SilentErrorHandler() {
                @Override
                public void onFinallyError() {
                    super.onFinallyError();
                    // The error callback can arrive after the fragment has been detached, and then
                    // the menu is left alone.
                    if (!isAdded()) {
                        return;
                    }
                    setupChannelForm(channelData);
                }
            });
        }
    }

    private void setupChannelForm(ChannelData channel) {
        if (favoriteMenuItem != null && channel != null) {
            setFavoriteItemChecked(favoriteMenuItem, channel.is_favorite);
        }
    }

    /**
     * Broadcasts the change, writes the channel into the arguments so that later tab rebuilds read
     * it, and sets it as the activity result.
     */
    private void sendChannelUpdated(ChannelData channel) {
        ChannelProcessingHelper.sendChannelUpdated(getContext(), channel);
        Bundle bundle = getArguments();
        bundle.putSerializable(Consts.CHANNEL_DATA, channel);

        Intent intent = new Intent();
        intent.putExtra(Consts.CHANNEL_DATA, channel);
        // The same code this fragment handles in onActivityResult.
        getActivity().setResult(Consts.CHANNEL_UPDATE_CODE, intent);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        favoriteMenuItem = menu.findItem(R.id.favorite);
        if (favoriteMenuItem != null) {
            if (channelData != null) {
                setFavoriteItemChecked(favoriteMenuItem, channelData.is_favorite);
            }
        }
    }

    private void setFavoriteItemChecked(MenuItem favoriteItem, boolean checked) {
        favoriteItem.setChecked(checked);
        // Sets the selector drawable to the checked or empty state and uses its current frame as
        // the icon, so the icon follows the item's check state.
        StateListDrawable stateDrawable = (StateListDrawable) getResources().getDrawable(R.drawable.ic_action_favorite_selector);

        int[] checkedState = favoriteItem.isChecked() ? new int[]{android.R.attr.state_checked} : new int[]{android.R.attr.state_empty};
        stateDrawable.setState(checkedState);
        favoriteItem.setIcon(stateDrawable.getCurrent());

        // The title names the action that tapping the item will perform next: remove from
        // favorites when checked, add when not.
        favoriteItem.setTitle(favoriteItem.isChecked() ? R.string.favorites_remove : R.string.favorites_add);
    }

    /**
     * Disconnects from the talk engine first, and closes the screen only when the parent fragment
     * is a FragmentChannel.
     */
    private void exitChannel() {
        disconnect();
        Fragment parent = getParentFragment();
        if (parent != null && parent instanceof FragmentChannel) {
            ((FragmentChannel) parent).closeScreen();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the options menu callbacks of this fragment are not invoked.
        setHasOptionsMenu(true);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both cases are posted to a Handler on the current looper, so the work runs in a later
        // message instead of inside the result callback.
        if (requestCode == REQUEST_CODE && data != null) {
            final ChannelData channel = (ChannelData) data.getSerializableExtra(Consts.CHANNEL_DATA);

            Handler handler = new Handler();
            switch (resultCode) {
                case Consts.CHANNEL_UPDATE_CODE:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendChannelUpdated(channel);
                        }
                    });
                    break;
                case Consts.CHANNEL_REMOVE_CODE:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // After a removal is broadcast, the talk engine connection is dropped.
                            ChannelProcessingHelper.sendChannelRemoved(getContext(), channel);
                            disconnect();
                        }
                    });
                    break;
            }

        }

        if (resultCode == Activity.RESULT_OK && requestCode == INVITE_REQUEST_CODE && data != null) {
            // -1 is the default for a missing member id, so no invitation is sent in that case.
            long userId = data.getLongExtra(Consts.MEMBER_ID, -1);
            if (userId != -1L) {
                inviteMemberToTheChannel(channelData.id, userId);
            }
        }
    }

    /**
     * Cancels any earlier invite so that only one stays pending; on success the server's message
     * is shown as a long toast.
     */
    private void inviteMemberToTheChannel(long channelId, long userId) {

        cancelInvitationRequest();

        inviteMemberRequest = dataProvider.inviteMember(userId, channelId, sessionProvider, new DataProvider.DataListener<String>() {
            @Override
            public void onResponse(String message) {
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

    private void setDistance(float distance) {
        // The float coverage is truncated to an int, so 1500.7 becomes 1500.
        channelManager.setDistanceFilter((int) distance);
    }

    //// FilterAreaPresenter.AreaFilterListener

    @Override
    public void onAreaFilter(AreaData data) {
        setDistance(data.coverage);
    }
    //// ChannelManager.ChannelListener

    @Override
    public void onChannelConnected(Channel channel, ChannelUser channelUser, Bundle args, long connectionTime) { }

    @Override
    public void onChannelConnectionError(Throwable throwable) { }

    @Override
    public void onChannelUsers(Channel channel, FilteredChannelUser[] membersList) {
        // Counts the entries in the filtered members array and updates the members tab title with
        // that number.
        memberCount = membersList.length;
        refreshTabs();
    }

    @Override
    public void onChannelDisconnected(Channel channel, ChannelManager.DisconnectionReason reason) { }

    @Override
    public void onChannelReconnection(Channel channel) { }

    @Override
    public void onFilterChanged() { }
}
