/*
 * Robolectric tests of the new-channel screen. The @Before method signs Olga in, taps the floating
 * button on the Created tab, and keeps the controller of the started screen, so a test can pause
 * and restart it. It waits until the language spinner has more than one entry, because the
 * languages load from the stub server. The tests then check what the stub store records: a public
 * channel with a cover, a create that is cut short and then repeated, and a private choice that is
 * refused while unpaid.
 */
package com.zenbenex.cbline.fragments.channel;

import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenbenex.cbline.AppDriver;
import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ChannelListDriver;
import com.zenbenex.cbline.ChannelScreensDriver;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.activities.ActivitySubEvented;
import com.zenbenex.cbline.fragments.channels.FragmentChannelListCreated;
import com.zenbenex.cbline.views.CoverFlow;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;

import ru.nortevel.cbline.R;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class ChannelCreateTest extends AppTestBase {

    private ActivityMain main;
    /**
     * Kept so a test can drive the screen's lifecycle directly, as the cut-short create test does.
     */
    private ActivityController<ActivitySubEvented> controller;
    private ActivitySubEvented screen;

    @Before
    public void openNewChannelScreen() {
        Store.Account owner = ChannelListDriver.signedIn(server.store(), "Olga", "+79001112233");
        main = ChannelScreensDriver.launchSignedIn();
        ChannelScreensDriver.tapTab(main, "Created");
        FragmentChannelListCreated created = ChannelScreensDriver.waitForFragment(main, FragmentChannelListCreated.class);
        ChannelScreensDriver.viewOf(created.getView(), FloatingActionButton.class).performClick();
        controller = AppDriver.followStartedController(main, ActivitySubEvented.class);
        screen = controller.get();
        ChannelScreensDriver.waitForFragment(screen, FragmentChannelNew.class);
        // Selecting "DEUTSCH" would fail while only one entry is loaded, so the tests wait for the
        // list to fill first.
        ChannelScreensDriver.await("the languages", () -> ((Spinner) screen.findViewById(R.id.channelLanguage)).getCount() > 1);
    }

    @After
    public void leave() {
        ChannelScreensDriver.leave();
    }

    @Test
    public void publicChannelWithCoverAppearsInCreated() throws Exception {
        ((TextView) screen.findViewById(R.id.channelName)).setText("Hikers");
        ((TextView) screen.findViewById(R.id.channelDescription)).setText("Weekend trips");
        ChannelScreensDriver.select(screen.findViewById(R.id.channelLanguage), "DEUTSCH");
        CoverFlow covers = screen.findViewById(R.id.coverFlow);
        // The first cover slot is tapped to start picking an image, and pickImage answers with a
        // 300 by 200 picture.
        ChannelScreensDriver.tapItem(covers, 0);
        ChannelScreensDriver.pickImage(screen, 300, 200);

        screen.findViewById(R.id.create).performClick();
        ChannelScreensDriver.await("the new channel", screen::isFinishing);
        // Hands the finished screen's result back to the main screen, as the system would, so the
        // Created list can refresh.
        ChannelScreensDriver.returnResult(main, screen);

        FragmentChannelListCreated created = ChannelScreensDriver.find(main, FragmentChannelListCreated.class);
        // Record 1 is the first channel the store made, since the setup creates none before this
        // test.
        Map<String, Object> channel = server.store().channelRecord(1);
        assertEquals("Hikers", channel.get("name"));
        assertEquals("public", channel.get("type"));
        assertEquals("Weekend trips", channel.get("description"));
        assertEquals(3L, ((Number) channel.get("language")).longValue());
        BufferedImage cover = ImageIO.read(new URL((String) channel.get("img")));
        // The 300 by 200 picture comes back as a 256 by 256 image at the stored URL.
        assertEquals(256, cover.getWidth());
        assertEquals(256, cover.getHeight());
        ChannelScreensDriver.await("the row", () -> ChannelScreensDriver.rowOf(created.getListView(), "Hikers") >= 0);
    }

    @Test
    public void aCreateCutShortByLeavingTheScreenCanBeMadeAgain() {
        ((TextView) screen.findViewById(R.id.channelName)).setText("Hikers");
        screen.findViewById(R.id.create).performClick();
        // The screen is paused and stopped right after the first tap, while that create may still
        // be in flight, then brought back, and a second tap must still finish the screen.
        controller.pause().stop();
        controller.restart().resume();

        screen.findViewById(R.id.create).performClick();
        ChannelScreensDriver.await("the new channel", screen::isFinishing);
    }

    @Test
    public void privateWhileUnpaidOpensActivationAndCreatesNothing() {
        ((TextView) screen.findViewById(R.id.channelName)).setText("Secret");
        // Choosing Private while unpaid must open the premium dialog, move the type spinner back
        // to position 0, and leave the store without any channel.
        ChannelScreensDriver.select(screen.findViewById(R.id.channelType), "Private");

        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("premium_dialog"));
        assertEquals(0, ((Spinner) screen.findViewById(R.id.channelType)).getSelectedItemPosition());
        assertNull(server.store().channelRecord(1));
    }
}
