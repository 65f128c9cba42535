/*
 * Checks that a signed-in user outside a private channel can ask to join it, and that the request
 * still works after the screen is left while it waits. Boris opens Olga's "Club" from the Private
 * tab and lands on the locked fragment, then taps request. The activity is stopped and restarted
 * through its controller before Boris taps request again. The test ends when the owner has a
 * channel_request event and the pending endpoint lists Boris.
 */
package com.zenbenex.cbline.fragments.channel;

import android.app.Dialog;

import com.zenbenex.cbline.AppDriver;
import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ChannelListDriver;
import com.zenbenex.cbline.ChannelScreensDriver;
import com.zenbenex.cbline.EventDriver;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.activities.ActivitySubEvented;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import ru.nortevel.cbline.R;
import stubserver.Store;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ChannelPrivateTest extends AppTestBase {

    @After
    public void leave() {
        ChannelScreensDriver.leave();
    }

    @Test
    public void accessRequestReachesTheOwnerAsPending() throws Exception {
        Store.Account owner = server.store().createUser("Olga", "+79001112233");
        long club = server.store().createChannel(owner.id, "Club", false, 0);
        // Olga is only created in the store, while Boris is the one signed in on the device, so
        // the app opens the channel as an outsider.
        Store.Account boris = ChannelListDriver.signedIn(server.store(), "Boris", "+79004445566");
        ActivityMain main = ChannelScreensDriver.launchSignedIn();

        ChannelScreensDriver.tapTab(main, "Private");
        ChannelScreensDriver.await("the list", () -> ChannelScreensDriver.shownList(main) != null);
        ChannelScreensDriver.tapRow(ChannelScreensDriver.shownList(main), "Club");
        // The controller is kept rather than just the activity, so the test can pause, stop,
        // restart and resume the channel screen itself.
        ActivityController<ActivitySubEvented> channel = AppDriver.followStartedController(main, ActivitySubEvented.class);
        FragmentChannelPrivate locked = ChannelScreensDriver.waitForFragment(channel.get(), FragmentChannelPrivate.class);
        locked.getView().findViewById(R.id.request).performClick();
        // The user leaves the screen before the answer and comes back: no wait is left on it, and
        // the request is made again.
        Dialog wait = ChannelScreensDriver.latestDialog();
        channel.pause().stop();
        channel.restart().resume();
        // The dialog from the first tap must no longer be showing once the screen comes back.
        assertFalse(wait.isShowing());
        locked.getView().findViewById(R.id.request).performClick();

        // Polls the owner's events until a channel_request arrives, and only then asks the server
        // for the pending list.
        ChannelScreensDriver.await("the request", () -> !EventDriver.events(owner.id, "channel_request").isEmpty());
        String pending = ChannelScreensDriver.api(owner.session, "GET", "channel/" + club + "/pending");
        assertTrue(pending, pending.contains("Boris"));
    }
}
