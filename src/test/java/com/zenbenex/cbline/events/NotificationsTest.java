/*
 * Turns pushed events into notifications, including events whose image download stays pending, and
 * checks how the connection service reacts when a channel drops while the app is in the
 * background. pushWithImage runs a one-shot loopback socket as the image host, pushes the event
 * pointing at it, holds the request open while garbage may be collected, and then answers 404, so
 * the notification is built without an image. The last test opens a channel, moves both screens to
 * the background and removes the user on the talk server, then waits for CBLineService to be
 * stopped.
 */
package com.zenbenex.cbline.events;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zenbenex.cbline.AppDriver;
import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.CBLineService;
import com.zenbenex.cbline.ChannelDriver;
import com.zenbenex.cbline.ChannelScreensDriver;
import com.zenbenex.cbline.EventDriver;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.activities.ActivitySubEvented;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import stubserver.TalkServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications and the ongoing connection notification. */
public class NotificationsTest extends AppTestBase {

    @Before
    public void permissions() {
        AppDriver.grantDevicePermissions();
    }

    private static ShadowNotificationManager notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Pushes an event whose image ("IMG" in the data) comes from a server that holds the request;
     * with collect, garbage is collected meanwhile; then the image is not found. Returns the
     * notification.
     */
    private static Notification pushWithImage(String type, String data, boolean collect) throws Exception {
        // Port 0 lets the system pick a free port, with a backlog of 5, bound to loopback only;
        // try-with-resources closes it once the notification has shown.
        try (ServerSocket images = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // accept blocks on the common pool until the app connects; the checked exception is
            // wrapped because the supplier cannot throw it.
            CompletableFuture<Socket> request = CompletableFuture.supplyAsync(() -> {
                try {
                    return images.accept();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // Every "IMG" in the data is replaced with the URL of this local server.
            EventDriver.push(type, data.replace("IMG", "http://127.0.0.1:" + images.getLocalPort() + "/a.png"));
            // Once the app has connected, the request is held open; its bytes are never read.
            ChannelScreensDriver.await("the image request", request::isDone);
            // Only when collect is set, three rounds of collection with 100 ms sleeps run while
            // the load is pending; if the pending load were collected, no notification would
            // follow and the wait below would fail.
            for (int i = 0; collect && i < 3; i++) {
                System.gc();
                Thread.sleep(100);
            }
            try (Socket held = request.get()) {
                // An empty 404 finishes the load with no image, and the socket stays open until
                // the notification appears.
                held.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
                ChannelScreensDriver.await("the notification", () -> notifications().size() == 1);
            }
        }
        // Exactly one notification exists here, so the first one is returned.
        return notifications().getAllNotifications().get(0);
    }

    @Test
    public void aUserEventWhoseImageLoadOutlivesAGarbageCollectionIsShown() throws Exception {
        // With collect true, the load is held across the collection rounds.
        Notification shown = pushWithImage("user_event",
                "{\"id\":1,\"type\":\"channel_invitation\",\"message\":\"Olga invites you\",\"img\":\"IMG\"}", true);
        assertEquals("Olga invites you", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void aServiceEventWhoseImageLoadOutlivesAGarbageCollectionIsShown() throws Exception {
        Notification shown = pushWithImage("service_event", "{\"message\":\"Maps are here\",\"img\":\"IMG\"}", true);
        assertEquals("Maps are here", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void aUserEventWithAnImageAndNoTypeIsShownUntitled() throws Exception {
        // The event has no type key; the title is an empty CharSequence, because a null one would
        // read as "null" through String.valueOf.
        Notification shown = pushWithImage("user_event", "{\"id\":2,\"message\":\"Hello\",\"img\":\"IMG\"}", false);
        assertEquals("", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    @Test
    public void tappingAServiceEventAboutAChannelOpensTheChannel() throws Exception {
        // A service event that carries a channel object makes its content intent open that
        // channel.
        EventDriver.push("service_event", "{\"title\":\"Hikers\",\"message\":\"Come in\",\"channel\":{\"id\":7,\"name\":\"Hikers\"}}");
        waitFor("the notification", () -> notifications().size() == 1);

        // Sending the content intent is the same as tapping the notification.
        notifications().getAllNotifications().get(0).contentIntent.send();

        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("ru.nortevel.cbline.NOTIFICATION", open.getAction());
    }

    @Test
    public void theConnectionServiceStopsWhenTheChannelDropsInTheBackground() {
        stubserver.Store.Account me = server.store().createUser("Ivan", "+79001112233");
        long harbour = server.store().createChannel(me.id, "Harbour", true, 1);
        ActivityController<ActivityMain> main = EventDriver.launchSignedIn(me, "+79001112233");
        // Opens the Harbour channel from the "Created" list of the main screen.
        ActivityController<ActivitySubEvented> screen = ChannelDriver.openChannel(main.get(), "Created", "Harbour");
        ChannelDriver.waitForTalkScreen(screen.get());
        // The app goes to the background, still connected.
        screen.pause().stop();
        // Both screens are paused and stopped, but the channel connection is not closed.
        main.pause().stop();

        // Removing the user on the talk server cuts the channel while the app is in the
        // background.
        TalkServer.get().removeUser(harbour, me.id);
        Application app = RuntimeEnvironment.getApplication();
        try {
            ChannelDriver.waitFor("the connection service to stop", () -> {
                // Stopped services are polled one by one until the stopped service is
                // CBLineService.
                Intent stopped = shadowOf(app).getNextStoppedService();
                return stopped != null && stopped.getComponent().getClassName().equals(CBLineService.class.getName());
            });
        } finally {
            // leave runs even if the wait fails, so no connection carries over into later tests.
            ChannelScreensDriver.leave();
        }
    }
}
