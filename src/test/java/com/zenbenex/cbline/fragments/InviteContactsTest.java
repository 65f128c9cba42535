/*
 * Tests inviting contacts from a channel's Members tab. Phone contacts are installed into the
 * device contact store: one whose number belongs to a server user, and one whose number does not.
 * The invite button opens the contacts who use the app. Choosing one finishes that screen; once
 * the result is handed back to the channel, the server records a channel_invitation event for that
 * user. The "Invite friends" header row opens the remaining contacts. Tapping one of them starts
 * an SMS with the invite text, and the share menu item starts a chooser around a text send. The
 * second test checks that contacts requested before a stop show after a restart.
 */
package com.zenbenex.cbline.fragments;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenbenex.cbline.AppDriver;
import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ChannelListDriver;
import com.zenbenex.cbline.ChannelScreensDriver;
import com.zenbenex.cbline.EventDriver;
import com.zenbenex.cbline.PhoneContacts;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.activities.ActivitySubEvented;
import com.zenbenex.cbline.fragments.contacts.FragmentInviteContacts;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import ru.nortevel.cbline.R;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InviteContactsTest extends AppTestBase {

    @After
    public void leave() {
        // Runs after every test, whether it passed or failed.
        ChannelScreensDriver.leave();
    }

    @Test
    public void contactsWhoAreUsersAreInvitedToTheChannelAndTheOthersBySmsOrShare() {
        Store.Account anna = ChannelListDriver.signedIn(server.store(), "Anna", "+79001112233");
        long channelId = server.store().createChannel(anna.id, "Hikers", true, 1);
        Store.Account boris = server.store().createUser("Boris", "+79005556677");
        PhoneContacts.install();
        // The contact's number is written in a different form from Boris's server number
        // +79005556677, yet the list below must find him, so the numbers have to be matched in a
        // common form.
        PhoneContacts.add(RuntimeEnvironment.getApplication(), 1, "Boris Guide", "8 (900) 555-66-77");
        // Carl's number belongs to no server user, so he belongs on the other-contacts list.
        PhoneContacts.add(RuntimeEnvironment.getApplication(), 2, "Carl", "+7 999 000-11-22");

        ActivityMain main = ChannelScreensDriver.launchSignedIn();
        ActivitySubEvented channel = ChannelScreensDriver.openChannel(main, "Created", "Hikers");
        ChannelScreensDriver.tapTab(channel, "Members");
        // visible() returns null for a fab that exists but is not shown, so the wait lasts until
        // the Members tab actually shows it.
        ChannelScreensDriver.await("the invite button", () -> visible(channel.getWindow().getDecorView(), R.id.fab) != null);
        visible(channel.getWindow().getDecorView(), R.id.fab).performClick();
        ActivitySubEvented contacts = AppDriver.followStarted(channel, ActivitySubEvented.class);

        // the contacts who use the app, found by their numbers
        RecyclerView users = contacts.findViewById(R.id.recycler);
        ChannelScreensDriver.await("the users among the contacts", () -> row(users, "Boris Guide") != null);
        // Rows read as the header, then the contact's phone name followed by the user's server
        // name.
        assertTrue(screenText(users), screenText(users).startsWith("Invite friends\nBoris Guide\nBoris\n"));
        assertTrue(screenText(users), !screenText(users).contains("Carl"));

        // Boris is chosen: invited to the channel
        row(users, "Boris Guide").performClick();
        ChannelScreensDriver.await("the contacts to close", contacts::isFinishing);
        // The finished contacts screen's result is not delivered on its own; returnResult passes
        // it to the channel, which then sends the invitation.
        ChannelScreensDriver.returnResult(channel, contacts);
        ChannelScreensDriver.await("the invitation", () -> !EventDriver.events(boris.id, "channel_invitation").isEmpty());
        // The first recorded event must be this invitation to the created channel, since nothing
        // earlier in the test makes an event.
        assertEquals(channelId, ((Number) server.store().events().get(0).get("channel_id")).longValue());

        // the others, from the header
        visible(channel.getWindow().getDecorView(), R.id.fab).performClick();
        ActivitySubEvented contactsAgain = AppDriver.followStarted(channel, ActivitySubEvented.class);
        RecyclerView header = contactsAgain.findViewById(R.id.recycler);
        ChannelScreensDriver.await("the header", () -> row(header, "Invite friends") != null);
        row(header, "Invite friends").performClick();
        ActivitySubEvented others = AppDriver.followStarted(contactsAgain, ActivitySubEvented.class);
        RecyclerView friends = others.findViewById(R.id.recycler);
        ChannelScreensDriver.await("the other contacts", () -> row(friends, "Carl") != null);
        // Boris is an app user, so he is left out of the others even though he is a contact.
        assertTrue(screenText(friends), !screenText(friends).contains("Boris"));
        row(friends, "Carl").performClick();
        Intent sms = shadowOf(others).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms", sms.getData().getScheme());
        // Carl's "+7 999 000-11-22" reaches the SMS with spaces and dashes removed, as
        // "+79990001122".
        assertEquals("+79990001122", sms.getData().getSchemeSpecificPart());
        String message = others.getString(R.string.invite_message);
        // The SMS body and the shared text below carry the same invite_message string.
        assertEquals(message, sms.getStringExtra("sms_body"));
        // The assertion requires that the share item was handled.
        assertTrue(shadowOf(others).clickMenuItem(R.id.share));
        Intent share = shadowOf(others).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals(message, text.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contactsAskedForBeforeLeavingTheInviteScreenShowOnReturn() {
        ChannelListDriver.signedIn(server.store(), "Anna", "+79001112233");
        PhoneContacts.install();
        PhoneContacts.add(RuntimeEnvironment.getApplication(), 2, "Carl", "+7 999 000-11-22");
        ActivityMain main = ChannelScreensDriver.launchSignedIn();
        // as the header of a channel's contacts opens it
        ActivitySubEvented.startSubActivity(main, FragmentInviteContacts.class.getName(), "invite_contacts", null, R.string.invite_friends, 0);
        ActivityController<ActivitySubEvented> others = Robolectric.buildActivity(ActivitySubEvented.class,
                shadowOf(main).getNextStartedActivity()).create().start().stop();
        others.restart().resume().visible();
        RecyclerView friends = others.get().findViewById(R.id.recycler);
        ChannelScreensDriver.await("the other contacts", () -> row(friends, "Carl") != null);
    }

    /**
     * Returns the view only when it exists and is shown; otherwise it returns null, so callers can
     * wait on it.
     */
    private static View visible(View root, int id) {
        View view = root.findViewById(id);
        return view != null && view.isShown() ? view : null;
    }

    /**
     * Idles the main looper first, so pending adapter changes are laid out. Only laid-out children
     * are searched. A row matches when its text starts with the title plus a newline, so "Boris"
     * would not match a row starting "Boris Guide\n".
     */
    private static View row(RecyclerView list, String title) {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (screenText(row).startsWith(title + "\n"))
                return row;
        }
        return null;
    }
}
