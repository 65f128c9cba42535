/*
 * Drives the talk side of a channel from end to end. The app signs in, owns "Harbour" and talks
 * through the stub TalkServer, while TalkClient instances act as the other users. HostAudioTrack
 * is installed as a shadow and collects played samples in HostAudioTrack.played, which the setup
 * clears. Voice the app sends is fetched, decoded and measured for pitch. The tests also cover
 * joining, playing another user's voice, talking to a single member, leaving, being banned,
 * reconnecting, and the broadcast and key triggers. The @After disconnects the talk engine and
 * waits until the server no longer lists the app's user.
 */
package com.zenbenex.cbline.fragments.channel;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.ChannelDriver;
import com.zenbenex.cbline.ChannelListDriver;
import com.zenbenex.cbline.ChannelScreensDriver;
import com.zenbenex.cbline.HostAudioTrack;
import com.zenbenex.cbline.TalkClient;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.activities.ActivitySubEvented;
import com.zenbenex.cbline.talk_engine.handlers.TalkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import ru.nortevel.cbline.R;
import stubserver.Store;
import stubserver.TalkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = HostAudioTrack.class)
public class ChannelTalkTest extends AppTestBase {

    private Store.Account olgaAccount;
    private ActivityMain main;
    private long channelId;

    @Before
    public void signedInWithAChannel() {
        // HostAudioTrack.played is static and shared by every test, so it is emptied before each
        // one.
        HostAudioTrack.played.clear();
        // The device plays the app's sounds (its beeps) as any device would.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        olgaAccount = server.store().createUser("Olga", "+79005550001");
        main = ChannelDriver.signIn("7", "9001234567");
        // The channel is created after sign-in because its owner is the signed-in profile's id.
        channelId = server.store().createChannel(ApplicationCBLine.getInstance().getProfileData().id, "Harbour", true, 1);
    }

    /** Leaves the channel, so that no connection of this test's app outlives it. */
    @After
    public void leaveTheChannel() {
        long me = ApplicationCBLine.getInstance().getProfileData().id;
        ApplicationCBLine.getInstance().getTalkEngine().disconnect();
        // user_id comes from parsed JSON as a Number, so it is compared through longValue rather
        // than with equals against a Long.
        ChannelDriver.waitFor("the app to leave the talk server", () -> TalkServer.get().connectedUsers(channelId).stream()
                .noneMatch(user -> ((Number) user.get("user_id")).longValue() == me));
        ChannelDriver.pass(300);
    }

    @Test
    public void tappingAChannelConnectsAndShowsItsTalkScreen() throws Exception {
        try (TalkClient olga = new TalkClient(olgaAccount.id, "Olga")) {
            olga.join(channelId);
            ActivitySubEvented screen = ChannelDriver.openChannel(main, "Created", "Harbour").get();
            // Right after the channel opens, the connect fragment is there, before the talk screen
            // takes its place.
            assertNotNull(ChannelScreensDriver.find(screen, FragmentChannelConnect.class));

            ChannelDriver.waitForTalkScreen(screen);
            // Olga was in the channel first, so she receives the channel-users-add packet, and its
            // first entry must be the app's user.
            JsonArray added = olga.expect(TalkClient.CHANNEL_USERS_ADD).json.getAsJsonArray();
            assertEquals(ApplicationCBLine.getInstance().getProfileData().id, added.get(0).getAsJsonObject().get("user_id").getAsLong());

            FragmentChannelMemberGroupList members = ChannelDriver.showTab(screen, "Members", FragmentChannelMemberGroupList.class);
            String memberList = AppTestBase.screenText(members.getView());
            assertTrue(memberList, memberList.contains("Olga") && memberList.contains("Skipper"));

            // Runs the services the app started, so their notification is posted. The first
            // notification must be ongoing and titled with the channel's name.
            ChannelDriver.runStartedServices();
            NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            Notification ongoing = shadowOf(notifications).getAllNotifications().get(0);
            assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            assertEquals("Harbour", shadowOf(ongoing).getContentTitle());
        }
    }

