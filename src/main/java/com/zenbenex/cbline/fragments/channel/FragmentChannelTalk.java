/*
 * Runs the push-to-talk screen for one channel. It reads ChannelData from the fragment arguments,
 * ties a hold-to-talk button to the app's talk engine, and turns channel and talk callbacks into
 * UI state. From onStart to onStop it listens to the engine's channel manager and talk manager:
 * connection events enable or disable the talk button, the wave animates while the local user
 * talks, and a label names a member who is talking. When the user is alone and the profile of
 * another listed user has loaded, an invite button is shown; the profile and invitation requests
 * are cancelled in onStop.
 */
package com.zenbenex.cbline.fragments.channel;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.RoleProcessor;
import com.zenbenex.cbline.activities.ActivitySubEvented;
import com.zenbenex.cbline.appimpl.AppSessionProvider;
import com.zenbenex.cbline.appimpl.SilentErrorHandler;
import com.zenbenex.cbline.appimpl.ToastedErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.domain.models.ChannelBaseData;
import com.zenbenex.cbline.domain.models.ChannelData;
import com.zenbenex.cbline.domain.models.MemberProfile;
import com.zenbenex.cbline.fragments.Consts;
import com.zenbenex.cbline.talk_engine.handlers.ChannelManager;
import com.zenbenex.cbline.talk_engine.handlers.TalkManager;
import com.zenbenex.cbline.talk_engine.model.Channel;
import com.zenbenex.cbline.talk_engine.model.ChannelUser;
import com.zenbenex.cbline.talk_engine.model.FilteredChannelUser;
import com.zenbenex.cbline.talk_engine.model.UserAudio;

import java.util.List;

import ru.nortevel.cbline.R;

public class FragmentChannelTalk extends Fragment implements ChannelManager.ChannelListener, TalkManager.TalkManagerListener {
    /**
     * Request code used when opening the channel settings sub-activity from
     * onChannelSettingsClick.
     */
    public static final int REQUEST_CODE = 777;
    public static final String CHANNEL_EDITED = "channel_edited";
    public static final int INVITE_REQUEST_CODE = 555;

    /**
     * Set from the arguments in onViewCreated; setTalkButtonEnabled reads its role_id, so it has
     * to be non-null whenever that runs.
     */
    private ChannelData channelData;

