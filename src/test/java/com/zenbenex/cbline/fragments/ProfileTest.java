/*
 * Tests another member's profile, reached through member search. Setup signs Anna in and gives
 * Boris a server profile with a description, a status and userpic 2. On a phone, tapping the
 * search result shows a FragmentUserProfile card with his name, userpic and fields. Its invite
 * button opens Anna's channels, and picking one returns OK to the search screen. The server then
 * records exactly one invitation for that channel. On a large landscape screen, the profile opens
 * as FragmentUserProfileWide in the content pane. invitations() counts Boris's invitation events
 * for one channel.
 */
package com.zenbenex.cbline.fragments;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenbenex.cbline.AppDriver;
import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ChannelDriver;
import com.zenbenex.cbline.ChannelListDriver;
import com.zenbenex.cbline.ChannelScreensDriver;
import com.zenbenex.cbline.EventDriver;
import com.zenbenex.cbline.ProfileDriver;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.activities.ActivitySearch;
import com.zenbenex.cbline.activities.ActivitySubEvented;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import ru.nortevel.cbline.R;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestBase {

    private Store.Account anna;
    private Store.Account boris;

    @Before
    public void users() {
        AppDriver.grantDevicePermissions();
        anna = ChannelListDriver.signedIn(server.store(), "Anna", "+79001112233");
        boris = server.store().createUser("Boris", "+79005556677");
        Map<String, String> profile = new HashMap<>();
        profile.put("description", "Mountain guide");
        profile.put("status", "On a trip");
        profile.put("userpic", "2");
        // The profile is stored on the server before any screen opens, so the first load already
        // carries it.
        server.store().setProfile(boris.id, profile);
    }

    @Test
    public void memberProfileDialogShowsTheMemberAndInvitesToMyChannel() {
        long channel = server.store().createChannel(anna.id, "Hikers", true, 1);
        ActivityMain main = ChannelListDriver.launchToLists();
        // Searches on part of the name; the first result is expected to be Boris.
        ListView members = ProfileDriver.searchMembers(main, "Bor");
        // The list's context is the search activity, which hosts the card and starts the channel
        // list.
        ActivitySearch search = (ActivitySearch) members.getContext();
        ChannelScreensDriver.tapItem(members, 0);

        // A one-element array lets the lambda keep the fragment it finds, since a lambda can only
        // use effectively final locals.
        FragmentUserProfile[] card = new FragmentUserProfile[1];
        waitFor("the profile card", () -> (card[0] = ChannelScreensDriver.find(search, FragmentUserProfile.class)) != null
                && card[0].getView() != null);
        View view = card[0].getView();
        ImageView userpic = view.findViewById(R.id.userpic);
        // The name becoming visible and the userpic turning into a bitmap mean that both the
        // profile and its image have loaded.
        waitFor("the profile", () -> view.findViewById(R.id.name).getVisibility() == View.VISIBLE
                && userpic.getDrawable() instanceof BitmapDrawable);
        String text = screenText(view);
        // The header shows name, description and status; the labelled fields below repeat the
        // description and status.
        assertTrue(text, text.contains("Boris\nMountain guide\nOn a trip\n"));
        assertTrue(text, text.contains("About me\nMountain guide\nStatus\nOn a trip\n"));

        view.findViewById(R.id.invite).performClick();
        ActivitySubEvented channels = AppDriver.followStarted(search, ActivitySubEvented.class);
        waitFor("my channels", () -> ChannelDriver.find(channels.getWindow().getDecorView(), ListView.class).getCount() > 0);
        ChannelScreensDriver.tapItem(ChannelDriver.find(channels.getWindow().getDecorView(), ListView.class), 0);
        assertTrue(channels.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(channels).getResultCode());
        // The channel list's OK result is not delivered on its own; returnResult hands it to
        // search, which sends the invitation.
        ChannelScreensDriver.returnResult(search, channels);

        // Exactly one, so the invite was sent once for this channel.
        waitFor("the invitation", () -> invitations(channel) == 1);
        // Any toast counts as the answer; its text is not checked.
        waitFor("the answer", () -> ShadowToast.getLatestToast() != null);
    }

    @Test
    @Config(qualifiers = "large-land")
    public void onATabletTheProfileOpensInTheContentPane() {
        ActivityMain main = ChannelListDriver.launchToLists();
        ListView members = ProfileDriver.searchMembers(main, "Boris");
        ActivitySearch search = (ActivitySearch) members.getContext();
        ChannelScreensDriver.tapItem(members, 0);

        waitFor("the profile pane", () -> search.getSupportFragmentManager().findFragmentById(R.id.navigationContent)
                instanceof FragmentUserProfileWide);
        View pane = search.getSupportFragmentManager().findFragmentById(R.id.navigationContent).getView();
        waitFor("the profile", () -> pane.findViewById(R.id.name).getVisibility() == View.VISIBLE
                && ((ImageView) pane.findViewById(R.id.userpic)).getDrawable() instanceof BitmapDrawable);
        // The pane's parent must be shown, so the content area is actually on screen and not
        // merely filled.
        assertTrue(((View) pane.getParent()).isShown());
        String text = screenText(pane);
        assertTrue(text, text.contains("Boris\nMountain guide\nOn a trip\n"));
        assertTrue(text, text.contains("About me\nMountain guide\nStatus\nOn a trip\n"));
    }

    private long invitations(long channel) {
        // Counts Boris's channel_invitation events whose channel_id equals the given channel;
        // events for other channels are ignored.
        return EventDriver.events(boris.id, "channel_invitation").stream()
                .filter(event -> ((Number) event.get("channel_id")).longValue() == channel).count();
    }
}
