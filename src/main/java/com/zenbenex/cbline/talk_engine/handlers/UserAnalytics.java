/*
 * Reports the local user's presence and talk time in a channel to Firebase Analytics. Connecting
 * to a channel records the channel, stamps a start time and schedules a main-thread timer that,
 * every five minutes, logs a "user_presence" event with the seconds since the last report and the
 * talk seconds gathered in between, then resets both. The talk start and completion callbacks add
 * each talk's duration to a shared counter that the timer drains. Disconnecting cancels the timer
 * and sends one last partial report. The constructor registers this object with the channel and
 * talk managers, so release() must be called to unregister it.
 */
package com.zenbenex.cbline.talk_engine.handlers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.talk_engine.model.Channel;
import com.zenbenex.cbline.talk_engine.model.ChannelUser;
import com.zenbenex.cbline.talk_engine.model.FilteredChannelUser;
import com.zenbenex.cbline.talk_engine.model.UserAudio;
import com.google.firebase.analytics.FirebaseAnalytics;

public class UserAnalytics implements ChannelManager.ChannelListener, TalkManager.TalkManagerListener {
    public static final String ADS_TYPE_INTERSTITIAL = "interstitial";
    public static final String ADS_TYPE_REWARDED = "rewarded";
    /**
     * Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
     */
    public static final int PRESENCE_DELAY = 1000 * 60 * 5;
    private final FirebaseAnalytics mFirebaseAnalytics;
    private Handler handler;
    /**
     * Wall-clock time of the last presence report, or of the connection if no report has been sent
     * yet.
     */
    private long lastPresenceTime;
    /**
     * Start time of the talk in progress; 0 means no talk is being timed.
     */
    private long lastTalkTime;
    /**
     * Milliseconds of talk added up since the last presence report.
     */
    private long talkTimeCounter;
    /**
     * Set on connect; while it is null, presence reports are skipped but the counters are still
     * reset.
     */
    private Channel channel;

    public UserAnalytics(FirebaseAnalytics mFirebaseAnalytics) {
        this.handler = new Handler(Looper.getMainLooper());
        this.mFirebaseAnalytics = mFirebaseAnalytics;
        ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().addChannelListener(this);
        ApplicationCBLine.getInstance().getTalkEngine().getTalkManager().addTalkManagerListener(this);
    }

    public void release() {
        stopUserPresence();
        ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().removeChannelListener(this);
        ApplicationCBLine.getInstance().getTalkEngine().getTalkManager().removeTalkManagerListener(this);
    }


    /**
     * The interval runs from the previous report to now, and the talk counter is zeroed so each
     * event covers only its own interval. For example, connecting at T and ticking at T+300000
     * with 12500 ms of talk sends presence_time 300 and talk_time 12.
     */
    private void processUserPresenceData() {
        long currentTime = System.currentTimeMillis();
        long presenceTime = currentTime - lastPresenceTime;
        sendUserPresenceData(presenceTime, talkTimeCounter);
        this.lastPresenceTime = currentTime;
        this.talkTimeCounter = 0;
    }

    private void sendUserPresenceData(long presenceTime, long talkTime) {
        if (channel != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("channel_id", channel.id);
            bundle.putString("channel_name", channel.name);
            // Integer division drops partial seconds, so 299999 ms is reported as 299.
            bundle.putInt("presence_time", (int) (presenceTime / 1000));
            bundle.putInt("talk_time", (int) (talkTime / 1000));
            mFirebaseAnalytics.logEvent("user_presence", bundle);
        }
    }

    private void sendUserTalkStartData() {
        // No parameters are attached; the event only marks that a talk started.
        mFirebaseAnalytics.logEvent("user_talking", null);
    }


    /**
     * Posts itself again after each report, so it repeats every PRESENCE_DELAY until it is
     * cancelled.
     */
    Runnable presenceRunnable = new Runnable() {
        @Override
        public void run() {
            processUserPresenceData();
            startUserPresence(PRESENCE_DELAY);
        }
    };

    private void startUserPresence(long presenceDelay) {
        // Cancelling first leaves at most one pending presence runnable, even if the timer is
        // restarted.
        stopUserPresence();
        handler.postDelayed(presenceRunnable, presenceDelay);
    }

    private void stopUserPresence() {
        // A null token removes every callback and message posted to this handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onUserTalking(long talkStartTime) {
        lastTalkTime = System.currentTimeMillis();
        sendUserTalkStartData();
    }

    @Override
    public void onUserTalkCompleted() {
        // A completion without a recorded start adds nothing, and resetting to 0 afterwards stops
        // a second completion from counting the same talk twice.
        if (lastTalkTime > 0) {
            long currentTime = System.currentTimeMillis();
            long talkTime = currentTime - lastTalkTime;
            talkTimeCounter += talkTime;
        }
        lastTalkTime = 0;
    }

    @Override
    public void onMemberTalking(UserAudio userAudio) {

    }

    @Override
    public void onMemberTalkCompleted(UserAudio userAudio) {

    }

    @Override
    public void onFilterChanged() {

    }

    @Override
    public void onStreamError(Throwable error) {

    }

    @Override
    public void onChannelConnected(Channel channel, ChannelUser localUser, Bundle data, long connectionTime) {
        this.channel = channel;
        lastPresenceTime = System.currentTimeMillis();
        // Clears any talk start left over from before this connection.
        lastTalkTime = 0;
        this.startUserPresence(PRESENCE_DELAY);
    }

    @Override
    public void onChannelReconnection(Channel channel) {

    }

    @Override
    public void onChannelConnectionError(Throwable e) {

    }

    @Override
    public void onChannelDisconnected(Channel channel, ChannelManager.DisconnectionReason disconnectionReason) {
        // The timer is cancelled before the final report so it cannot fire again after
        // disconnecting.
        stopUserPresence();
        processUserPresenceData();
    }

    @Override
    public void onChannelUsers(Channel channel, FilteredChannelUser[] filteredChannelUsers) {

    }
}