    @Test
    public void holdingTheTalkButtonSendsTheVoiceToTheChannel() throws Exception {
        try (TalkClient olga = new TalkClient(olgaAccount.id, "Olga")) {
            olga.join(channelId);
            ActivitySubEvented screen = ChannelDriver.openChannel(main, "Created", "Harbour").get();
            FragmentChannelTalk talkScreen = ChannelDriver.waitForTalkScreen(screen);
            View talk = talkScreen.getView().findViewById(R.id.talk);
            View wave = talkScreen.getView().findViewById(R.id.wave);
            ChannelDriver.microphoneHears(440);

            ChannelDriver.touch(talk, MotionEvent.ACTION_DOWN);
            // Pressing the button sends Olga an audio link packet that carries the app's user id
            // and a URL for the voice.
            JsonObject link = olga.expect(TalkClient.AUDIO_LINK).json.getAsJsonObject();
            assertEquals(ApplicationCBLine.getInstance().getProfileData().id, link.get("user_id").getAsLong());
            // The URL is fetched on its own thread while this thread goes on driving the button.
            // heard.get waits up to 20 s for the bytes later on.
            FutureTask<byte[]> heard = new FutureTask<>(() -> TalkClient.fetch(link.get("url").getAsString()));
            new Thread(heard).start();
            ChannelDriver.waitFor("the talk state", () -> talk.isPressed() && wave.getVisibility() == View.VISIBLE);
            // The button is held for 1500 ms of test time.
            ChannelDriver.pass(1500);
            ChannelDriver.touch(talk, MotionEvent.ACTION_UP);
            ChannelDriver.waitFor("the talk to end", () -> !talk.isPressed() && wave.getVisibility() != View.VISIBLE);

            short[] voice = TalkClient.decodeMp3(heard.get(20, TimeUnit.SECONDS));
            // The test counts 22050 samples as one second, so with a 1500 ms hold the decoded
            // voice must be longer than one second, and its pitch must be within 20 Hz of the 440
            // Hz input.
            assertTrue("seconds of voice: " + voice.length / 22050.0, voice.length > 22050);
            assertEquals(440, TalkClient.frequency(voice, 22050), 20);
        }
    }

    @Test
    public void aPressTheSystemCancelsEndsTheTalk() throws Exception {
        ActivitySubEvented screen = ChannelDriver.openChannel(main, "Created", "Harbour").get();
        View talk = ChannelDriver.waitForTalkScreen(screen).getView().findViewById(R.id.talk);
        ChannelDriver.microphoneHears(440);

        ChannelDriver.touch(talk, MotionEvent.ACTION_DOWN);
        ChannelDriver.waitFor("the talk state", talk::isPressed);
        // A call comes in: the system takes the gesture away from the button.
        ChannelDriver.touch(talk, MotionEvent.ACTION_CANCEL);
        ChannelDriver.waitFor("the talk to end", () -> !talk.isPressed()
                && !ApplicationCBLine.getInstance().getTalkEngine().getTalkManager().isUserTalking());
    }

    @Test
    public void aCancelledPressOnTheMainScreensTalkPanelEndsTheTalk() {
        ChannelDriver.waitForTalkScreen(ChannelDriver.openChannel(main, "Created", "Harbour").get());
        // The talk panel belongs to the main activity rather than to the channel screen, and a
        // cancelled press on it must end the talk too.
        View panel = main.findViewById(R.id.talkPanel);
        ChannelDriver.microphoneHears(440);
        TalkManager talk = ApplicationCBLine.getInstance().getTalkEngine().getTalkManager();
        ChannelDriver.touch(panel, MotionEvent.ACTION_DOWN);
        ChannelDriver.waitFor("the talk", talk::isUserTalking);
        ChannelDriver.touch(panel, MotionEvent.ACTION_CANCEL);
        ChannelDriver.waitFor("the talk to end", () -> !talk.isUserTalking());
    }