    /**
     * Bound to the looper of the thread that constructs the fragment; it carries the delayed
     * enable from onStart and the delayed label hides.
     */
    private Handler handler = new Handler();
    /**
     * True when the channel has at most one user; together with memberProfile it decides whether
     * the invite button shows.
     */
    private boolean isUserAlone;
    private View wave;
    private TextView voiceName;
    private View talk;
    private Button inviteButton;
    /**
     * Kept so onStop can cancel the request.
     */
    private ProviderRequest memberProfileRequest;
    private MemberProfile memberProfile;
    private ProviderRequest inviteMemberRequest;
    private SessionProvider sessionProvider;
    private DataProvider dataProvider;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmt_talk, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View channelSettingsView = view.findViewById(R.id.channelSettings);
        channelSettingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onChannelSettingsClick();
            }
        });
        // Hidden by default and shown below only for full access on a channel that is not direct.
        channelSettingsView.setVisibility(View.GONE);

        inviteButton = view.findViewById(R.id.invite);
        // Stays hidden until the user is alone and a member profile has loaded.
        inviteButton.setVisibility(View.GONE);

        view.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onExitClick();
            }
        });

        wave = view.findViewById(R.id.wave);
        // Once laid out, make the wave twice as wide as its measured width
        view.post(new Runnable() {
            @Override
            public void run() {
                // Posting defers this until after layout, when getWidth is no longer 0; a measured
                // width of 300 px becomes 600.
                int width = wave.getWidth();
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) wave.getLayoutParams();
                layoutParams.width = width * 2;
                wave.setLayoutParams(layoutParams);
            }
        });
        // INVISIBLE rather than GONE keeps the wave's layout space.
        wave.setVisibility(View.INVISIBLE);

        voiceName = view.findViewById(R.id.voiceName);
        voiceName.setVisibility(View.INVISIBLE);

        talk = view.findViewById(R.id.talk);
        // Stays disabled until onStart's delayed check or onChannelConnected finds the channel
        // connected.
        talk.setEnabled(false);
        ((ViewGroup)talk.getParent()).requestDisallowInterceptTouchEvent(true);
        // Android calls an OnTouchListener only while the view is enabled, so
        // setTalkButtonEnabled(false) is what stops a new talk from starting; the parent is also
        // told not to intercept, so a scrolling container cannot steal the press.
        talk.setOnTouchListener(new View.OnTouchListener() {
            private Rect rect;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                ((ViewGroup)view.getParent()).requestDisallowInterceptTouchEvent(true);
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                        onTalkStart();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        onTalkStop();
                        break;
                }
                // Consuming every event, including ACTION_DOWN, is what makes ACTION_UP (or
                // ACTION_CANCEL, when the system takes the gesture away) reach this listener and
                // stop the talk.
                return true;
            }
        });

        Bundle args = getArguments();
        if (args != null) {
            // getSerializable returns null when the key is absent, which the next check covers.
            channelData = (ChannelData) args.getSerializable(Consts.CHANNEL_DATA);
            if (channelData != null) {
                // Both access and type must be non-null here, since equals is called on them.
                if (channelData.access.equals(ChannelBaseData.ACCESS_FULL) && !channelData.type.equals(ChannelBaseData.TYPE_DIRECT)) {
                    channelSettingsView.setVisibility(View.VISIBLE);
                }


                if (channelData.meta != null && channelData.meta.users != null) {
                    checkInvitableUser(channelData.meta.users);
                }
            }
        }
    }

    // Loads the profile of the first channel user other than the current one
    private void checkInvitableUser(List<Long> users) {
        // With fewer than two ids there is no second user to look up.
        if (users.size() > 1) {
            long myId = ApplicationCBLine.getInstance().getProfileData().id;
            // -1 marks that no other user was found; for users [5, 9] and myId 5, friendId becomes
            // 9.
            long friendId = -1;
            for (Long userId: users) {
                // The Long unboxes against the primitive myId, so this compares values, not
                // references.
                if (userId != myId) {
                    friendId = userId;
                    break;
                }
            }
            if (friendId != -1) {
                memberProfileRequest = dataProvider.getMemberProfile(friendId, sessionProvider, new DataProvider.DataListener<MemberProfile>() {
                    @Override
                    public void onResponse(final MemberProfile memberProfile) {
                        // The response can arrive after the fragment is detached; returning early
                        // avoids calling getString or touching views without a host.
                        if (!isAdded()) {
                            return;
                        }
                        onMemberProfile(memberProfile);
                    }
                }, new SilentErrorHandler());
            }
        }
    }

    private void onMemberProfile(final MemberProfile profile) {
        memberProfile = profile;
        inviteButton.setText(getString(R.string.invite_friend_, profile.name));
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the channel id and the id of the loaded profile captured by this listener.
                sendInvitation(channelData.id, profile.id);
            }
        });
        checkInviteButtonVisibility();
    }

    private void setUserAlone(boolean userAlone) {
        isUserAlone = userAlone;
        checkInviteButtonVisibility();
    }

    void checkInviteButtonVisibility() {
        // Both conditions are needed: alone with no profile, or a profile with others present,
        // leaves it GONE.
        int visibility = isUserAlone && memberProfile != null ? View.VISIBLE : View.GONE;
        inviteButton.setVisibility(visibility);
    }

    private void sendInvitation(long channelId, final long userId) {
        // Only one invitation request is kept; starting a new one cancels the previous. Disabling
        // the button blocks repeat taps while it runs; a failure or a cancel enables it again.
        cancelInvitationRequest();
        inviteButton.setEnabled(false);
        inviteMemberRequest = dataProvider.inviteMember(userId, channelId, sessionProvider, new DataProvider.DataListener<String>() {
            @Override
            public void onResponse(String response) {
                // On success the button is enabled again but hidden, since the invitation has been
                // sent.
                inviteButton.setEnabled(true);
                inviteButton.setVisibility(View.GONE);
                Toast.makeText(getActivity(), response, Toast.LENGTH_LONG).show();
            }
        }, new ToastedErrorHandler(getActivity()) {
            @Override
            public void onFinallyError() {
                super.onFinallyError();
                // Runs after the base handler's own error handling, so a failed invite can be
                // retried.
                inviteButton.setEnabled(true);
            }
        });
    }

    private void cancelInvitationRequest() {
        if (inviteMemberRequest != null) {
            inviteMemberRequest.cancel();
            // Re-enabled because the cancelled request was the one that disabled it.
            inviteButton.setEnabled(true);
        }
    }

    private void cancelMemberProfileRequest() {
        if (memberProfileRequest != null) {
            memberProfileRequest.cancel();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set in onAttach, which comes before onViewCreated, so checkInvitableUser already has
        // both providers.
        dataProvider = ApplicationCBLine.getInstance().getDataProvider();
        sessionProvider = new AppSessionProvider(getActivity());
    }

    public void setWaveVisibility(boolean visible) {
        if (visible) {
            Animation translateAnim = AnimationUtils.loadAnimation(getContext(), R.anim.wave_translate);
            Animation alphaAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
            alphaAnim.setDuration(200);

            // false means each child animation keeps its own interpolator; the fade is shortened
            // to 200 ms above.
            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(translateAnim);
            animationSet.addAnimation(alphaAnim);

            wave.setAnimation(animationSet);
            wave.setVisibility(View.VISIBLE);
        } else {
            // Clearing stops a running translate before the wave is hidden.
            wave.clearAnimation();
            wave.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered here and removed in onStop, so no engine callbacks reach a stopped fragment.
        ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().addChannelListener(this);
        ApplicationCBLine.getInstance().getTalkEngine().getTalkManager().addTalkManagerListener(this);

        FilteredChannelUser[] users = ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().getChannelUsers();
        // With a null array the alone flag keeps its previous value.
        if (users != null) {
            setUserAlone(users.length <= 1);
        }

        voiceName.setVisibility(View.INVISIBLE);

        // After 500 ms the button is enabled only if already connected; otherwise
        // onChannelConnected enables it. onMemberTalking can remove this task before it runs.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isConnected = ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().isConnected();
                if (isConnected) {
                    setTalkButtonEnabled(true);
                }
            }
        }, 500);
    }

    public void setTalkButtonEnabled(boolean enabled) {
        // Enabling also needs the role to allow sending; with enabled true and a role that cannot
        // send, the button stays disabled.
        boolean canSendMessage = RoleProcessor.canSendMessage(channelData.role_id);
        talk.setEnabled(enabled && canSendMessage);
    }

    @Override
    public void onStop() {
        super.onStop();

        ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().removeChannelListener(this);
        ApplicationCBLine.getInstance().getTalkEngine().getTalkManager().removeTalkManagerListener(this);

        // Both requests are cancelled so their callbacks do not act on a stopped screen.
        cancelInvitationRequest();
        cancelMemberProfileRequest();
    }

    protected void onTalkStop() {
        ApplicationCBLine.getInstance().getTalkEngine().stopTalk();
    }

    protected void onTalkStart() {
        ApplicationCBLine.getInstance().getTalkEngine().startTalk();
    }

    protected void onExitClick() {
        ApplicationCBLine.getInstance().getTalkEngine().disconnect();
    }

    protected void onChannelSettingsClick() {
        // Passes this fragment's own arguments, so the settings screen gets the same channel data;
        // the parent fragment is handed over with REQUEST_CODE.
        ActivitySubEvented.startSubActivityForResult(
                getParentFragment(),
                REQUEST_CODE,
                FragmentChannelSettings.class.getName(),
                "new_channel",
                getArguments(),
                R.string.channel_settings, 0);
    }

    @Override
    public void onStreamError(Throwable error) {
        // The label hides after the usual delay while the wave stops at once.
        hideVoiceInfo();
        setWaveVisibility(false);
    }

    @Override
    public void onChannelConnectionError(Throwable error) {

    }

    private void hideVoiceInfo() {
        // The 200 ms delay can be removed by onMemberTalking, so if another member starts talking
        // within that time the label does not flicker off; isAdded guards a task that runs after
        // detach.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    voiceName.setVisibility(View.INVISIBLE);
                }
            }
        }, 200);
    }

    @Override
    public void onUserTalking(long talkStartTime) {
        // Pressed state mirrors the engine's report that the local user is talking.
        talk.setPressed(true);
        setWaveVisibility(true);
    }

    @Override
    public void onUserTalkCompleted() {
        talk.setPressed(false);
        setWaveVisibility(false);
    }

    @Override
    public void onMemberTalking(UserAudio talkingUser) {
        // Removes every pending task on the handler: any queued label hide and the delayed enable
        // from onStart.
        handler.removeCallbacksAndMessages(null);

        voiceName.setText(talkingUser.getUserName());
        voiceName.setVisibility(View.VISIBLE);

        // Local talking is blocked while another member speaks.
        setTalkButtonEnabled(false);
    }

    @Override
    public void onMemberTalkCompleted(UserAudio talkingUser) {
        hideVoiceInfo();

        // Enabling again still depends on the role check in setTalkButtonEnabled.
        setTalkButtonEnabled(true);
    }

    @Override
    public void onChannelConnected(Channel channel, ChannelUser self, Bundle args, long connectionTime) {
        setTalkButtonEnabled(true);
        Log.e("onConnected", "onConnected");
    }

    @Override
    public void onChannelUsers(Channel channel, FilteredChannelUser[] filteredChannelUsers) {
        // One user or none counts as alone; with one user and a loaded profile the invite button
        // appears.
        setUserAlone(filteredChannelUsers.length <= 1);
    }

    @Override
    public void onFilterChanged() {

    }

    @Override
    public void onChannelReconnection(Channel channel) {
        // Disabled until a later onChannelConnected enables it.
        setTalkButtonEnabled(false);
    }

    @Override
    public void onChannelDisconnected(Channel channel, ChannelManager.DisconnectionReason reason) {
        hideVoiceInfo();
        // After a disconnect the button stays disabled until the channel connects again.
        setTalkButtonEnabled(false);
    }
}
