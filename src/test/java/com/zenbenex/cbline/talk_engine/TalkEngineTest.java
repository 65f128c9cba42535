/*
 * Exercises the talk engine, partly inside a Robolectric app and partly with its lower layers on
 * their own. Inside the app it covers rejoining a channel after a network is lost, presence
 * reports stopping once the app is closed, and the beep player being released on a muted phone. On
 * their own it covers the socket reader's close report, a talk starting again after a failed
 * start, a retried upload being closed once, and the playback head being turned into milliseconds.
 * The app-level tests share talkInHarbour, which fills the app and harbour fields, and every test
 * leaves the channel afterwards. The low-level tests build SocketStreamManager, TalkManager,
 * AudioLinkWriterRetry and MP3AudioPlayer directly, against loopback sockets or a fake track.
 */
package com.zenbenex.cbline.talk_engine;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.zenbenex.cbline.AppDriver;
import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.ChannelDriver;
import com.zenbenex.cbline.ChannelListDriver;
import com.zenbenex.cbline.ChannelScreensDriver;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.fragments.channel.FragmentChannelTalk;
import com.zenbenex.cbline.talk_engine.audio.AudioPlayer;
import com.zenbenex.cbline.talk_engine.audio.MP3AudioPlayer;
import com.zenbenex.cbline.talk_engine.handlers.TalkManager;
import com.zenbenex.cbline.talk_engine.llinkprocessing.AudioLinkWriter;
import com.zenbenex.cbline.talk_engine.llinkprocessing.AudioLinkWriterRetry;
import com.zenbenex.cbline.talk_engine.model.UserAudio;
import com.zenbenex.cbline.talk_engine.socket.SocketStreamManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ru.nortevel.cbline.R;
import stubserver.Store;
import stubserver.TalkServer;
import stubserver.VoiceRelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The talk engine under the app: its connection, its sounds, its uploads and its reports. */
public class TalkEngineTest extends AppTestBase {

    /**
     * Set by talkInHarbour; the presence test drives this controller through pause, stop and
     * destroy.
     */
    private ActivityController<ActivityMain> app;
    /**
     * Id of the Harbour channel, set by talkInHarbour; the rejoin test uses it to ask the talk
     * server who is connected there.
     */
    private long harbour;

    @After
    public void leaveTheChannel() {
        ChannelScreensDriver.leave();
    }

    /** A signed-in user opens his channel Harbour; returns its talk screen once connected. */
    private FragmentChannelTalk talkInHarbour() {
        AppDriver.grantDevicePermissions();
        Store.Account me = ChannelListDriver.signedIn(server.store(), "Anna", "+79001112233");
        harbour = server.store().createChannel(me.id, "Harbour", true, 1);
        app = AppDriver.launchMain();
        // Opens Harbour from the list labelled Created, then waits until its talk screen is up.
        return ChannelDriver.waitForTalkScreen(ChannelDriver.openChannel(app.get(), "Created", "Harbour").get());
    }

    @Test
    public void aDroppedChannelIsRejoinedAfterWifiGoesWhileMobileDataStays() {
        talkInHarbour();
        long me = ApplicationCBLine.getInstance().getProfileData().id;
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes sure the shadow network starts out connected, so the loss below is a real change.
        assertTrue(connectivity.getActiveNetworkInfo().isConnected());
        // Iterates over a copy, because a callback may register or unregister while the loop runs.
        // Every callback hears onLost for this one network; nothing reports any other network
        // gone.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks()))
            callback.onLost(ShadowNetwork.newInstance(2));
        ChannelDriver.pass(300);

        // After the reset, the wait passes only once the server again lists this user in Harbour,
        // which needs the app to rejoin by itself.
        TalkServer.get().reset();
        ChannelDriver.waitFor("the channel rejoined", () -> TalkServer.get().connectedUsers(harbour).stream()
                .anyMatch(user -> ((Number) user.get("user_id")).longValue() == me));
    }

