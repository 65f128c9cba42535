package com.zenbenex.cbline.events;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zenbenex.cbline.AppDriver;
import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.EventDriver;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.activities.ActivitySubEvented;
import com.zenbenex.cbline.fragments.FragmentEvents;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import ru.nortevel.cbline.R;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventsTest extends AppTestBase {

    private static final String PHONE = "+79001112233";
    private Store.Account me;
    private Store.Account olga;
    private long hikers;

    @Before
    public void users() {
        server.store().setServiceMessage(0, null, null);
        me = server.store().createUser("Ivan", PHONE);
        olga = server.store().createUser("Olga", "+79005556677");
        hikers = server.store().createChannel(olga.id, "Hikers", false, 1);
    }

    @Test
    public void invitationCountsOnTheBadgeAndAcceptingOpensTheChannel() {
        ActivityController<ActivityMain> controller = EventDriver.launchSignedIn(me, PHONE);
        ActivityMain main = controller.get();
        EventDriver.get(olga.session, "member/" + me.id + "/invite?channel=" + hikers);
        Map<String, Object> invitation = EventDriver.event(me.id, "channel_invitation");
        EventDriver.push("user_event", EventDriver.eventJson(invitation));

        waitFor("the badge", () -> "1".equals(EventDriver.badge(main)));
        ((View) main.findViewById(R.id.event_count).getParent()).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(screenText(dialog.getWindow().getDecorView()).contains("Olga invites you to the channel Hikers"));
        dialog.findViewById(R.id.positiveButton).performClick();

        waitFor("the decision", () -> "yes".equals(EventDriver.event(me.id, "channel_invitation").get("decision")));
        waitFor("the channel intent", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller.newIntent(open);
        ActivitySubEvented channel = AppDriver.followStarted(main, ActivitySubEvented.class);
        assertEquals("Hikers", String.valueOf(channel.getSupportActionBar().getTitle()));
    }

    @Test
    public void theEventsListShowsAnInvitationAndRejectingItRecordsNo() {
        ActivityMain main = EventDriver.launchSignedIn(me, PHONE).get();
        EventDriver.get(olga.session, "member/" + me.id + "/invite?channel=" + hikers);

        ActivitySubEvented.startSubActivity(main, FragmentEvents.class.getName(), "events", null, R.string.events, 0);
        ActivitySubEvented events = AppDriver.followStarted(main, ActivitySubEvented.class);
        waitFor("the invitation in the list", () -> screenText(events).contains("Olga invites you to the channel Hikers"));
        assertTrue(screenText(events).contains("Invitation to a channel"));
        waitFor("the badge", () -> "1".equals(EventDriver.badge(events)));

        ListView list = EventDriver.find(events.getWindow().getDecorView(), ListView.class);
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();

        waitFor("the decision", () -> "no".equals(EventDriver.event(me.id, "channel_invitation").get("decision")));
        waitFor("the empty list", () -> screenText(events).contains("The list is empty"));
        assertEquals(null, server.store().role(hikers, me.id));
    }

    @Test
    public void anAccessRequestToMyChannelShowsAsAnEventAndApprovingLetsTheRequesterIn() {
        long mine = server.store().createChannel(me.id, "Ivan's", false, 1);
        ActivityController<ActivityMain> controller = EventDriver.launchSignedIn(me, PHONE);
        ActivityMain main = controller.get();
        EventDriver.get(olga.session, "channel/" + mine + "/access");
        assertEquals(403, EventDriver.status(olga.session, "channel/" + mine + "/entry"));
        EventDriver.push("user_event", EventDriver.eventJson(EventDriver.event(me.id, "channel_request")));

        waitFor("the badge", () -> "1".equals(EventDriver.badge(main)));
        ((View) main.findViewById(R.id.event_count).getParent()).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(screenText(dialog.getWindow().getDecorView()).contains("Olga asks to join the channel Ivan's"));
        dialog.findViewById(R.id.positiveButton).performClick();

        waitFor("the decision", () -> "yes".equals(EventDriver.event(me.id, "channel_request").get("decision")));
        assertEquals(200, EventDriver.status(olga.session, "channel/" + mine + "/entry"));
        assertEquals("channel_approval", EventDriver.event(olga.id, "channel_approval").get("type"));
    }
}
