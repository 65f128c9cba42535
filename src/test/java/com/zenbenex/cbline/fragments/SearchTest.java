/*
 * Robolectric test of the search screen, reached from the main screen's toolbar, which checks that
 * one keyword filters both the channels tab and the members tab. The @Before method signs in a
 * user and seeds the stub server with two other accounts, keeping alpha so the test can give it
 * channels. Results come back asynchronously, so each list is polled with waitFor before its
 * titles are compared.
 */
package com.zenbenex.cbline.fragments;

import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.zenbenex.cbline.AppDriver;
import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ChannelListDriver;
import com.zenbenex.cbline.ChannelScreensDriver;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.activities.ActivitySearch;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

import ru.nortevel.cbline.R;
import stubserver.Store;

import static org.junit.Assert.assertEquals;

public class SearchTest extends AppTestBase {

    private Store.Account alpha;

    @Before
    public void device() {
        ChannelListDriver.signedIn(server.store(), "Me", "+79001234567");
        alpha = server.store().createUser("Alpha Bob", "+79001112233");
        server.store().createUser("Carl", "+79005556677");
    }

    @Test
    public void aKeywordListsMatchingChannelsAndMembers() {
        // Only the first title contains "alpha", so the channel search must show exactly one row
        // and skip "Beta".
        server.store().createChannel(alpha.id, "Alpha radio", true, 1);
        server.store().createChannel(alpha.id, "Beta", true, 1);
        ActivityMain main = ChannelListDriver.launchToLists();
        Toolbar toolbar = ChannelScreensDriver.viewOf(main.getWindow().getDecorView(), Toolbar.class);
        toolbar.getMenu().performIdentifierAction(R.id.search, 0);
        ActivitySearch search = AppDriver.followStarted(main, ActivitySearch.class);

        ChannelListDriver.typeSearch(search, "alpha");
        ListView channels = ChannelListDriver.shownList(search);
        waitFor("the channels found", () -> channels.getCount() == 1);
        assertEquals(Arrays.asList("Alpha radio"), ChannelListDriver.titles(channels));

        // The keyword is typed again after the tab switch, and shownList is asked anew, so the
        // list read is the members list now on screen.
        ChannelListDriver.openTab(search, R.string.members);
        ChannelListDriver.typeSearch(search, "alpha");
        ListView members = ChannelListDriver.shownList(search);
        // Of the accounts "Me", "Alpha Bob" and "Carl", only "Alpha Bob" contains "alpha", so one
        // member row is expected.
        waitFor("the members found", () -> members.getCount() == 1);
        assertEquals(Arrays.asList("Alpha Bob"), ChannelListDriver.titles(members));
    }
}
