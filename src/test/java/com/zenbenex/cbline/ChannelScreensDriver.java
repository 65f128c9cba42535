package com.zenbenex.cbline;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.zenbenex.cbline.account.AppAccount;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.activities.ActivitySubEvented;
import com.zenbenex.cbline.appimpl.AppSessionProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.nortevel.cbline.R;
import stubserver.Store;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the channel screens: a user whose account is already on the device (as after signing in
 * once), the main screen's lists, the screens they open, and the views a user taps.
 */
public class ChannelScreensDriver {

    /**
     * Puts a server user's account on the device as signing in leaves it: the account with its
     * refresh token and the app's record of the account name.
     */
    public static void storeAccount(Store.Account user, String phone) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        AccountManager accounts = AccountManager.get(app);
        AppAccount account = new AppAccount(phone);
        accounts.addAccountExplicitly(account, null, null);
        accounts.setAuthToken(account, AppAccount.TOKEN_REFRESH, user.refreshToken);
        accounts.setUserData(account, "user_id", String.valueOf(user.id));
        new AppSessionProvider(app).saveAccountName(phone);
    }

    /** Launches the app with the stored account and waits for the channel lists. */
    public static ActivityMain launchSignedIn() {
        AppDriver.grantDevicePermissions();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        ActivityMain main = AppDriver.launchMain().get();
        await("the channel lists", () -> find(main, ActivityMain.FragmentChannelTabs.class) != null);
        return main;
    }

    /** Taps the tab with the title among the tabs of the screen. */
    public static void tapTab(FragmentActivity activity, String title) {
        try {
            await("the tab " + title, () -> tab(activity.getWindow().getDecorView(), title) != null);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " on the screen:\n" + AppTestBase.screenText(activity), e);
        }
        TabLayout.Tab tab = tab(activity.getWindow().getDecorView(), title);
        tab.view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static TabLayout.Tab tab(View root, String title) {
        if (root instanceof TabLayout && root.isShown()) {
            TabLayout tabs = (TabLayout) root;
            for (int i = 0; i < tabs.getTabCount(); i++)
                if (tabs.getTabAt(i).getText() != null && (title.contentEquals(tabs.getTabAt(i).getText())
                        || tabs.getTabAt(i).getText().toString().startsWith(title + " (")))
                    return tabs.getTabAt(i);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TabLayout.Tab found = tab(group.getChildAt(i), title);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Runs the main looper until the condition holds, its clock going on with real time so that
     * the screens' delayed work runs as on a device.
     */
    public static void await(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean())
                return;
            if (now > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the time pass on the device. */
    public static void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        await("time to pass", () -> System.currentTimeMillis() >= end);
    }

    /**
     * Leaves the channel the app is in, so that no connection of a test's app outlives the test.
     */
    public static void leave() {
        com.zenbenex.cbline.ApplicationCBLine app = com.zenbenex.cbline.ApplicationCBLine.getInstance();
        if (app != null && app.getTalkEngine() != null) {
            app.getTalkEngine().disconnect();
            await("the app to leave", () -> !app.getTalkEngine().getChannelManager().isConnected());
        }
        pass(700);
    }

    /** The first added fragment of the class anywhere in the activity. */
    public static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f) && f.isAdded())
                return (T) f;
            T inner = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (inner != null)
                return inner;
        }
        return null;
    }

    public static <T extends Fragment> T waitForFragment(FragmentActivity activity, Class<T> type) {
        await(type.getSimpleName(), () -> {
            T f = find(activity, type);
            return f != null && f.getView() != null;
        });
        return find(activity, type);
    }

    /** Starts, as the system would, the activity that the given one started last. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        return AppDriver.followStarted(from, expected);
    }

    /** The first visible view under root whose text is the given one. */
    public static View viewWithText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = viewWithText(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The first shown view of the type under root. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T viewOf(View root, Class<T> type) {
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (type.isInstance(root))
            return (T) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = viewOf(group.getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Chooses the item with the text in a spinner, as a user does from its drop-down. */
    public static void select(android.widget.Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no item " + text + " in the spinner");
    }

    /** Taps the item at the position of an adapter view (a list, a cover flow). */
    public static void tapItem(AdapterView<?> view, int position) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        View item = view.getChildAt(position - view.getFirstVisiblePosition());
        view.performItemClick(item, position, view.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Answers the image picker that the screen opened with a photo of the given size, as the
     * gallery app would: a file URI of a PNG.
     */
    public static void pickImage(Activity screen, int width, int height) throws java.io.IOException {
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        if (picker == null || !Intent.ACTION_CHOOSER.equals(picker.intent.getAction()))
            throw new AssertionError("no image picker opened: " + (picker == null ? null : picker.intent));
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.ORANGE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        java.io.File file = java.io.File.createTempFile("photo", ".png");
        javax.imageio.ImageIO.write(image, "png", file);
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
    }

    /** Hands the result of a finished screen to the one that opened it. */
    public static void returnResult(Activity opener, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        shadowOf(opener).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Opens the channel from the list of the main screen's tab, as a user taps its row, and waits
     * until it is connected and its tabs show.
     */
    public static ActivitySubEvented openChannel(ActivityMain main, String tab, String name) {
        tapTab(main, tab);
        await("the list of " + tab, () -> shownList(main) != null);
        tapRow(shownList(main), name);
        ActivitySubEvented channel = follow(main, ActivitySubEvented.class);
        waitForFragment(channel, com.zenbenex.cbline.fragments.channel.FragmentChannelContent.class);
        await("the channel's tabs", () -> tab(channel.getWindow().getDecorView(), "Talk") != null);
        return channel;
    }

    /** The list of the main screen's shown tab. */
    public static ListView shownList(ActivityMain main) {
        androidx.viewpager.widget.ViewPager pager = main.findViewById(R.id.viewpager);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return page.getView() == null ? null : page.getView().findViewById(android.R.id.list);
    }

    /** A call to the server's REST API as another user's phone makes it; returns the body. */
    public static String api(String session, String method, String path) throws java.io.IOException {
        String sep = path.contains("?") ? "&" : "?";
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(
                "http://127.0.0.1:18080/api/" + path + sep + "user=" + session + "&lang=en").openConnection();
        http.setRequestMethod(method);
        int code = http.getResponseCode();
        java.io.InputStream in = code < 300 ? http.getInputStream() : http.getErrorStream();
        String body = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        if (code >= 300)
            throw new java.io.IOException(method + " " + path + ": " + code + " " + body);
        return body;
    }

    /** The id of the newest event of the type sent to the user. */
    public static long eventId(Store store, long userId, String type) {
        long id = -1;
        for (java.util.Map<String, Object> e : store.events())
            if (type.equals(e.get("type")) && ((Number) e.get("user_id")).longValue() == userId)
                id = ((Number) e.get("id")).longValue();
        return id;
    }

    /** Makes the user a member of the private channel: asks for access, the owner approves. */
    public static void joinPrivate(Store store, Store.Account owner, Store.Account member, long channelId)
            throws java.io.IOException {
        api(member.session, "GET", "channel/" + channelId + "/access");
        api(owner.session, "GET", "event/" + eventId(store, owner.id, "channel_request") + "?decision=yes");
    }

    /**
     * Another member's phone in the channel: joins the talk server and talks, each talk uploaded
     * to the voice relay and ended with USER_AUDIO_ENDED, as the app does.
     */
    public static class Talker implements AutoCloseable {
        private final java.net.Socket socket;
        private final java.io.DataOutputStream out;
        private final long userId;
        private final long channelId;
        private final java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        private final com.google.gson.Gson gson = new com.google.gson.Gson();
        /** What the talk server sent, as "type json", ALIVE_CHECKs left out. */
        public final java.util.List<String> received = new java.util.concurrent.CopyOnWriteArrayList<>();

        public Talker(long userId, String name, long channelId) throws java.io.IOException {
            this.userId = userId;
            this.channelId = channelId;
            params.put("name", name);
            params.put("client_id", "talker-" + userId);
            params.put("connection_id", "talker-" + userId);
            params.put("coverage", "2.0E7"); // the whole earth, as the app sets by default
            java.net.URL url = new java.net.URL(stubserver.TalkServer.get().url());
            socket = new java.net.Socket(url.getHost(), url.getPort());
            out = new java.io.DataOutputStream(socket.getOutputStream());
            Thread reader = new Thread(() -> {
                try {
                    java.io.DataInputStream in = new java.io.DataInputStream(socket.getInputStream());
                    while (true) {
                        in.readInt();
                        int type = in.readInt();
                        byte[] json = new byte[in.readInt()];
                        in.readFully(json);
                        if (type == 5)
                            send(6, null); // ALIVE_CHECK -> ALIVE_CONFIRM
                        else
                            received.add(type + " " + new String(json, java.nio.charset.StandardCharsets.UTF_8));
                    }
                } catch (java.io.IOException e) {
                    // closed
                }
            });
            reader.setDaemon(true);
            reader.start();
            send(1, user()); // USER_ENTRANCE
        }

        public void set(String param, String value) throws java.io.IOException {
            params.put(param, value);
            send(2, user()); // USER_CHANGED
        }

        private java.util.Map<String, Object> user() {
            java.util.Map<String, Object> user = new java.util.LinkedHashMap<>();
            user.put("channel_id", channelId);
            user.put("user_id", userId);
            user.put("params", new java.util.LinkedHashMap<>(params));
            return user;
        }

        private synchronized void send(int type, Object data) throws java.io.IOException {
            byte[] json = data == null ? new byte[0] : gson.toJson(data).getBytes(java.nio.charset.StandardCharsets.UTF_8);
            out.writeInt(4 + json.length);
            out.writeInt(type);
            out.write(json);
            out.flush();
        }

        /** One talk of the recording: started, uploaded, ended. */
        public void talk(byte[] mp3) throws java.io.IOException {
            String url = stubserver.VoiceRelay.get().dataUrl() + "/streams/" + System.nanoTime() + "_" + userId + ".mp3";
            java.util.Map<String, Object> audio = user();
            audio.put("url", url);
            audio.put("format", "mp3");
            send(13, audio); // USER_AUDIO_STARTED
            java.net.HttpURLConnection upload = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            upload.setDoOutput(true);
            upload.setRequestMethod("POST");
            upload.getOutputStream().write(mp3);
            com.google.gson.JsonObject answer = com.google.gson.JsonParser.parseString(
                    new String(upload.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            audio.put("duration", answer.get("duration").getAsLong());
            send(14, audio); // USER_AUDIO_ENDED
        }

        @Override
        public void close() throws java.io.IOException {
            socket.close();
        }
    }

    /** The action bar's menu item of the screen, once the menu is made. */
    public static android.view.MenuItem menuItem(Activity activity, int id) {
        await("the menu item", () -> {
            androidx.appcompat.widget.Toolbar bar = viewOf(activity.getWindow().getDecorView(), androidx.appcompat.widget.Toolbar.class);
            return bar != null && bar.getMenu().findItem(id) != null;
        });
        return viewOf(activity.getWindow().getDecorView(), androidx.appcompat.widget.Toolbar.class).getMenu().findItem(id);
    }

    /** Taps the row of a list that shows the text. */
    public static void tapRow(AdapterView<?> list, String text) {
        try {
            await("a row " + text, () -> rowOf(list, text) >= 0);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " in the list:\n" + AppTestBase.screenText(list), e);
        }
        int position = rowOf(list, text);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    public static int rowOf(AdapterView<?> list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (viewWithText(list.getChildAt(i), text) != null)
                return list.getFirstVisiblePosition() + i;
        }
        return -1;
    }

    public static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
