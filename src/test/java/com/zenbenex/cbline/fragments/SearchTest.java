package com.zenbenex.cbline.fragments;

import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zenbenex.cbline.AppDriver;
import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ChannelListDriver;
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
        server.store().setServiceMessage(0, null, null);
        ChannelListDriver.signedIn(server.store(), "Me", "+79001234567");
        alpha = server.store().createUser("Alpha Bob", "+79001112233");
        server.store().createUser("Carl", "+79005556677");
    }

    @Test
    public void aKeywordListsMatchingChannelsAndMembersAndAMemberOpensTheProfile() {
        server.store().createChannel(alpha.id, "Alpha radio", true, 1);
        server.store().createChannel(alpha.id, "Beta", true, 1);
        ActivityMain main = ChannelListDriver.launchToLists();
        Toolbar toolbar = ChannelListDriver.find(main.getWindow().getDecorView(), Toolbar.class);
        toolbar.getMenu().performIdentifierAction(R.id.search, 0);
        ActivitySearch search = AppDriver.followStarted(main, ActivitySearch.class);

        ChannelListDriver.typeSearch(search, "alpha");
        ListView channels = ChannelListDriver.shownList(search);
        waitFor("the channels found", () -> channels.getCount() == 1);
        assertEquals(Arrays.asList("Alpha radio"), ChannelListDriver.titles(channels));

        ChannelListDriver.openTab(search, R.string.members);
        ChannelListDriver.typeSearch(search, "alpha");
        ListView members = ChannelListDriver.shownList(search);
        waitFor("the members found", () -> members.getCount() == 1);
        assertEquals(Arrays.asList("Alpha Bob"), ChannelListDriver.titles(members));

        ChannelListDriver.tapRow(members, "Alpha Bob");
        waitFor("the profile", () -> profileText(search).contains("Alpha Bob"));
    }

    private static String profileText(ActivitySearch search) {
        for (Fragment nav : search.getSupportFragmentManager().findFragmentByTag("navigation").getChildFragmentManager().getFragments())
            for (Fragment tab : nav.getChildFragmentManager().getFragments())
                for (Fragment dialog : tab.getChildFragmentManager().getFragments())
                    if (dialog instanceof FragmentUserProfile && ((FragmentUserProfile) dialog).getDialog() != null
                            && ((FragmentUserProfile) dialog).getDialog().isShowing())
                        return screenText(((FragmentUserProfile) dialog).getDialog().getWindow().getDecorView());
        return "";
    }
}
