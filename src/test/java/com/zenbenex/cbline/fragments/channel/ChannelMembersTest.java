/*
 * Exercises the members tab of a private channel as its owner sees it, using the stub server's
 * store and a second talk client. The setup signs Olga in as the owner of "Club" and lets Boris
 * in, and Boris joins the channel's talk. Cyril only calls the channel's access endpoint, so he
 * stays among those waiting. The app then opens the channel from the Created tab and shows the
 * Members tab. Each test reads the expandable list through list(), and the role and removal tests
 * open a member's dialog through roleDialogOf.
 */
package com.zenbenex.cbline.fragments.channel;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.ChannelDriver;
import com.zenbenex.cbline.ChannelListDriver;
import com.zenbenex.cbline.ChannelScreensDriver;
import com.zenbenex.cbline.TalkClient;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.activities.ActivitySubEvented;
import com.zenbenex.cbline.talk_engine.handlers.TalkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.nortevel.cbline.R;
import stubserver.Store;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ChannelMembersTest extends AppTestBase {

    private long club;
    private TalkClient boris;
    private ActivitySubEvented channel;
    private Store.Account borisAccount;

    @Before
    public void ownerSeesMembers() throws Exception {
        Store.Account owner = ChannelListDriver.signedIn(server.store(), "Olga", "+79001112233");
        club = server.store().createChannel(owner.id, "Club", false, 0);
        borisAccount = server.store().createUser("Boris", "+79004445566");
        ChannelScreensDriver.joinPrivate(owner, borisAccount, club);
        Store.Account cyril = server.store().createUser("Cyril", "+79007778899");
        // Cyril's call to the access endpoint is all that links him to the club, and the listing
        // test expects him under the waiting header rather than among the members.
        ChannelScreensDriver.api(cyril.session, "GET", "channel/" + club + "/access");
        boris = new TalkClient(borisAccount.id, "Boris");
        // Boris joins the channel's talk through his own client, and that connection stays open
        // until the @After closes it.
        boris.join(club);
        boris.set("role", "regular");

        ActivityMain main = ChannelScreensDriver.launchSignedIn();
        channel = ChannelScreensDriver.openChannel(main, "Created", "Club");
        ChannelScreensDriver.tapTab(channel, "Members");
    }

    @After
    public void leave() throws Exception {
        // Boris's client is closed before the screens are left, so his talk connection does not
        // carry over into the next test.
        boris.close();
        ChannelScreensDriver.leave();
    }

    /**
     * Looks the list up again on each call: it waits for the member group fragment and reads its
     * current view, so it never holds on to a view from an earlier call.
     */
    private ExpandableListView list() {
        return ChannelScreensDriver.waitForFragment(channel, FragmentChannelMemberGroupList.class)
                .getView().findViewById(R.id.expandableList);
    }

    /**
     * Waits until the named member's row exists, clicks that row's remove button and returns the
     * newest dialog once its list of actions is filled. getChildAt counts only the rows on screen,
     * so the adapter position is turned into a child index by subtracting the first visible
     * position. For example, row 5 with the first visible row at 3 is child 2.
     */
    private AlertDialog roleDialogOf(String name) {
        ExpandableListView list = list();
        ChannelScreensDriver.await(name + " in the list", () -> ChannelScreensDriver.rowOf(list, name) >= 0);
        View row = list.getChildAt(ChannelScreensDriver.rowOf(list, name) - list.getFirstVisiblePosition());
        row.findViewById(R.id.remove).performClick();
        AlertDialog dialog = (AlertDialog) ChannelScreensDriver.latestDialog();
        ChannelScreensDriver.await("the roles", () -> dialog.getListView().getCount() > 0);
        return dialog;
    }

    @Test
    public void listsActiveMembersWithRolesAndPendingRequests() {
        ExpandableListView list = list();
        ChannelScreensDriver.await("Boris and Cyril", () -> ChannelScreensDriver.rowOf(list, "Boris") >= 0
                && ChannelScreensDriver.rowOf(list, "Cyril") >= 0);
        String shown = screenText(list);
        // The (?s) flag lets .* run across line breaks, so the text must start with the waiting
        // header followed by Cyril alone, with the members header somewhere after that.
        assertTrue(shown, shown.matches("(?s)WAITING TO BE ADDED\nCyril\n.*MEMBERS\n.*"));
        // The owner's row shows the name, the role and the marker for the signed-in user on three
        // lines in a row.
        assertTrue(shown, shown.contains("Olga\nOwner\nIt is you"));
        assertTrue(shown, shown.contains("Boris"));
    }

    @Test
    public void longPressingASectionHeaderTalksToNoOne() {
        ExpandableListView list = list();
        View header = ChannelDriver.waitForRow(list, "WAITING TO BE ADDED");
        // Aims at the vertical middle of the header row in the list's coordinates. The touch is
        // held for 1000 ms before it is released, so it is a long press, but on a header it must
        // not start a talk.
        float y = header.getTop() + header.getHeight() / 2f;
        ChannelDriver.touch(list, MotionEvent.ACTION_DOWN, y);
        ChannelDriver.pass(1000);
        ChannelDriver.touch(list, MotionEvent.ACTION_UP, y);
        assertFalse(ApplicationCBLine.getInstance().getTalkEngine().getTalkManager().isUserTalking());
    }

    @Test
    public void aTalkToAMemberThatTheSystemCancelsEnds() {
        ExpandableListView list = list();
        ChannelScreensDriver.await("Boris in the list", () -> ChannelScreensDriver.rowOf(list, "Boris") >= 0);
        View row = list.getChildAt(ChannelScreensDriver.rowOf(list, "Boris") - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        TalkManager talk = ApplicationCBLine.getInstance().getTalkEngine().getTalkManager();
        // The stub microphone is fed a 440 Hz tone, so the talk that starts has input to record.
        ChannelDriver.microphoneHears(440);
        ChannelDriver.touch(list, MotionEvent.ACTION_DOWN, y);
        ChannelDriver.waitFor("the talk to Boris", talk::isUserTalking);
        // A call comes in: the system takes the gesture away from the list.
        ChannelDriver.touch(list, MotionEvent.ACTION_CANCEL, y);
        ChannelDriver.waitFor("the talk to end", () -> !talk.isUserTalking());
    }

    @Test
    public void aMemberWithAnEmptyPictureIsListed() throws Exception {
        // Clears the picture and renames Boris. The row is then awaited under the new name, which
        // shows that a member with an empty picture value is still listed.
        boris.set("img", "");
        boris.set("name", "Borya");
        // list() is called inside the condition, so each poll reads the fragment's current view.
        ChannelScreensDriver.await("Borya", () -> ChannelScreensDriver.rowOf(list(), "Borya") >= 0);
    }

    @Test
    public void changesTheRoleOfAMember() {
        AlertDialog roles = roleDialogOf("Boris");
        ListView items = roles.getListView();
        ChannelScreensDriver.tapRow(items, "Make moderator");
        // Integer.valueOf(2).equals(...) is false while the stored role is still the old value or
        // null, so the wait ends only when "Make moderator" has stored role 2.
        ChannelScreensDriver.await("the new role", () -> Integer.valueOf(2).equals(server.store().role(club, borisAccount.id)));
    }

    @Test
    public void removesAMember() {
        AlertDialog roles = roleDialogOf("Boris");
        ChannelScreensDriver.tapRow(roles.getListView(), "Remove from the channel");
        // Removal shows up in two places: first the store has no role for Boris in the club, then
        // his row leaves the list.
        ChannelScreensDriver.await("the removal", () -> server.store().role(club, borisAccount.id) == null);
        ChannelScreensDriver.await("Boris to leave the list", () -> ChannelScreensDriver.rowOf(list(), "Boris") < 0);
    }
}
