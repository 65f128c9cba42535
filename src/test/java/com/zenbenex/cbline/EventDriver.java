package com.zenbenex.cbline;

import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import com.google.gson.Gson;
import com.zenbenex.cbline.account.AppAccount;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.activities.ActivitySubEvented;
import com.zenbenex.cbline.appimpl.AppSessionProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.nortevel.cbline.R;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives events and pushes: a user whose account is on the device, other users acting through
 * the server's REST API, and the push network delivering a message to the app.
 */
public class EventDriver {

    private static final Gson gson = new Gson();

    /**
     * With a server user's account on the device as signing in leaves it, launches the app,
     * waiting for the channel lists.
     */
    public static ActivityController<ActivityMain> launchSignedIn(stubserver.Store.Account user, String phone) {
        storeAccount(user, phone);
        ActivityController<ActivityMain> main = AppDriver.launchMain();
        AppTestBase.waitFor("the channel lists",
                () -> main.get().getSupportFragmentManager().findFragmentByTag("navigation") != null);
        return main;
    }

    /** Puts a server user's account on the device as signing in leaves it. */
    public static void storeAccount(stubserver.Store.Account user, String phone) {
        Application app = RuntimeEnvironment.getApplication();
        AccountManager accounts = AccountManager.get(app);
        AppAccount account = new AppAccount(phone);
        accounts.addAccountExplicitly(account, null, null);
        accounts.setAuthToken(account, "ru.nortevel.cbline.account.TOKEN_REFRESH", user.refreshToken);
        accounts.setUserData(account, "user_id", String.valueOf(user.id));
        new AppSessionProvider(app).saveAccountName(phone);
        AppDriver.grantDevicePermissions();
    }

    /** A REST call made by another user's app: GET api/<path> with that user's session. */
    public static String get(String session, String path) {
        try {
            String sep = path.contains("?") ? "&" : "?";
            URL url = new URL("http://127.0.0.1:18080/api/" + path + sep + "user=" + session);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            int code = connection.getResponseCode();
            InputStream in = code < 300 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                body.write(buffer, 0, n);
            String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
            if (code >= 300)
                throw new AssertionError(path + ": " + code + " " + text);
            return text;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The HTTP status of another user's REST call. */
    public static int status(String session, String path) {
        try {
            String sep = path.contains("?") ? "&" : "?";
            URL url = new URL("http://127.0.0.1:18080/api/" + path + sep + "user=" + session);
            return ((HttpURLConnection) url.openConnection()).getResponseCode();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Uploads a voice stream to the voice relay, as a talker's phone does; returns its url. */
    public static String upload(byte[] mp3) {
        try {
            String url = stubserver.VoiceRelay.get().dataUrl() + "/streams/push_" + System.nanoTime() + ".mp3";
            HttpURLConnection upload = (HttpURLConnection) new URL(url).openConnection();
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

    /**
     * Taps the channel in the list of the tab and starts the channel's screen as the system
     * would, handing back its controller so that a test can close it.
     */
    public static ActivityController<ActivitySubEvented> openChannel(ActivityMain main, String tab, String name) {
        View root = main.getWindow().getDecorView();
        AppTestBase.waitFor("the tabs", () -> find(root, TabLayout.class) != null);
        TabLayout tabs = find(root, TabLayout.class);
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (tab.contentEquals(tabs.getTabAt(i).getText()))
                tabs.getTabAt(i).select();
        View[] item = new View[1];
        AppTestBase.waitFor("the channel " + name, () -> {
            for (ListView list : ChannelDriver.findAll(root, ListView.class, new ArrayList<>()))
                for (int i = 0; list.isShown() && i < list.getChildCount(); i++)
                    if (AppTestBase.screenText(list.getChildAt(i)).contains(name))
                        return (item[0] = list.getChildAt(i)) != null;
            return false;
        });
        ListView list = (ListView) item[0].getParent();
        int position = list.getPositionForView(item[0]);
        list.performItemClick(item[0], position, list.getItemIdAtPosition(position));
        AppTestBase.waitFor("the channel screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(ActivitySubEvented.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** The first shown view of the class under root. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root) && root.isShown())
            return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The server's record of the event of that type for the recipient (the last one). */
    public static Map<String, Object> event(long recipientId, String type) {
        Map<String, Object> found = null;
        for (Map<String, Object> e : StubServer.get().store().events())
            if (type.equals(e.get("type")) && ((Number) e.get("user_id")).longValue() == recipientId)
                found = e;
        if (found == null)
            throw new AssertionError("no " + type + " for user " + recipientId);
        return found;
    }

    /** The event as the server's events call and its user_event push carry it. */
    public static String eventJson(Map<String, Object> event) {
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
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty())
            throw new AssertionError("no service for com.google.firebase.MESSAGING_EVENT in the manifest");
        intent.putExtra("cbline_data_type", type);
        if (data != null)
            intent.putExtra("cbline_data", data);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(services.get(0).serviceInfo.name);
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The number on the events badge of the screen's action bar, or null when it is not shown. */
    public static String badge(android.app.Activity activity) {
        TextView count = activity.findViewById(R.id.event_count);
        return count != null && count.isShown() ? count.getText().toString() : null;
    }
}
