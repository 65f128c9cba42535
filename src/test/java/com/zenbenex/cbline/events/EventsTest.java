/*
 * Tests user events, meaning channel invitations and access requests, as they reach the signed-in
 * user through pushes, the events badge, the events list and notifications, and checks each
 * decision in the stub server's store. Before every test the signed-in user, a second user and
 * that second user's channel are created fresh. Each test first makes the server record an event
 * through an API call sent with the other user's session, then either pushes the event's JSON with
 * EventDriver.push or lets the app load it. Decisions are then polled with EventDriver.event until
 * the expected value appears, because the app sends them asynchronously.
 */
package com.zenbenex.cbline.events;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zenbenex.cbline.AppDriver;
import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ChannelDriver;
import com.zenbenex.cbline.ChannelScreensDriver;
import com.zenbenex.cbline.EventDriver;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.activities.ActivitySubEvented;
import com.zenbenex.cbline.fragments.FragmentEvents;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

import ru.nortevel.cbline.R;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventsTest extends AppTestBase {

    /**
     * The same phone is used to create the server user and to sign the device in, so the device
     * account matches that user.
     */
    private static final String PHONE = "+79001112233";
    private Store.Account me;
    private Store.Account olga;
    private long hikers;

    @Before
    public void users() {
        me = server.store().createUser("Ivan", PHONE);
        olga = server.store().createUser("Olga", "+79005556677");
        // Holds the channel id returned by the store; it is used in the invite URLs and in the
        // role lookups.
        hikers = server.store().createChannel(olga.id, "Hikers", false, 1);
    }

    @Test
    public void invitationCountsOnTheBadgeAndAcceptingOpensTheChannel() {
        // The controller is kept so that the intent started by accepting can later be delivered to
        // the running ActivityMain.
        ActivityController<ActivityMain> controller = EventDriver.launchSignedIn(me, PHONE);
        ActivityMain main = controller.get();
        // The invite call, made with the owner's session, creates the invitation on the server;
        // its response is ignored.
        ChannelScreensDriver.api(olga.session, "GET", "member/" + me.id + "/invite?channel=" + hikers);
        Map<String, Object> invitation = EventDriver.event(me.id, "channel_invitation");
        // The stored event is pushed as user_event JSON, the way a server push would deliver it.
        EventDriver.push("user_event", EventDriver.eventJson(invitation));

        Dialog dialog = openEventFromBadge(main);
        assertTrue(screenText(dialog.getWindow().getDecorView()).contains("Olga invites you to the channel Hikers"));
        // The positive button accepts the invitation.
        dialog.findViewById(R.id.positiveButton).performClick();

        waitFor("the decision", () -> "yes".equals(EventDriver.event(me.id, "channel_invitation").get("decision")));
        // Accepting starts an activity through the application context, so the test polls the
        // application's shadow for it.
        waitFor("the channel intent", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Handing the intent to the existing ActivityMain makes it start the channel screen, which
        // followStarted then picks up.
        controller.newIntent(open);
        ActivitySubEvented channel = AppDriver.followStarted(main, ActivitySubEvented.class);
        assertEquals("Hikers", String.valueOf(channel.getSupportActionBar().getTitle()));
        // Connected, then left, so that no answer for this channel reaches the next test.
        ChannelDriver.waitForTalkScreen(channel);
        // Leaving the channel ends the connection that opened once the talk screen appeared.
        ChannelScreensDriver.leave();
    }

    @Test
    public void theEventsListShowsAnInvitationAndRejectingItRecordsNo() {
        // No push is sent here; the events screen has to load the invitation from the server.
        ActivityMain main = EventDriver.launchSignedIn(me, PHONE).get();
        ChannelScreensDriver.api(olga.session, "GET", "member/" + me.id + "/invite?channel=" + hikers);

        // Opens FragmentEvents directly in a sub-activity, titled with the events string.
        ActivitySubEvented.startSubActivity(main, FragmentEvents.class.getName(), "events", null, R.string.events, 0);
        ActivitySubEvented events = AppDriver.followStarted(main, ActivitySubEvented.class);
        waitFor("the invitation in the list", () -> screenText(events).contains("Olga invites you to the channel Hikers"));
        assertTrue(screenText(events).contains("Invitation to a channel"));
        // The badge on this screen counts the single pending invitation as well.
        waitFor("the badge", () -> "1".equals(EventDriver.badge(events)));

        ListView list = ChannelScreensDriver.viewOf(events.getWindow().getDecorView(), ListView.class);
        // Clicking the first row opens the event's dialog, and its negative button rejects the
        // invitation.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();

        waitFor("the decision", () -> "no".equals(EventDriver.event(me.id, "channel_invitation").get("decision")));
        waitFor("the empty list", () -> screenText(events).contains("The list is empty"));
        // After a rejection the store holds no role for the user in that channel.
        assertEquals(null, server.store().role(hikers, me.id));
    }

    @Test
    public void anAccessRequestToMyChannelShowsAsAnEventAndApprovingLetsTheRequesterIn() {
        // The channel belongs to the signed-in user, so another user's access request becomes that
        // user's event.
        long mine = server.store().createChannel(me.id, "Ivan's", false, 1);
        ActivityController<ActivityMain> controller = EventDriver.launchSignedIn(me, PHONE);
        ActivityMain main = controller.get();
        ChannelScreensDriver.api(olga.session, "GET", "channel/" + mine + "/access");
        // Before approval the requester's entry call is refused with 403; after approval it
        // returns 200.
        assertEquals(403, ChannelScreensDriver.status(olga.session, "GET", "channel/" + mine + "/entry"));
        EventDriver.push("user_event", EventDriver.eventJson(EventDriver.event(me.id, "channel_request")));

        Dialog dialog = openEventFromBadge(main);
        assertTrue(screenText(dialog.getWindow().getDecorView()).contains("Olga asks to join the channel Ivan's"));
        dialog.findViewById(R.id.positiveButton).performClick();

        waitFor("the decision", () -> "yes".equals(EventDriver.event(me.id, "channel_request").get("decision")));
        assertEquals(200, ChannelScreensDriver.status(olga.session, "GET", "channel/" + mine + "/entry"));
        // Approval also records a channel_approval event for the requester.
        assertEquals("channel_approval", EventDriver.event(olga.id, "channel_approval").get("type"));
    }

    /** Taps the events badge, once it counts one event, and returns the event's dialog. */
    private static Dialog openEventFromBadge(ActivityMain main) {
        // The tap waits until the badge counts exactly one event.
        waitFor("the badge", () -> "1".equals(EventDriver.badge(main)));
        ((View) main.findViewById(R.id.event_count).getParent()).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static ShadowNotificationManager notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Notification pushInvitation() {
        EventDriver.push("user_event", EventDriver.eventJson(EventDriver.event(me.id, "channel_invitation")));
        // Exactly one notification is expected; the asserts fix the action order, Reject at index
        // 0 and Accept at index 1, which the two notification tests rely on.
        waitFor("the notification", () -> notifications().size() == 1);
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("Invitation to a channel", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Olga invites you to the channel Hikers", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("Reject", String.valueOf(notification.actions[0].title));
        assertEquals("Accept", String.valueOf(notification.actions[1].title));
        return notification;
    }

    @Test
    public void acceptOnAUserEventNotificationOpensTheMainScreenOnTheEvent() throws Exception {
        // The invitation exists on the server before launch, so the pushed event refers to a
        // stored event.
        ChannelScreensDriver.api(olga.session, "GET", "member/" + me.id + "/invite?channel=" + hikers);
        ActivityController<ActivityMain> main = EventDriver.launchSignedIn(me, PHONE);
        Notification notification = pushInvitation();

        // Sending the Accept action's PendingIntent starts ActivityMain; passing that intent to
        // the running activity makes it act on the event.
        notification.actions[1].actionIntent.send();
        Intent accept = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), accept.getComponent().getClassName());
        main.newIntent(accept);

        waitFor("the decision", () -> "yes".equals(EventDriver.event(me.id, "channel_invitation").get("decision")));
        // Acceptance stores role 3 for the user in the channel, whereas a rejection leaves no role
        // at all.
        assertEquals(Integer.valueOf(3), server.store().role(hikers, me.id));
    }

    @Test
    public void rejectOnAUserEventNotificationMarksItAndHidesTheNotification() throws Exception {
        ChannelScreensDriver.api(olga.session, "GET", "member/" + me.id + "/invite?channel=" + hikers);
        // No activity is launched; only the account is stored, so Reject must work from the
        // notification alone.
        ChannelScreensDriver.storeAccount(me, PHONE);
        // EventsTest has no @Before granting permissions, so this test grants them itself before
        // posting.
        AppDriver.grantDevicePermissions();
        Notification notification = pushInvitation();

        notification.actions[0].actionIntent.send();

        waitFor("the decision", () -> "no".equals(EventDriver.event(me.id, "channel_invitation").get("decision")));
        // Rejecting removes the notification.
        assertEquals(0, notifications().size());
    }

    @Test
    public void aServiceEventPushShowsItsNotification() {
        AppDriver.grantDevicePermissions();
        // A service event is raw JSON whose title and message are shown exactly as sent.
        EventDriver.push("service_event", "{\"title\":\"CB Line news\",\"message\":\"Channels now have maps\"}");

        waitFor("the notification", () -> notifications().size() == 1);
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("CB Line news", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Channels now have maps", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
}
