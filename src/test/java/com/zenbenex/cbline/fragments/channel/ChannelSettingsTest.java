/*
 * Covers how the owner edits and removes a channel, both from its settings screen and from the
 * Created tab. The setup signs Olga in, creates the public channel "Hikers" with language 1 and
 * launches the main activity. openSettings clicks the channel screen's settings button, follows
 * the activity it starts and waits for the settings fragment there. When settings finishes, the
 * test hands its result to the channel screen through returnResult. The test then checks the store
 * and the channel screen.
 */
package com.zenbenex.cbline.fragments.channel;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenbenex.cbline.AppDriver;
import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ChannelListDriver;
import com.zenbenex.cbline.ChannelScreensDriver;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.activities.ActivitySubEvented;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;

import ru.nortevel.cbline.R;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ChannelSettingsTest extends AppTestBase {

    private ActivityMain main;
    private long channelId;

    @Before
    public void ownerWithChannel() {
        Store.Account owner = ChannelListDriver.signedIn(server.store(), "Olga", "+79001112233");
        channelId = server.store().createChannel(owner.id, "Hikers", true, 1);
        main = ChannelScreensDriver.launchSignedIn();
    }

    @After
    public void leave() {
        ChannelScreensDriver.leave();
    }

    /**
     * Returns the settings activity started from the given channel screen, and returns only after
     * FragmentChannelSettings is present in it.
     */
    private ActivitySubEvented openSettings(ActivitySubEvented channel) {
        channel.findViewById(R.id.channelSettings).performClick();
        ActivitySubEvented settings = AppDriver.followStarted(channel, ActivitySubEvented.class);
        ChannelScreensDriver.waitForFragment(settings, FragmentChannelSettings.class);
        return settings;
    }

    @Test
    public void editsNameAndDescription() {
        ActivitySubEvented channel = ChannelScreensDriver.openChannel(main, "Created", "Hikers");
        ActivitySubEvented settings = openSettings(channel);
        // The name field starts with the stored name.
        assertEquals("Hikers", ((TextView) settings.findViewById(R.id.channelName)).getText().toString());

        ((TextView) settings.findViewById(R.id.channelName)).setText("Mountain hikers");
        ((TextView) settings.findViewById(R.id.channelDescription)).setText("Alps in July");
        settings.findViewById(R.id.finish).performClick();
        ChannelScreensDriver.await("the settings to close", settings::isFinishing);
        // The finished settings activity's result is handed to the channel screen, and the checks
        // below on the new title and on the channel closing come after this step.
        ChannelScreensDriver.returnResult(channel, settings);

        // The store must hold both new values.
        assertEquals("Mountain hikers", server.store().channelRecord(channelId).get("name"));
        assertEquals("Alps in July", server.store().channelRecord(channelId).get("description"));
        // getTitle returns a CharSequence, so contentEquals compares the text. The title is
        // awaited because it can change after the result is handed over.
        ChannelScreensDriver.await("the new title", () -> "Mountain hikers".contentEquals(channel.getTitle()));
    }

    @Test
    public void removeFromSettingsDropsTheChannelAndClosesIt() {
        ActivitySubEvented channel = ChannelScreensDriver.openChannel(main, "Created", "Hikers");
        ActivitySubEvented settings = openSettings(channel);

        settings.findViewById(R.id.remove).performClick();
        ChannelScreensDriver.await("the settings to close", settings::isFinishing);
        ChannelScreensDriver.returnResult(channel, settings);

        // A null record means the channel was deleted, and the channel screen must then finish as
        // well.
        assertEquals(null, server.store().channelRecord(channelId));
        ChannelScreensDriver.await("the channel screen to close", channel::isFinishing);
    }

    /**
     * Removing from the Created tab is confirmed in two rounds. The first declines the warning and
     * the channel must survive, and the second confirms it and the channel must go.
     */
    @Test
    public void removeFromCreatedAsksFirst() {
        ChannelScreensDriver.tapTab(main, "Created");
        ChannelScreensDriver.await("the list", () -> ChannelScreensDriver.shownList(main) != null
                && ChannelScreensDriver.rowOf(ChannelScreensDriver.shownList(main), "Hikers") >= 0);
        android.widget.ListView list = ChannelScreensDriver.shownList(main);

        list.getChildAt(ChannelScreensDriver.rowOf(list, "Hikers")).findViewById(R.id.close).performClick();
        AlertDialog warning = (AlertDialog) ChannelScreensDriver.latestDialog();
        assertTrue(screenText(warning.getWindow().getDecorView()).contains("Remove the channel?"));
        // The negative button declines, so the record must still be there straight after.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(server.store().channelRecord(channelId));

        list.getChildAt(ChannelScreensDriver.rowOf(list, "Hikers")).findViewById(R.id.close).performClick();
        ((AlertDialog) ChannelScreensDriver.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChannelScreensDriver.await("the removal", () -> server.store().channelRecord(channelId) == null);
        ChannelScreensDriver.await("the row to go", () -> ChannelScreensDriver.rowOf(ChannelScreensDriver.shownList(main), "Hikers") < 0);
    }
}
