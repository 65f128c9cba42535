/*
 * Robolectric tests of channel invitations against the stub server. The first test opens the
 * invite screen from the channel menu, searches with the action-bar SearchView, taps the match,
 * and waits for a channel_invitation event for that user. The second test taps the talk screen's
 * invite button for a member who is already in the channel, and checks that the server's refusal
 * is shown and the button can be tapped again. The @After method leaves the channel screens after
 * each test.
 */
package com.zenbenex.cbline.fragments.channel;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.zenbenex.cbline.AppDriver;
import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ChannelListDriver;
import com.zenbenex.cbline.ChannelScreensDriver;
import com.zenbenex.cbline.EventDriver;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.activities.ActivitySubEvented;
import com.zenbenex.cbline.fragments.FragmentInviteMember;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.nortevel.cbline.R;
import stubserver.Store;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChannelInviteTest extends AppTestBase {

    @After
    public void leave() {
        ChannelScreensDriver.leave();
    }

    @Test
    public void invitesAMemberFoundBySearch() {
        Store.Account owner = ChannelListDriver.signedIn(server.store(), "Olga", "+79001112233");
        server.store().createChannel(owner.id, "Hikers", true, 1);
        // The query "dmi" matches Dmitry only, so Yana serves to check that non-matching users are
        // left out.
        Store.Account dmitry = server.store().createUser("Dmitry", "+79005556677");
        server.store().createUser("Yana", "+79005550000");
        ActivityMain main = ChannelScreensDriver.launchSignedIn();
        ActivitySubEvented channel = ChannelScreensDriver.openChannel(main, "Created", "Hikers");

        // clickMenuItem returns true only if the activity handled the item, so a missing or
        // ignored add_user fails here.
        assertTrue(shadowOf(channel).clickMenuItem(R.id.add_user));
        ActivitySubEvented invite = AppDriver.followStarted(channel, ActivitySubEvented.class);
        FragmentInviteMember search = ChannelScreensDriver.waitForFragment(invite, FragmentInviteMember.class);
        MenuItem searcher = ChannelScreensDriver.menuItem(invite, R.id.searcher);
        // The action view is expanded before the query is set, and passing true submits the query
        // as a search.
        searcher.expandActionView();
        ((SearchView) searcher.getActionView()).setQuery("dmi", true);
        ChannelScreensDriver.tapRow(search.getListView(), "Dmitry");
        assertTrue(ChannelScreensDriver.rowOf(search.getListView(), "Yana") < 0);
        ChannelScreensDriver.await("the search to close", invite::isFinishing);
        // The finished invite screen's result is handed back to the channel screen, which sends
        // the invitation.
        ChannelScreensDriver.returnResult(channel, invite);

        // The invitation is checked on the server as an event for Dmitry.
        ChannelScreensDriver.await("the invitation", () -> !EventDriver.events(dmitry.id, "channel_invitation").isEmpty());
    }

    @Test
    public void theTalkScreensInvitationCanBeTappedAgainAfterItFails() {
        Store.Account owner = ChannelListDriver.signedIn(server.store(), "Olga", "+79001112233");
        long club = server.store().createChannel(owner.id, "Club", false, 0);
        // Boris is made a member before the screen opens, so inviting from the talk screen draws a
        // refusal from the server.
        ChannelScreensDriver.joinPrivate(owner, server.store().createUser("Boris", "+79004445566"), club);
        ActivitySubEvented channel = ChannelScreensDriver.openChannel(ChannelScreensDriver.launchSignedIn(), "Created", "Club");
        FragmentChannelTalk talk = ChannelScreensDriver.waitForFragment(channel, FragmentChannelTalk.class);
        View invite = talk.getView().findViewById(R.id.invite);
        ChannelScreensDriver.await("the invite button", invite::isShown);

        invite.performClick();
        ChannelScreensDriver.await("the server's refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("already a member"));
        // After the refusal the invite button must be enabled again, so the user can retry.
        assertTrue(invite.isEnabled());
    }
}
