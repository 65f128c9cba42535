/*
 * Checks the channel lists on the main activity's tabs against the stub server. The tests cover
 * paging on the public tab, what each other tab lists, pull to refresh, live member counts, failed
 * loads with retry, and the favourite star. The setup signs in "Me" and creates "Other", and most
 * channels are created by Other, so they do not fall into Me's Created tab. shownTitles opens a
 * tab, waits for rows and returns their titles in order.
 */
package com.zenbenex.cbline.fragments.channels;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ChannelListDriver;
import com.zenbenex.cbline.ChannelScreensDriver;
import com.zenbenex.cbline.TalkClient;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.fragments.NavigationFragmentHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.nortevel.cbline.R;
import stubserver.Store;
import stubserver.TalkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class ChannelListsTest extends AppTestBase {

    private Store.Account me;
    private Store.Account other;

    @Before
    public void device() {
        me = ChannelListDriver.signedIn(server.store(), "Me", "+79001234567");
        other = server.store().createUser("Other", "+79001112233");
    }

    @Test
    public void mainTabListsPublicChannelsOfTheChosenLanguageTenAPage() {
        // Twelve public channels in language 1, plus one in language 2 and one private channel in
        // language 1, which must both stay off the list.
        for (int i = 1; i <= 12; i++)
            server.store().createChannel(other.id, "English " + i, true, 1);
        server.store().createChannel(other.id, "Russian", true, 2);
        server.store().createChannel(other.id, "English private", false, 1);
        ActivityMain main = ChannelListDriver.launchToLists();

        Spinner language = ChannelListDriver.chooseLanguage(main);
        waitFor("the languages", () -> language.getCount() > 1);
        language.setSelection(1); // ENGLISH
        ListView list = ChannelListDriver.shownList(main);
        // The first page holds 10 rows, newest first, so "English 12" is at the top.
        waitFor("the first page", () -> list.getCount() == 10 && ChannelListDriver.titles(list).get(0).equals("English 12"));
        // Moving to row 9, the last of the first page, asks for the next page. A count of exactly
        // 12 shows that only the two remaining English public channels came with it.
        list.setSelection(9);
        waitFor("the next page", () -> list.getCount() == 12);
        assertEquals(Arrays.asList("English 12", "English 11", "English 10", "English 9", "English 8", "English 7",
                "English 6", "English 5", "English 4", "English 3", "English 2", "English 1"), ChannelListDriver.titles(list));
    }

    @Test
    public void theOtherTabsListTheirChannels() {
        server.store().createChannel(other.id, "Open", true, 1);
        server.store().createChannel(other.id, "Secret", false, 1);
        long favourite = server.store().createChannel(other.id, "Liked", true, 1);
        // Me favourites one channel and opens another through the API, so each of those tabs has
        // exactly one channel to show. "Open" must appear on none of the four tabs checked.
        ChannelScreensDriver.api(me.session, "POST", "channel/" + favourite + "/favorite");
        long visited = server.store().createChannel(other.id, "Visited", true, 1);
        ChannelScreensDriver.api(me.session, "GET", "channel/" + visited);
        long mine = server.store().createChannel(me.id, "Mine", true, 1);
        server.store().setChannelImage(mine, ""); // a channel with no picture
        ActivityMain main = ChannelListDriver.launchToLists();

        assertEquals(Arrays.asList("Secret"), shownTitles(main, R.string.tab_private));
        assertEquals(Arrays.asList("Liked"), shownTitles(main, R.string.tab_favorite));
        assertEquals(Arrays.asList("Visited"), shownTitles(main, R.string.tab_history));
        assertEquals(Arrays.asList("Mine"), shownTitles(main, R.string.tab_created));
    }

    @Test
    @Config(qualifiers = "large-land")
    public void onATabletHidingTheContentPaneKeepsTheTabs() {
        ActivityMain main = ChannelListDriver.launchToLists();
        // as a channel shown in the pane closes it
        NavigationFragmentHelper.hideContent(main);
        ShadowLooper.idleMainLooper();
        // The tab pager must still be there after the content pane is hidden on a large landscape
        // screen.
        assertNotNull(main.findViewById(R.id.viewpager));
    }

    private static List<String> shownTitles(ActivityMain main, int tab) {
        ChannelListDriver.openTab(main, tab);
        ListView list = ChannelListDriver.shownList(main);
        // Waits for child views rather than for a count, so the titles are read from rows that are
        // already laid out.
        waitFor("the list", () -> list.getChildCount() > 0);
        return ChannelListDriver.titles(list);
    }

    @Test
    public void pullToRefreshReloadsTheList() {
        server.store().createChannel(me.id, "First", true, 1);
        ActivityMain main = ChannelListDriver.launchToLists();
        List<String> before = shownTitles(main, R.string.tab_created);
        server.store().createChannel(me.id, "Second", true, 1);

        ChannelListDriver.pullDown(ChannelListDriver.shownList(main));
        ListView list = ChannelListDriver.shownList(main);
        // "Second" exists only after the pull, so the reload must bring two rows, newest first,
        // while the earlier snapshot held only "First".
        waitFor("the reload", () -> list.getCount() == 2);
        assertEquals(Arrays.asList("First"), before);
        assertEquals(Arrays.asList("Second", "First"), ChannelListDriver.titles(list));
    }

    @Test
    public void memberCountsRefresh() throws Exception {
        long channel = server.store().createChannel(me.id, "Talk", true, 1);
        ActivityMain main = ChannelListDriver.launchToLists();
        ChannelListDriver.openTab(main, R.string.tab_created);
        ListView list = ChannelListDriver.shownList(main);
        waitFor("the list", () -> list.getChildCount() == 1);
        String before = screenText(ChannelListDriver.row(list, "Talk"));

        try (TalkClient talk = new TalkClient(other.id, "Other")) {
            talk.join(channel);
            waitFor("the other user in the talk", () -> TalkServer.get().connectedUsers(channel).size() == 1);
            // Each pass brings the next refresh: the answer to the refresh made at the start may
            // still come in after a later one, with the count from before the join.
            waitFor("the count", () -> {
                // Each poll advances the main looper by the channel updating delay, so another
                // refresh is due on every pass until the row's count reads 1.
                ShadowLooper.idleMainLooper(FragmentChannelListBase.CHANNEL_UPDATING_DELAY, TimeUnit.MILLISECONDS);
                return screenText(ChannelListDriver.row(list, "Talk")).endsWith("\n1\n");
            });
        }
        // Before Other joined, the row showed a count of 0.
        assertEquals("Talk\n0\n", before);
    }

    @Test
    public void aFailedLoadShowsRetryAndRetryLoads() {
        long favourite = server.store().createChannel(other.id, "Liked", true, 1);
        ChannelScreensDriver.api(me.session, "POST", "channel/" + favourite + "/favorite");
        // Calls to the favourites path are dropped, so the tab shows only the retry text. Passing
        // null to dropCalls stops the dropping, and clicking the list's empty view loads the list
        // again.
        server.dropCalls("channels/favorites");
        ActivityMain main = ChannelListDriver.launchToLists();
        ChannelListDriver.openTab(main, R.string.tab_favorite);
        waitFor("retry", () -> ChannelListDriver.shownText(main).equals(main.getString(R.string.retry) + "\n"));

        server.dropCalls(null);
        ListView list = ChannelListDriver.shownList(main);
        list.getEmptyView().performClick();
        waitFor("the list", () -> list.getCount() == 1);
        assertEquals(Arrays.asList("Liked"), ChannelListDriver.titles(list));
    }

    @Test
    public void aNextPageThatFailsLoadsWhenTheUserScrollsAgain() {
        for (int i = 1; i <= 12; i++)
            server.store().createChannel(other.id, "Channel " + i, true, 1);
        ActivityMain main = ChannelListDriver.launchToLists();
        ListView list = ChannelListDriver.shownList(main);
        waitFor("the first page", () -> list.getCount() == 10);

        // Only the call for the second page fails, shown by a toast, and the list keeps its 10
        // rows. The test scrolls back to the top and then to the end again, and that second scroll
        // must bring the next page.
        server.dropCalls("channels/public");
        list.setSelection(9);
        waitFor("the failed page", () -> ShadowToast.getLatestToast() != null);
        server.dropCalls(null);
        assertEquals(10, list.getCount());
        list.setSelection(0);
        waitFor("the top", () -> list.getFirstVisiblePosition() == 0);
        list.setSelection(9);
        waitFor("the end", () -> list.getLastVisiblePosition() >= 9);
        waitFor("the next page", () -> list.getCount() == 12);
    }

    @Test
    public void theStarAddsAndRemovesAFavouriteAndTheFavoriteTabFollows() {
        long channel = server.store().createChannel(other.id, "Starred", true, 1);
        ActivityMain main = ChannelListDriver.launchToLists();
        ListView list = ChannelListDriver.shownList(main);
        waitFor("the list", () -> list.getChildCount() == 1);

        ChannelListDriver.row(list, "Starred").findViewById(R.id.favorite).performClick();
        // The star on the public tab stores the favourite, and the Favorite tab then lists the
        // channel.
        waitFor("the favourite", () -> server.store().favoriteIds(me.id).contains(channel));
        assertEquals(Arrays.asList("Starred"), shownTitles(main, R.string.tab_favorite));

        ListView favorites = ChannelListDriver.shownList(main);
        // Unstarring from the Favorite tab clears it in the store. Back on the main tab, the row's
        // star must not be selected, and the Favorite tab must then show the empty-list text.
        ChannelListDriver.row(favorites, "Starred").findViewById(R.id.favorite).performClick();
        waitFor("the favourite removed", () -> server.store().favoriteIds(me.id).isEmpty());
        ChannelListDriver.openTab(main, R.string.tab_main);
        waitFor("the star off on the main tab", () -> {
            View row = ChannelListDriver.shownRow(ChannelListDriver.shownList(main), "Starred");
            return row != null && !row.findViewById(R.id.favorite).isSelected();
        });
        ChannelListDriver.openTab(main, R.string.tab_favorite);
        waitFor("the empty favourites", () -> ChannelListDriver.shownText(main).equals(main.getString(R.string.list_is_empty) + "\n"));
    }
}