    @Test
    public void aSocketStoppedWhileAPacketIsReadReportsItsClose() throws Exception {
        // Port 0 lets the system pick a free loopback port, with a backlog of 1; the 5 second
        // accept timeout keeps a failed start from hanging the test.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            // The packet handler needs the manager it is given to, but the lambda is built before
            // the constructor returns, so a one-element array holds the reference.
            SocketStreamManager[] socket = new SocketStreamManager[1];
            CountDownLatch closed = new CountDownLatch(1);
            // The handler reads the single byte the server sends and then stops the manager from
            // inside packet handling; the test passes only if onConnectionClosed still fires in
            // that case.
            socket[0] = new SocketStreamManager("http://127.0.0.1:" + server.getLocalPort(), in -> {
                in.read();
                socket[0].stop(); // as the app leaves on the packet that it handles
            }, new SocketStreamManager.ConnectionListener() {
                public void onConnectionOpened(SocketStreamManager manager) { }
                public void onConnectionError(SocketStreamManager manager, Throwable e) { }
                public void onConnectionClosed(SocketStreamManager manager) { closed.countDown(); }
            });
            socket[0].start();
            try (Socket client = server.accept()) {
                client.getOutputStream().write(1);
                // If the close is not reported within five seconds, the test fails.
                assertTrue(closed.await(5, TimeUnit.SECONDS));
            }
        }
    }

    @Test
    public void theClosedAppReportsNoMorePresence() {
        talkInHarbour();
        // Takes the activity through pause, stop and destroy as a user closing the app would, and
        // leaves the channel as well.
        app.pause().stop().destroy();
        ChannelScreensDriver.leave();
        // Clears earlier logs so that only reports made after the close are counted.
        ShadowLog.clear();
        // Moves the main looper six minutes ahead, so any timer-driven presence report due in that
        // span would run and log under the FirebaseAnalytics tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().noneMatch(log -> log.msg.contains("user_presence")));
    }

    @Test
    public void theBeepOfAMutedPhoneReleasesItsPlayer() {
        View talk = talkInHarbour().getView().findViewById(R.id.talk);
        // Every media source reports a 300 ms length with no preparation delay, so the beep can
        // prepare and finish on the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        List<MediaPlayer> beeps = new CopyOnWriteArrayList<>();
        // Collects every player that is created; the first one is taken to be the beep's.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(player));
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // A music volume of 0 is what makes the phone muted for this test.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        ChannelDriver.microphoneHears(440);

        ChannelDriver.touch(talk, MotionEvent.ACTION_DOWN);
        // The shadow state END follows release(), so the wait passes only once the beep's player
        // has been released.
        ChannelDriver.waitFor("the beep's player released", () -> !beeps.isEmpty()
                && shadowOf(beeps.get(0)).getState() == ShadowMediaPlayer.State.END);
        ChannelDriver.touch(talk, MotionEvent.ACTION_UP);
        // Waits for the talk to end so that no talk is still running when the test finishes.
        ChannelDriver.waitFor("the talk to end", () -> !ApplicationCBLine.getInstance().getTalkEngine().getTalkManager().isUserTalking());
    }

    @Test
    public void aTalkWithNoStreamToSendToCanBeStartedAgain() throws IOException {
        // Binds a free port and closes it at once, so any later connection to that port is
        // refused.
        int refused;
        try (ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            refused = closed.getLocalPort();
        }
        // No stream is made, then one on a relay that refuses the upload.
        List<UserAudio> streams = new ArrayList<>(Arrays.asList(null,
                new UserAudio(1, 1, "http://127.0.0.1:" + refused + "/streams/1.mp3", "mp3", new HashMap<>())));
        // Built directly rather than through the app, with a provider whose started and ended
        // reports do nothing.
        TalkManager talk = new TalkManager(RuntimeEnvironment.getApplication(), TalkManager.AudioDataFormatMP3, new TalkManager.StreamServiceProvider() {
            @Override
            public UserAudio createUserAudio(long talkStartTime, long receiverId, String formatExt, String streamServiceAddress) {
                return streams.remove(0);
            }

            @Override
            public void sendUserAudioStarted(UserAudio userAudio) {
            }

            @Override
            public void sendUserAudioEnded(UserAudio userAudio) {
            }
        }, null, () -> AudioManager.STREAM_MUSIC);
        talk.setStreamServiceAddress(VoiceRelay.get().dataUrl());
        talk.prepare();
        talk.startTalk();
        // With no stream to send to, the first startTalk must leave the manager not talking;
        // otherwise the second call would find a talk already running.
        assertFalse(talk.isUserTalking());
        talk.startTalk();
        // The second talk gets a stream on the refusing port, and the failed upload has to end it.
        ChannelDriver.waitFor("the refused upload to end the talk", () -> !talk.isUserTalking());
    }

    @Test
    public void anUploadCutOffAndRetriedIsClosedOnce() throws Exception {
        try (ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Accepts each upload, reads its request headers up to the blank line and closes the
            // socket, so every attempt is cut off right after its headers.
            Thread cutter = new Thread(() -> {
                try {
                    while (true) {
                        try (Socket upload = relay.accept()) {
                            BufferedReader request = new BufferedReader(new InputStreamReader(upload.getInputStream()));
                            String line;
                            while ((line = request.readLine()) != null && !line.isEmpty()) {
                                // the headers are read, then the upload is cut off
                            }
                        }
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            });
            // The accept loop ends only when the server socket closes, so it runs as a daemon to
            // keep it from holding the JVM open.
            cutter.setDaemon(true);
            cutter.start();
            AtomicInteger closes = new AtomicInteger();
            // run() is called on the test thread, so every attempt and every close has happened by
            // the time it returns; the test expects exactly one onConnectionClosed, however many
            // attempts are cut off.
            new AudioLinkWriterRetry("http://127.0.0.1:" + relay.getLocalPort() + "/streams/1.mp3", new AudioLinkWriter.ConnectionListener() {
                @Override
                public void processOutputStream(OutputStream os) throws IOException {
                    // Each attempt writes a 64-byte body of zeros.
                    os.write(new byte[64]);
                }

                @Override
                public void onConnectionError(Throwable e) {
                }

                @Override
                public void onConnectionClosed() {
                    closes.incrementAndGet();
                }

                @Override
                public void onResponse(String message) {
                }
            }, 2).run();
            assertEquals(1, closes.get());
        }
    }

    @Test
    public void aMinuteOfSoundIsPlayedForAMinute() throws IOException {
        List<Long> positions = new ArrayList<>();
        MP3AudioPlayer player = new MP3AudioPlayer(() -> AudioManager.STREAM_MUSIC);
        // An empty stream is passed so the player gets its listener without any audio data.
        player.readAudioData(new ByteArrayInputStream(new byte[0]), new AudioPlayer.AudioPlayerListener() {
            @Override
            public void onAudioPlayingPosition(long ms) {
                positions.add(ms);
            }

            @Override
            public void onAudioPlayStarted() {
            }

            @Override
            public void onAudioPlayStopped(boolean isCanceled) {
            }

            @Override
            public void onAudioPlayError(Exception e) {
            }
        });
        // Only getPlaybackHeadPosition matters here. It is overridden to report 44100 * 60 =
        // 2646000 frames, which is 60 seconds at 44100 frames a second.
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 4096, AudioTrack.MODE_STREAM) {
            @Override
            public int getPlaybackHeadPosition() {
                return 44100 * 60;
            }
        };
        // Calls the periodic notification by hand with the fake track; the expected 60000 ms is
        // 2646000 frames / 44100 Hz * 1000.
        player.onPeriodicNotification(track);
        // Runs whatever the player posted to the main looper, so a position delivered there
        // arrives before the check.
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList(60000L), positions);
    }
}
