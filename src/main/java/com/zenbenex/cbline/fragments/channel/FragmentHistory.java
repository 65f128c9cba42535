/*
 * Shows a channel's recorded audio messages as a list, older ones at the top, and plays them back.
 * Messages come in pages from a MetaDataProvider built on the connection's message server.
 * reloadData clears the list and loads a first page; loadMoreElements prepends pages before
 * lastLoadedMessageId; loadLastMessages appends messages after the list's newest one. Listeners
 * registered in onStart and removed in onStop trigger these loads, and onStop also cancels pending
 * requests and posted runnables. Until premium is activated or a reward video is watched, loading
 * older history on a non-empty list opens a dialog instead. A tap plays one message; a long press
 * plays it and each later one in turn.
 */
package com.zenbenex.cbline.fragments.channel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenbenex.cbline.AdsProcessor;
import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.BillingProcessor;
import com.zenbenex.cbline.appimpl.ToastedErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ErrorProcessor;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.fragments.SwipeRefreshListFragment;
import com.zenbenex.cbline.fragments.premium.PremiumMessagesDialog;
import com.zenbenex.cbline.messages.Toasts;
import com.zenbenex.cbline.net.MetaDataProvider;
import com.zenbenex.cbline.talk_engine.audio.AudioPlayer;
import com.zenbenex.cbline.talk_engine.handlers.ChannelAudioMessageHandler;
import com.zenbenex.cbline.talk_engine.handlers.ChannelManager;
import com.zenbenex.cbline.talk_engine.handlers.TalkManager;
import com.zenbenex.cbline.talk_engine.model.Channel;
import com.zenbenex.cbline.talk_engine.model.ChannelMessageBase;
import com.zenbenex.cbline.talk_engine.model.ChannelServiceMessage;
import com.zenbenex.cbline.talk_engine.model.ChannelUser;
import com.zenbenex.cbline.talk_engine.model.ConnectionData;
import com.zenbenex.cbline.talk_engine.model.FilteredChannelUser;
import com.zenbenex.cbline.talk_engine.model.UserAudio;
import com.zenbenex.cbline.viewhelpers.ChannelMessageBoxViewHelper;
import com.zenbenex.cbline.viewhelpers.OnItemClickListener;
import com.zenbenex.utils.SLog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.nortevel.cbline.R;