    @Test
    public void theOtherUsersTalkIsPlayedWithItsNameAndTheRogerBeep() throws Exception {
        try (TalkClient olga = new TalkClient(olgaAccount.id, "Olga")) {
            olga.join(channelId);
            ActivitySubEvented screen = ChannelDriver.openChannel(main, "Created", "Harbour").get();
            FragmentChannelTalk talkScreen = ChannelDriver.waitForTalkScreen(screen);
            TextView voiceName = talkScreen.getView().findViewById(R.id.voiceName);
            List<MediaPlayer> beeps = new ArrayList<>();
            // Every MediaPlayer created from here on is recorded. Exactly one is expected, the
            // beep after Olga's voice.
            ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(player));
            // A 660 Hz tone, encoded as MP3 at 22050 samples per second, is what Olga will send.
            byte[] voice = TalkClient.encodeMp3(TalkClient.tone(660, 22050, 1500), 22050);

            // olga.talk runs on its own thread while this thread watches the screen. The
            // IOException is wrapped because a Runnable cannot throw it.
            Thread talking = new Thread(() -> {
                try {
                    olga.talk(voice, 0);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            talking.start();
            // The talker's name is shown while the voice plays and hidden when it ends, so the two
            // waits bracket the playback.
            ChannelDriver.waitFor("the talker's name", () -> voiceName.getVisibility() == View.VISIBLE);
            assertEquals("Olga", voiceName.getText().toString());
            ChannelDriver.waitFor("the voice to end", () -> voiceName.getVisibility() != View.VISIBLE);
            short[] played = HostAudioTrack.played.toArray();
            // The played samples must last more than one second at 22050 per second and must be
            // near 660 Hz, which shows that Olga's tone is what reached the output.
            assertTrue("seconds played: " + played.length / 22050.0, played.length > 22050);
            assertEquals(660, TalkClient.frequency(played, 22050), 20);
            assertEquals(1, beeps.size());
        }
    }

    @Test
    public void longPressingAMemberTalksToThatMemberOnly() throws Exception {
        Store.Account pavelAccount = server.store().createUser("Pavel", "+79005550002");
        try (TalkClient olga = new TalkClient(olgaAccount.id, "Olga"); TalkClient pavel = new TalkClient(pavelAccount.id, "Pavel")) {
            olga.join(channelId);
            pavel.join(channelId);
            ActivitySubEvented screen = ChannelDriver.openChannel(main, "Created", "Harbour").get();
            ChannelDriver.waitForTalkScreen(screen);
            ChannelDriver.microphoneHears(440);
            FragmentChannelMemberGroupList members = ChannelDriver.showTab(screen, "Members", FragmentChannelMemberGroupList.class);
            ExpandableListView list = members.getView().findViewById(R.id.expandableList);

            View olgaRow = ChannelDriver.waitForRow(list, "Olga");
            // A press on the middle of Olga's row starts a talk aimed at her, and the packet's
            // params must name her as receiver_id.
            ChannelDriver.touch(list, MotionEvent.ACTION_DOWN, olgaRow.getTop() + olgaRow.getHeight() / 2f);
            JsonObject link = ChannelDriver.waitForPacket(olga, TalkClient.AUDIO_LINK).json.getAsJsonObject();
            assertEquals(olgaAccount.id, link.getAsJsonObject("params").get("receiver_id").getAsLong());
            ChannelDriver.pass(1000);
            // After 1000 ms, Pavel must have no audio link, so the voice reached only Olga.
            assertNull(pavel.take(TalkClient.AUDIO_LINK));
            ChannelDriver.touch(list, MotionEvent.ACTION_UP, olgaRow.getTop() + olgaRow.getHeight() / 2f);
            ChannelDriver.waitFor("the talk to end", () -> !ApplicationCBLine.getInstance().getTalkEngine().getTalkManager().isUserTalking());
        }
    }

    @Test
    public void leavingTheChannelTakesTheUserOffTheServer() throws Exception {
        try (TalkClient olga = new TalkClient(olgaAccount.id, "Olga")) {
            olga.join(channelId);
            ActivitySubEvented screen = ChannelDriver.openChannel(main, "Created", "Harbour").get();
            FragmentChannelTalk talkScreen = ChannelDriver.waitForTalkScreen(screen);

            talkScreen.getView().findViewById(R.id.exit).performClick();
            JsonArray removed = olga.expect(TalkClient.CHANNEL_USERS_REMOVE).json.getAsJsonArray();
            assertEquals(ApplicationCBLine.getInstance().getProfileData().id, removed.get(0).getAsJsonObject().get("user_id").getAsLong());
            ChannelDriver.waitFor("the channel screen to close", screen::isFinishing);
            // After the app leaves, Olga is the only user left on the server for this channel.
            assertTrue(TalkServer.get().connectedUsers(channelId).size() == 1);
        }
    }

    @Test
    public void aUserTheServerRemovesSeesTheChannelClosedToHim() throws Exception {
        long lighthouse = server.store().createChannel(olgaAccount.id, "Lighthouse", true, 1);
        long me = ApplicationCBLine.getInstance().getProfileData().id;
        ChannelListDriver.openTab(main, R.string.tab_main);
        // Lighthouse was created after the list loaded, so a pull-down reload is needed before it
        // shows on the public tab.
        ChannelListDriver.pullDown(ChannelListDriver.shownList(main)); // the list was loaded before
        ActivitySubEvented screen = ChannelDriver.openChannel(main, "Public", "Lighthouse").get();
        ChannelDriver.waitForTalkScreen(screen);

        // Olga, the owner, bans the user: the server takes him out of the channel's talk.
        assertEquals(200, ChannelScreensDriver.status(olgaAccount.session, "PUT", "channel/" + lighthouse + "/role/" + me + "/5"));
        ChannelDriver.waitFor("the closed channel", () ->
                ChannelScreensDriver.find(screen, FragmentChannelPrivate.class) != null);
        assertTrue(TalkServer.get().connectedUsers(lighthouse).isEmpty());
        assertFalse(ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().isConnected());
    }

    @Test
    public void aDroppedConnectionIsMadeAgainAndTheChannelRejoined() throws Exception {
        ActivitySubEvented screen = ChannelDriver.openChannel(main, "Created", "Harbour").get();
        FragmentChannelTalk talkScreen = ChannelDriver.waitForTalkScreen(screen);
        View talk = talkScreen.getView().findViewById(R.id.talk);
        long me = ApplicationCBLine.getInstance().getProfileData().id;

        // Resetting the server drops the app's connection. The app must show the reconnection
        // toast, rejoin the channel and enable the talk button again.
        TalkServer.get().reset();
        ChannelDriver.waitFor("the reconnection notice", () ->
                screen.getString(R.string.reconnection).equals(ShadowToast.getTextOfLatestToast()));
        ChannelDriver.waitFor("the channel rejoined", () -> TalkServer.get().connectedUsers(channelId).stream()
                .anyMatch(user -> ((Number) user.get("user_id")).longValue() == me));
        ChannelDriver.waitFor("the talk button back", talk::isEnabled);
    }

    @Test
    public void thePttBroadcastStartsAndStopsTalking() throws Exception {
        // The two broadcasts, down and up, take the place of pressing and releasing the button.
        talksWhile(() -> RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.cbline.app.intent.PTT.down")),
                () -> RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.cbline.app.intent.PTT.up")));
    }

    @Test
    public void anAddedHardwareKeyStartsAndStopsTalking() throws Exception {
        ApplicationCBLine.getInstance().getTalkEngine().getButtonActionHandler().addButton(KeyEvent.KEYCODE_F1);
        // The channel screen exists only once talksWhile has opened it, so the lambdas read it
        // through this one-slot array when they run.
        Activity[] screen = new Activity[1];
        talksWhile(() -> screen[0].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)),
                () -> screen[0].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1)), screen);
    }

    /**
     * Joins Olga, opens the channel and feeds the microphone a 440 Hz tone. It then runs down,
     * waits for Olga's audio link and starts fetching its URL. The button must show pressed, and
     * after 1000 ms it runs up and waits for the button to come up. If screenHolder is given, its
     * first slot is filled with the channel screen before down runs. The fetch must return some
     * bytes within 20 s.
     */
    private void talksWhile(Runnable down, Runnable up, Activity... screenHolder) throws Exception {
        try (TalkClient olga = new TalkClient(olgaAccount.id, "Olga")) {
            olga.join(channelId);
            ActivitySubEvented screen = ChannelDriver.openChannel(main, "Created", "Harbour").get();
            FragmentChannelTalk talkScreen = ChannelDriver.waitForTalkScreen(screen);
            if (screenHolder.length > 0)
                screenHolder[0] = screen;
            View talk = talkScreen.getView().findViewById(R.id.talk);
            ChannelDriver.microphoneHears(440);

            down.run();
            String url = ChannelDriver.waitForPacket(olga, TalkClient.AUDIO_LINK).json.getAsJsonObject().get("url").getAsString();
            FutureTask<byte[]> heard = new FutureTask<>(() -> TalkClient.fetch(url));
            new Thread(heard).start();
            ChannelDriver.waitFor("the talk state", talk::isPressed);
            ChannelDriver.pass(1000);
            up.run();
            ChannelDriver.waitFor("the talk to end", () -> !talk.isPressed());
            assertTrue(heard.get(20, TimeUnit.SECONDS).length > 0);
        }
    }
}
