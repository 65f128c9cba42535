/*
 * Test helpers for events and pushes, reading the stub server's store in the same JVM and starting
 * the app's messaging service directly. A test signs a user in and launches the main screen, lets
 * the server record an event, finds that record by recipient and type, and turns it into the JSON
 * a push carries. It then delivers the push by building the service with a messaging intent that
 * carries the type and data as string extras, and reads the events badge on the action bar. upload
 * puts audio bytes on the voice relay over HTTP as a talker's phone does.
 */
package com.zenbenex.cbline;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenbenex.cbline.activities.ActivityMain;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.nortevel.cbline.R;
import stubserver.StubServer;

/**
 * Drives events and pushes: a user whose account is on the device, the server's records of the
 * events, and the push network delivering a message to the app.
 */
public class EventDriver {

    /**
     * One Gson instance, used only by eventJson.
     */
    private static final Gson gson = new Gson();

    /**
     * With a server user's account on the device as signing in leaves it, launches the app,
     * waiting for the channel lists.
     */
    public static ActivityController<ActivityMain> launchSignedIn(stubserver.Store.Account user, String phone) {
        ChannelScreensDriver.storeAccount(user, phone);
        AppDriver.grantDevicePermissions();
        ActivityController<ActivityMain> main = AppDriver.launchMain();
        // Waits for the fragment tagged "navigation" and returns the controller, so the test can
        // still drive the activity's lifecycle.
        AppTestBase.waitFor("the channel lists",
                () -> main.get().getSupportFragmentManager().findFragmentByTag("navigation") != null);
        return main;
    }

    /** Uploads a voice stream to the voice relay, as a talker's phone does; returns its url. */
    public static String upload(byte[] mp3) {
        try {
            // A nanoTime in the file name gives each upload its own URL.
            String url = stubserver.VoiceRelay.get().dataUrl() + "/streams/push_" + System.nanoTime() + ".mp3";
            HttpURLConnection upload = (HttpURLConnection) new URL(url).openConnection();
            // Output is turned on before the method is set and the body written; getResponseCode
            // then completes the request.
            upload.setDoOutput(true);
            upload.setRequestMethod("POST");
            upload.getOutputStream().write(mp3);
            if (upload.getResponseCode() >= 300)
                throw new AssertionError("upload: " + upload.getResponseCode());
            return url;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The server's records of the events of that type for the recipient, oldest first. */
    public static List<Map<String, Object>> events(long recipientId, String type) {
        List<Map<String, Object>> found = new ArrayList<>();
        // Scans every event in store order, keeping that order; user_id is read as a Number, so
        // any integer type compares.
        for (Map<String, Object> e : StubServer.get().store().events())
            if (type.equals(e.get("type")) && ((Number) e.get("user_id")).longValue() == recipientId)
                found.add(e);
        return found;
    }

    /** The server's record of the event of that type for the recipient (the last one). */
    public static Map<String, Object> event(long recipientId, String type) {
        List<Map<String, Object>> found = events(recipientId, type);
        if (found.isEmpty())
            throw new AssertionError("no " + type + " for user " + recipientId);
        // Takes the last match, the newest, since events keeps the store's oldest-first order.
        return found.get(found.size() - 1);
    }

    /** The event as the server's events call and its user_event push carry it. */
    public static String eventJson(Map<String, Object> event) {
        // A LinkedHashMap keeps the keys in the order id, message, type in the JSON; other fields
        // of the record are left out.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", event.get("id"));
        m.put("message", event.get("message"));
        m.put("type", event.get("type"));
        return gson.toJson(m);
    }

    /**
     * Delivers a push as the push service does: it starts the app's service that declares the
     * messaging action, with the message's data as string extras.
     */
    public static void push(String type, String data) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // The manifest must declare a service for the messaging action in this package; the first
        // one found is used.
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty())
            throw new AssertionError("no service for com.google.firebase.MESSAGING_EVENT in the manifest");
        // The type always goes as an extra; the data goes only when it is not null.
        intent.putExtra("cbline_data_type", type);
        if (data != null)
            intent.putExtra("cbline_data", data);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(services.get(0).serviceInfo.name);
            // Creates the service with the intent and runs its start command at once on this
            // thread, with flags 0 and start id 1; the looper is not idled afterwards.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The number on the events badge of the screen's action bar, or null when it is not shown. */
    public static String badge(android.app.Activity activity) {
        TextView count = activity.findViewById(R.id.event_count);
        // Null when the badge view is missing, or it or one of its parents is not shown.
        return count != null && count.isShown() ? count.getText().toString() : null;
    }
}