public class FragmentHistory extends SwipeRefreshListFragment implements ChannelManager.ChannelListener,
        TalkManager.TalkManagerListener, BillingProcessor.ActivationListener {

    private final TalkManager talkManager = ApplicationCBLine.getInstance().getTalkEngine().getTalkManager();
    /**
     * Shared by every instance; it parses the content of user_audio blocks in mapMemberMessage.
     */
    private static Gson gson = new Gson();
    /**
     * Every load made since the last cancelRequest: loads can overlap, and a reload or onStop
     * cancels them all.
     */
    private List<ProviderRequest> providerRequests = new ArrayList<>();
    /**
     * Channel whose messages are requested. It is set on attach (only when arguments exist) and on
     * each connection. While it is null, every load does nothing.
     */
    private Channel channelData;
    private MessageAdapter messageAdapter;

    /**
     * Backing list of the adapter itself, passed to its constructor, so any change shows after
     * notifyDataSetChanged. Index 0 is the oldest message. It is created in onViewCreated, before
     * any load reads it.
     */
    private List<MemberMessage> memberMessages;
    /**
     * Id of the first message of the latest backward page, used as the starting point of the next
     * one; -1 means none has loaded yet.
     */
    private long lastLoadedMessageId = -1;
    /**
     * Carries the delayed loads, the row refresh ticks and the queued scrolls; onStop removes all
     * of them together.
     */
    private Handler handler = new Handler();
    /**
     * Index in memberMessages of the message a sequential playback is on, or -1. A long press on
     * that same index stops the sequence instead of restarting it.
     */
    private int activeMessagePosition = -1;
    private ChannelManager channelManager = ApplicationCBLine.getInstance().getTalkEngine().getChannelManager();
    private ChannelAudioMessageHandler channelAudioMessageHandler = ApplicationCBLine.getInstance().getTalkEngine().getChannelAudioMessageHandler();
    /**
     * Latest playback started; cancelling it stops the audio and reports a forced stop.
     */
    private TalkManager.PlayerRequest playerRequest;
    /**
     * True between onStart and onStop; selectActiveItem scrolls only then.
     */
    private boolean isStarted;
    /**
     * Passed to every row view. It is set true only when a sequence moves on to its next message,
     * and false whenever a single play or a new sequence starts.
     */
    private boolean showListPlayingView;
    /**
     * Only ever set to true in this class, so once history is unlocked it stays unlocked for this
     * fragment instance.
     */
    private boolean canShowHistory;
    /**
     * The button inside the header row, not the whole header; checkHeaderView hides it once
     * history is unlocked.
     */
    private View header;
    /**
     * Rebuilt by each reloadData that finds a message server; every load is skipped while it is
     * null.
     */
    private MetaDataProvider metaDataProvider;
    private BillingProcessor billingProcessor = ApplicationCBLine.getInstance().getBillingProcessor();
    private AdsProcessor adsProcessor = ApplicationCBLine.getInstance().getAdsProcessor();

    @Override
    public void onChannelConnectionError(Throwable e) {

    }

    @Override
    public void onStreamError(Throwable e) {

    }

    @Override
    public void onUserTalking(long talkStartTime) {

    }

    @Override
    public void onChannelConnected(Channel channel, ChannelUser channelUser, Bundle bundle, long connectionTime) {
        channelData = channel;
        // Fetches up to 100 messages newer than the list's last one, or from -1 when the list is
        // empty.
        loadLastMessages(100);
    }

    @Override
    public void onFilterChanged() {
        reloadData();
    }

    @Override
    public void onChannelDisconnected(Channel channel, ChannelManager.DisconnectionReason reason) {

    }

    @Override
    public void onChannelReconnection(Channel channel) {

    }

    @Override
    public void onChannelUsers(Channel channel, FilteredChannelUser[] channelUsers) {

    }

    @Override
    public void onUserTalkCompleted() {
        getLastMessages();
    }

    @Override
    public void onMemberTalking(UserAudio userAudioMessage) {

    }

    @Override
    public void onMemberTalkCompleted(UserAudio userAudioMessage) {
        getLastMessages();
    }

    private void getLastMessages() {
        // Waits one second after a talk ends, then asks for up to 10 newer messages. The runnable
        // goes through handler, so onStop drops it if it has not run yet.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadLastMessages(10);
            }
        }, 1000);
    }

    private void loadLastMessages(final int loadCount) {
        if (loadCount <= 0) {
            return;
        }


        // Id of the newest message held, -1 when empty; the request is for messages after it.
        final long lastMessageId = memberMessages.size() > 0 ? memberMessages.get(memberMessages.size() - 1).id : -1;
        if (metaDataProvider != null && channelData != null) {
            // Kept in providerRequests so cancelRequest can stop it on reload or onStop.
            providerRequests.add(metaDataProvider.getMessagesAfter(channelData.id, loadCount, lastMessageId, new DataProvider.DataListener<List<ChannelServiceMessage>>() {
                @Override
                public void onResponse(List<ChannelServiceMessage> data) {
                    // Views are touched only while attached, but the response is still merged into
                    // the list.
                    if (isAdded()) {
                        setRefreshing(false);
                        setListShown(true);
                    }

                    // Two loads can overlap (two talks ending close together) and ask for the
                    // same messages, so only those newer than the list's last one are added.
                    long lastId = memberMessages.size() > 0 ? memberMessages.get(memberMessages.size() - 1).id : -1;
                    List<MemberMessage> newMessages = new ArrayList<MemberMessage>();
                    for (ChannelServiceMessage serviceMessage : data) {
                        MemberMessage memberMessage = mapMemberMessage(serviceMessage);
                        if (memberMessage != null && memberMessage.id > lastId) {
                            newMessages.add(memberMessage);
                        }
                    }
                    memberMessages.addAll(newMessages);
                    messageAdapter.notifyDataSetChanged();
                    // Scrolls to the newest message if it is off screen.
                    selectActiveItem(memberMessages.size() - 1);
                }
            }, new ErrorProcessor(new ToastedErrorHandler(getContext()) {
                @Override
                public void onFinallyError() {
                    super.onFinallyError();
                    if (isAdded()) {
                        setRefreshing(false);
                        setListShown(true);
                    }
                }
            })));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle arguments = getArguments();
        if (arguments != null) {
            channelData = channelManager.getChannelData();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lastLoadedMessageId = -1;
        setListShown(false);

        // The header is row 0 of the ListView, so list positions run one ahead of adapter indexes.
        // It is no list item: only its button takes taps, and the item listeners see messages only.
        View header = getLayoutInflater().inflate(R.layout.message_history_header, getListView(), false);
        getListView().addHeaderView(header, null, false);
        // Only this button is kept; checkHeaderView switches its visibility.
        this.header = header.findViewById(R.id.messagesHistory);
        this.header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoadMoreAttempt();
            }
        });

        memberMessages = new ArrayList<>();
        messageAdapter = new MessageAdapter(getContext());
        setListAdapter(messageAdapter);
        setListShown(false);


        if (billingProcessor.isActivated()) {
            canShowHistory = true;
        }

        // The id is used rather than position: ArrayAdapter gives each item its index as id, and
        // the header wrapper passes that on. Example: the first message sits at list position 1
        // and arrives with id 0, so memberMessages.get(0).
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                stopMessagePlayer();
                MemberMessage historyMessage = memberMessages.get((int) id);
                // Plays only the tapped message, with no sequence after it.
                if (!isPlaying) {
                    showListPlayingView = false;
                    playMessage(historyMessage, null);
                }
            }
        });

        // Plays the pressed message and every later one in order; pressing the message already
        // active stops the sequence.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                SLog.d("onItemLongClick", position + " " + id);
                stopMessagePlayer();
                playMessage((int) id);
                return true;
            }
        });

        // A pull down to refresh acts like a tap on the header button.
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onLoadMoreAttempt();
            }
        });

        getListView().setFooterDividersEnabled(false);
        getListView().setDivider(null);

        // Posted so the first load starts after view creation has finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                reloadData();
            }
        });
    }

    /**
     * On activation it unlocks history and fetches 10 older messages; deactivation leaves
     * canShowHistory as it was.
     */
    @Override
    public void onActivationChanged(boolean isActivated) {
        if (isActivated) {
            canShowHistory = isActivated;
            loadMoreElements(lastLoadedMessageId, 10);
        }
        checkHeaderView();
    }

    /**
     * Three cases. When locked and the list has messages, the premium dialog opens. When the list
     * is empty, a full reload runs whether locked or not. Otherwise 10 messages before
     * lastLoadedMessageId are loaded. Example: locked with 2 messages shown gives the dialog.
     */
    private void onLoadMoreAttempt() {
        boolean isListEmpty = memberMessages.size() == 0;
        if (!canShowHistory && !isListEmpty) {
            // No load is started on this path, so the spinner is stopped here.
            setRefreshing(false);
            new PremiumMessagesDialog(new PremiumMessagesDialog.PremiumMessagesClickListener() {
                @Override
                public void onWatchAdsClick() {
                    adsProcessor.showRewardVideo(getActivity(), new AdsProcessor.AdsCallback() {
                        @Override
                        public void onContinue() {
                            // A completed reward video unlocks history only for this fragment
                            // instance.
                            canShowHistory = true;
                            checkHeaderView();
                            loadMoreElements(lastLoadedMessageId, 10);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }

                @Override
                public void onActivatePremiumClick() {
                    showPremiumDialog();
                }
            }).show(getChildFragmentManager(), "premium_messages_dialog");
        } else {
            if (isListEmpty) {
                reloadData();
            } else {
                loadMoreElements(lastLoadedMessageId, 10);
            }
        }
    }

    private void showPremiumDialog() {
        billingProcessor.showActivationDialog(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        setRefreshing(false);
        if (billingProcessor.isActivated()) {
            canShowHistory = true;
        }
        checkHeaderView();
    }

    private void checkHeaderView() {
        if (!canShowHistory) {
            header.setVisibility(View.VISIBLE);
        } else {
            header.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when the connection data holds a non-empty message server. It builds a new
     * provider, empties the list, and loads a first page of 8 when activated or 2 otherwise.
     */
    public void reloadData() {
        if (isAdded()) {
            setListShown(false);
        }

        // Every load still under way is cancelled, so none of them adds to the new list.
        cancelRequest();
        ConnectionData connectionData = ApplicationCBLine.getInstance().getTalkEngine().getClientManager().getConnectionData();
        String message_server = connectionData != null ? connectionData.message_server : null;
        if (!TextUtils.isEmpty(message_server)) {
            metaDataProvider = new MetaDataProvider(message_server);
            memberMessages.clear();
            lastLoadedMessageId = -1;
            loadMoreElements(lastLoadedMessageId, billingProcessor.isActivated() ? 8 : 2);
            checkHeaderView();
        }
    }

    private void cancelRequest() {
        for (ProviderRequest providerRequest : providerRequests) {
            providerRequest.cancel();
        }
        providerRequests.clear();
    }

    private void setListEmpty() {
        setEmptyText(getEmptyText());
        setupEmptyView(getListView().getEmptyView());
    }

    protected CharSequence getEmptyText() {
        return getString(R.string.list_is_empty);
    }

    /**
     * The view's layout params must be FrameLayout.LayoutParams, otherwise the final cast throws.
     * The minimum width is 100 dp, converted to pixels with the display density.
     */
    public static void setupEmptyView(View view) {
        view.setClickable(false);
        view.setMinimumWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, view.getContext().getResources().getDisplayMetrics()));
        view.setBackgroundDrawable(null);
        view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity = Gravity.CENTER;
    }

    /**
     * Asks for count messages before msg_id and prepends the ones that map to rows. When some are
     * dropped, it asks again for that many before the new oldest id. Example: count 10 returns 10,
     * 3 of which are not shown user audio; 7 are added, then 3 more are requested. The chain ends
     * when a page is fully kept or comes back empty, because then loadMore is 0.
     */
    public void loadMoreElements(long msg_id, final int count) {
        if (metaDataProvider != null && channelData != null) {
            providerRequests.add(metaDataProvider.getMessagesBefore(channelData.id, count, msg_id, new DataProvider.DataListener<List<ChannelServiceMessage>>() {
                @Override
                public void onResponse(List<ChannelServiceMessage> data) {
                    if (isAdded()) {
                        setListShown(true);
                        setRefreshing(false);
                    }
                    if (data.size() > 0) {
                        // The first element is taken as the oldest of the page and becomes the
                        // next starting point.
                        lastLoadedMessageId = data.get(0).id;
                    }
                    int messageListSize = onChannelMessages(data);
                    int loadMore = data.size() - messageListSize;
                    if (loadMore > 0) {
                        loadMoreElements(lastLoadedMessageId, loadMore);
                    } else {
                        setRefreshing(false);
                    }
                }
            }, new ErrorProcessor(new ToastedErrorHandler(getContext()) {
                @Override
                public void onFinallyError() {
                    super.onFinallyError();
                    if (isAdded()) {
                        setRefreshing(false);
                        setListShown(true);
                    }
                }
            })));
        }
    }

    /**
     * Maps the page, prepends what maps, and returns how many rows were added. The selection is
     * shifted by that number, so the rows on screen stay in place. Example: first visible position
     * 3 and 5 rows added gives a selection of 8.
     */
    public int onChannelMessages(List<ChannelServiceMessage> messages) {
        List<MemberMessage> newMessages = new ArrayList<MemberMessage>();
        for (ChannelServiceMessage serviceMessage : messages) {
            MemberMessage memberMessage = mapMemberMessage(serviceMessage);
            if (memberMessage != null) {
                newMessages.add(memberMessage);
            }
        }
        int listSize = memberMessages.size();
        memberMessages.addAll(0, newMessages);
        messageAdapter.notifyDataSetChanged();
        if (isAdded() && getView() != null) {
            int newSelection = getListView().getFirstVisiblePosition() + (messageAdapter.getCount() - listSize);
            getListView().setSelectionFromTop(newSelection, 0);
            // An empty list after a load gets the empty view, sized and centred by setupEmptyView.
            if (memberMessages.size() == 0) {
                setListEmpty();
            }
        }
        return newMessages.size();
    }

    /**
     * Returns a row for the first user_audio block whose content parses, or null. It also returns
     * null when channelManager says that audio may not be shown, or when no block qualifies. The
     * row takes its id and timestamp from the service message, and its title, image and
     * description from the audio's params.
     */
    public MemberMessage mapMemberMessage(ChannelServiceMessage serviceMessage) {
        ChannelMessageBase.MessageBlock[] messageBlocks = serviceMessage.message.data;
        if (messageBlocks != null && messageBlocks.length > 0) {
            for (ChannelMessageBase.MessageBlock messageBlock : messageBlocks) {
                String type = messageBlock.type;
                if ("user_audio".equals(type)) {
                    UserAudio userAudioMessage = gson.fromJson(messageBlock.content, UserAudio.class);
                    if (userAudioMessage != null) {
                        boolean canShowUserAudio = channelManager.canShowUserAudio(userAudioMessage);
                        if (!canShowUserAudio) {
                            return null;
                        }
                        MemberMessage memberMessage = new MemberMessage();
                        memberMessage.timestamp = serviceMessage.timestamp;
                        memberMessage.id = serviceMessage.id;
                        Map<String, String> params = userAudioMessage.params;
                        if (params != null) {
                            memberMessage.title = params.get("name");
                            memberMessage.img = params.get("img");
                            memberMessage.desk = params.get("desc");
                        }
                        memberMessage.duration = userAudioMessage.duration;
                        memberMessage.userAudio = userAudioMessage;

                        ChannelUser channelUser = channelManager.getChannelUser();
                        if (channelUser != null) {
                            // Picks the user layout over the member layout in MessageAdapter.
                            memberMessage.isCurrentUser = userAudioMessage.user_id == channelUser.user_id;
                        }
                        return memberMessage;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Redraws all rows after delay, then every 20 seconds; the chain runs until onStop clears
     * handler.
     */
    private void startMessageViewUpdating(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageAdapter.notifyDataSetChanged();
                startMessageViewUpdating(20000);
            }
        }, delay);
    }

    /**
     * One row of the list. isLoading, isPlaying and position (milliseconds played) are updated by
     * the playback callbacks and read when the row is drawn.
     */
    public static class MemberMessage {
        public boolean isPlaying;
        public long position;
        public UserAudio userAudio;
        public long id;
        public long timestamp;
        public String title;
        public String img;
        public String desk;
        public long duration;
        public boolean isCurrentUser;
        public boolean isLoading;
    }

    @Override
    public void onStart() {
        super.onStart();
        billingProcessor.addActivationListener(this);
        channelManager.addChannelListener(this);
        talkManager.addTalkManagerListener(this);
        isStarted = true;
        startMessageViewUpdating(0);
        // Makes again what onStop cancelled: the list when it is empty, else the newer messages.
        if (metaDataProvider != null) {
            if (memberMessages.isEmpty()) {
                reloadData();
            } else {
                loadLastMessages(10);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        billingProcessor.removeActivationListener(this);
        SLog.d("history", "onStop");
        isStarted = false;
        channelManager.removeChannelListener(this);
        talkManager.removeTalkManagerListener(this);
        cancelRequest();
        stopMessagePlayer();
        activeMessagePosition = -1;
        // Removes the refresh ticks, delayed loads and queued scrolls along with any pending
        // reload.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Toggles a sequence from index position. Example: a long press on index 4 while
     * activeMessagePosition is 4 stops it and clears the mark. Otherwise messages 4 to the end are
     * copied into a new list, because a subList view would break once messages are prepended to
     * memberMessages during playback.
     */
    private void playMessage(int position) {
        showListPlayingView = false;
        stopMessagePlayer();
        if (activeMessagePosition != position) {
            List<MemberMessage> messagesFrom = new ArrayList<>();
            messagesFrom.addAll(memberMessages.subList(position, memberMessages.size()));
            playMessageList(position, messagesFrom);
        } else {
            activeMessagePosition = -1;
            messageAdapter.notifyDataSetChanged();
        }
    }

    private void stopMessagePlayer() {
        if (playerRequest != null) {
            playerRequest.cancel();
        }
    }

    /**
     * Marks the row as loading and hands its audio to channelAudioMessageHandler. The callbacks
     * copy the playback state into the row and into isPlaying, then pass each event on to listener
     * when one is given.
     */
    private void playMessage(final MemberMessage memberMessage, final AudioPlayer.AudioPlayerListener listener) {
        memberMessage.isLoading = true;
        messageAdapter.notifyDataSetChanged();
        playerRequest = channelAudioMessageHandler.processUserAudioMessage(memberMessage.userAudio, new AudioPlayer.AudioPlayerListener() {
            @Override
            public void onAudioPlayStopped(boolean isForced) {
                if (listener != null) {
                    listener.onAudioPlayStopped(isForced);
                }
                memberMessage.isLoading = false;
                memberMessage.position = 0;
                memberMessage.isPlaying = false;
                messageAdapter.notifyDataSetChanged();
                isPlaying = false;
            }

            @Override
            public void onAudioPlayError(Exception exception) {
                // An error first counts as a forced stop, which resets the row, then shows the
                // exception message.
                onAudioPlayStopped(true);
                Toasts.showToast(getContext(), exception.getMessage());
                if (listener != null) {
                    listener.onAudioPlayError(exception);
                }
            }

            @Override
            public void onAudioPlayStarted() {
                if (listener != null) {
                    listener.onAudioPlayStarted();
                }
                memberMessage.isLoading = false;
                memberMessage.position = 0;
                memberMessage.isPlaying = true;
                messageAdapter.notifyDataSetChanged();
                isPlaying = true;
            }

            @Override
            public void onAudioPlayingPosition(long millis) {
                if (listener != null) {
                    listener.onAudioPlayingPosition(millis);
                }
                memberMessage.position = millis;
            }
        });
    }

    /**
     * True from the start of a playback until its stop; a tap starts a new single play only while
     * it is false.
     */
    private boolean isPlaying;

    /**
     * Plays the first message, and on a natural stop calls itself with the rest and activePosition
     * + 1. A forced stop ends the sequence and clears activeMessagePosition. After a failing
     * message the sequence still moves on to the next one, through onAudioPlayError.
     */
    private void playMessageList(final int activePosition, final List<MemberMessage> playMessages) {
        SLog.d("playMessage", activePosition + " " + this);
        if (playMessages.size() > 0) {
            final MemberMessage memberMessage = playMessages.get(0);
            final List<MemberMessage> remainingMessages = playMessages.subList(1, playMessages.size());

            activeMessagePosition = activePosition;
            // Posted so the redraw and scroll run on the main thread's next pass.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    messageAdapter.notifyDataSetChanged();
                    selectActiveItem(activePosition);
                }
            });

            playMessage(memberMessage, new AudioPlayer.AudioPlayerListener() {
                @Override
                public void onAudioPlayStarted() {

                }

                @Override
                public void onAudioPlayingPosition(long millis) {

                }

                @Override
                public void onAudioPlayStopped(boolean isForced) {
                    if (playMessages.size() > 0 && !isForced) {
                        showListPlayingView = true;
                        playMessageList(activePosition + 1, remainingMessages);
                    } else {
                        showListPlayingView = false;
                        activeMessagePosition = -1;
                    }
                }

                @Override
                public void onAudioPlayError(Exception exception) {
                    onAudioPlayStopped(false);
                }
            });
        } else {
            activeMessagePosition = -1;
        }
    }

    /**
     * Scrolls only when the item is off screen. Example: index 0 with one header is list position
     * 1, and setSelection runs only if 1 lies outside the visible range.
     */
    private void selectActiveItem(int activePosition) {
        if (isStarted) {
            // activePosition indexes memberMessages; the list's positions count the header too.
            activePosition += getListView().getHeaderViewsCount();
            int firstVisiblePosition = getListView().getFirstVisiblePosition();
            int lastVisiblePosition = getListView().getLastVisiblePosition();
            if (activePosition < firstVisiblePosition || activePosition > lastVisiblePosition) {
                getListView().setSelection(activePosition);
            }
        }
    }

    /**
     * Shows memberMessages directly, with two row types so recycled views match the layout of the
     * current user or of a member.
     */
    public class MessageAdapter extends ArrayAdapter<MemberMessage> implements OnItemClickListener<MemberMessage> {

        public static final int MEMBER_VIEW = 0;
        public static final int USER_VIEW = 1;

        public MessageAdapter(Context context) {
            super(context, R.layout.list_item_channel_message, memberMessages);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            MemberMessage memberMessage = getItem(position);
            return memberMessage.isCurrentUser ? MessageAdapter.USER_VIEW : MessageAdapter.MEMBER_VIEW;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MemberMessage memberMessage = getItem(position);
            View view;
            if (memberMessage.isCurrentUser) {
                view = ChannelMessageBoxViewHelper.getMessageView(R.layout.list_item_channel_message_box_user, convertView, parent, memberMessage, this, showListPlayingView);
            } else {
                view = ChannelMessageBoxViewHelper.getMessageView(R.layout.list_item_channel_message_box, convertView, parent, memberMessage, this, showListPlayingView);
            }
            return view;
        }

        @Override
        public void onItemClick(MemberMessage item) {
            stopMessagePlayer();
            if (!item.isPlaying) {
                showListPlayingView = false;
                playMessage(item, null);
            }
        }
    }
}
