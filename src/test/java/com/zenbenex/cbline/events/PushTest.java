package com.zenbenex.cbline.events;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zenbenex.cbline.AppDriver;
import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.EventDriver;
import com.zenbenex.cbline.activities.ActivityMain;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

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
        EventDriver.get(olga.session, "member/" + me.id + "/invite?channel=" + hikers);
    }

    private static ShadowNotificationManager notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Notification pushInvitation() {
        EventDriver.push("user_event", EventDriver.eventJson(EventDriver.event(me.id, "channel_invitation")));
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
        ActivityController<ActivityMain> main = EventDriver.launchSignedIn(me, PHONE);
        Notification notification = pushInvitation();

        notification.actions[1].actionIntent.send();
        Intent accept = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), accept.getComponent().getClassName());
        main.newIntent(accept);

        waitFor("the decision", () -> "yes".equals(EventDriver.event(me.id, "channel_invitation").get("decision")));
        assertEquals(Integer.valueOf(3), server.store().role(hikers, me.id));
    }

    @Test
    public void rejectOnAUserEventNotificationMarksItAndHidesTheNotification() throws Exception {
        EventDriver.storeAccount(me, PHONE);
        Notification notification = pushInvitation();

        notification.actions[0].actionIntent.send();

        waitFor("the decision", () -> "no".equals(EventDriver.event(me.id, "channel_invitation").get("decision")));
        assertEquals(0, notifications().size());
    }

    @Test
    public void aServiceEventPushShowsItsNotification() {
        AppDriver.grantDevicePermissions();
        EventDriver.push("service_event", "{\"title\":\"CB Line news\",\"message\":\"Channels now have maps\"}");

        waitFor("the notification", () -> notifications().size() == 1);
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("CB Line news", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Channels now have maps", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
}
