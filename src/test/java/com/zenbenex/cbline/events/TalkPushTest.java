/*
 * Tests that pushes bring the talk engine back into a channel after the server took the user out
 * of it. Setup connects Ivan to his own Harbour channel and destroys the channel screen while the
 * engine stays connected. TalkServer then removes him, and setup waits for the engine to report
 * Disconnected. A "connection" push alone must reconnect him. A "user_audio" push pointing at an
 * uploaded mp3 tone must reconnect him and play the tone through HostAudioTrack, which records the
 * samples it plays. The engine lives on the application object, so the @After step disconnects it.
 */
package com.zenbenex.cbline.events;

import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.ChannelDriver;
import com.zenbenex.cbline.EventDriver;
import com.zenbenex.cbline.HostAudioTrack;
import com.zenbenex.cbline.TalkClient;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.activities.ActivitySubEvented;
import com.zenbenex.cbline.talk_engine.handlers.ClientManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Map;

import stubserver.Store;
import stubserver.TalkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@Config(shadows = HostAudioTrack.class)
public class TalkPushTest extends AppTestBase {

    private static final String PHONE = "+79001112233";
    private Store.Account me;
    private Store.Account olga;
    private long harbour;

    /**
     * Ivan connects to his channel and leaves its screen (the connection stays, as in the
     * background); then the server takes him out of the channel's talk.
     */
    @Before
    public void connectedThenTakenOut() {
        // played is static on the audio shadow; clearing it keeps samples from an earlier test out
        // of the voice check.
        HostAudioTrack.played.clear();
        me = server.store().createUser("Ivan", PHONE);
        olga = server.store().createUser("Olga", "+79005556677");
        harbour = server.store().createChannel(me.id, "Harbour", true, 1);
        ActivityMain main = EventDriver.launchSignedIn(me, PHONE).get();
        ActivityController<ActivitySubEvented> screen = ChannelDriver.openChannel(main, "Created", "Harbour");
        ChannelDriver.waitForTalkScreen(screen.get());
        // The screen is destroyed, but connected() must still be true: the connection outlives the
        // screen, as in the background.
        screen.pause().stop().destroy();
        assertTrue(connected());

        // The server side drops Ivan from the channel's talk; the wait below ties the engine's
        // Disconnected status to that removal.
        TalkServer.get().removeUser(harbour, me.id);
        ChannelDriver.waitFor("the engine to disconnect", () -> ApplicationCBLine.getInstance().getTalkEngine()
                .getConnectionStatus() == ClientManager.ConnectionStatus.Disconnected);
    }

    /** The app's engine outlives the test: it must not reconnect into the next one. */
    @After
    public void disconnect() {
        ApplicationCBLine.getInstance().getTalkEngine().disconnect();
    }

    /**
     * Scans the talk server's list of users connected to harbour for Ivan's id. user_id is read
     * through Number because the map holds plain Objects.
     */
    private boolean connected() {
        for (Map<String, Object> user : TalkServer.get().connectedUsers(harbour))
            if (((Number) user.get("user_id")).longValue() == me.id)
                return true;
        return false;
    }

    @Test
    public void aConnectionPushReconnectsToTheLastChannel() {
        // Lets 3000 ms pass first, so the check shows the engine does not reconnect by itself
        // before any push.
        ChannelDriver.pass(3000);
        assertTrue(!connected());

        // The connection push carries no payload.
        EventDriver.push("connection", null);

        ChannelDriver.waitFor("the reconnection", this::connected);
    }

    @Test
    public void aUserAudioPushReconnectsAndPlaysTheVoice() {
        // A 660 tone sampled at 22050 is encoded as mp3 and uploaded; the returned URL goes into
        // the push.
        String url = EventDriver.upload(TalkClient.encodeMp3(TalkClient.tone(660, 22050, 1500), 22050));

        // The JSON names the channel, the speaker Olga and her display name, the uploaded url and
        // its mp3 format.
        EventDriver.push("user_audio", "{\"channel_id\":" + harbour + ",\"user_id\":" + olga.id
                + ",\"params\":{\"name\":\"Olga\"},\"url\":\"" + url + "\",\"format\":\"mp3\"}");

        ChannelDriver.waitFor("the reconnection", this::connected);
        // Waits until more than 22050 samples have been played, enough for the frequency
        // measurement below.
        ChannelDriver.waitFor("the voice", () -> HostAudioTrack.played.size() > 22050);
        // Passes if the measured frequency is within 20 of 660, that is anywhere from 640 to 680.
        assertEquals(660, TalkClient.frequency(HostAudioTrack.played.toArray(), 22050), 20);
    }
}
