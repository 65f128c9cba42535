/*
 * Checks that the channel-up command, sent through CBLineCommandsReceiver, steps the talk engine
 * from one favourite channel to the next. The test signs Anna in, creates two channels and marks
 * both as favourites through the server API. It then opens the lists screen and sends the command
 * twice. After each press it waits until the ChannelManager is connected to the expected channel,
 * then reads the name the screen shows.
 */
package com.zenbenex.cbline.talk_engine;

import android.widget.TextView;

import com.zenbenex.cbline.AppDriver;
import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.ChannelDriver;
import com.zenbenex.cbline.ChannelListDriver;
import com.zenbenex.cbline.ChannelScreensDriver;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.talk_engine.handlers.ChannelManager;
import com.zenbenex.cbline.talk_engine.receivers.CBLineCommandsReceiver;

import org.junit.After;
import org.junit.Test;

import ru.nortevel.cbline.R;
import stubserver.Store;

import static org.junit.Assert.assertEquals;

public class ChannelCommandsTest extends AppTestBase {

    /**
     * Runs after each test so that the next test does not start inside a channel.
     */
    @After
    public void leaveTheChannel() {
        ChannelScreensDriver.leave();
    }

    @Test
    public void channelUpConnectsToTheFavouritesInTurn() {
        AppDriver.grantDevicePermissions();
        Store.Account me = ChannelListDriver.signedIn(server.store(), "Anna", "+79001112233");
        long boats = server.store().createChannel(me.id, "Boats", true, 1);
        long hills = server.store().createChannel(me.id, "Hills", true, 1);
        ChannelScreensDriver.api(me.session, "POST", "channel/" + boats + "/favorite");
        ChannelScreensDriver.api(me.session, "POST", "channel/" + hills + "/favorite");
        ActivityMain main = ChannelListDriver.launchToLists();
        ChannelDriver.pass(1000); // the favourites arrive

        // The test expects Hills, the second favourite, on the first press and Boats on the
        // second, so this pins the order in which favourites are stepped through.
        CBLineCommandsReceiver.sendChannelUp(main);
        assertEquals("Hills", connectedChannel(main, hills));
        CBLineCommandsReceiver.sendChannelUp(main);
        assertEquals("Boats", connectedChannel(main, boats));
    }

    /** Waits for the connection to the channel and returns the name the talk panel shows. */
    private static String connectedChannel(ActivityMain main, long channelId) {
        ChannelManager channels = ApplicationCBLine.getInstance().getTalkEngine().getChannelManager();
        // Both conditions are needed: right after a press the manager may still be connected to
        // the previous channel, so the id has to match as well.
        ChannelDriver.waitFor("the channel", () -> channels.isConnected() && channels.getChannelData().id == channelId);
        return ((TextView) main.findViewById(R.id.channelName)).getText().toString();
    }
}
