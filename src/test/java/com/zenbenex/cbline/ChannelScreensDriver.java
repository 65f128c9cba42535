/*
 * Test helpers for the channel screens, built on Robolectric's main looper: await polls a
 * condition while moving the looper's clock on by the real time elapsed, and nearly every other
 * helper either waits through it or idles the looper after acting. View, tab and fragment searches
 * walk the hierarchy depth first and return the first visible or added match, so they see what a
 * user could see. A typical test stores an account, launches the main screen, opens a channel
 * through its tab and row, then taps views, answers pickers and results, and calls the stub
 * server's REST API as other users. leave closes the app's talk connection at the end.
 */
package com.zenbenex.cbline;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenbenex.cbline.account.AppAccount;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.activities.ActivitySubEvented;
import com.zenbenex.cbline.appimpl.AppSessionProvider;
import com.zenbenex.cbline.fragments.channel.FragmentChannelContent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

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
        // The account manager and the app's settings are those of the test's application, so each
        // test starts from what it stores here.
        Application app = RuntimeEnvironment.getApplication();
        AccountManager accounts = AccountManager.get(app);
        // The account is named by the phone and added with no password or user data; the server
        // user's refresh token goes on it under the token type AppAccount.TOKEN_REFRESH.
        AppAccount account = new AppAccount(phone);
        accounts.addAccountExplicitly(account, null, null);
        accounts.setAuthToken(account, AppAccount.TOKEN_REFRESH, user.refreshToken);
        // Written after the account exists, so the name recorded matches an account on the device.
        new AppSessionProvider(app).saveAccountName(phone);
    }

    /** Launches the app with the stored account and waits for the channel lists. */
    public static ActivityMain launchSignedIn() {
        AppDriver.grantDevicePermissions();
        // Image access is granted on top of the device permissions, so screens that read images
        // get no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ActivityMain main = AppDriver.launchMain().get();
        // Waits until the tabs fragment is added anywhere in the fragment tree, nested fragments
        // included.
        await("the channel lists", () -> find(main, ActivityMain.FragmentChannelTabs.class) != null);
        return main;
    }

    /** Taps the tab with the title among the tabs of the screen. */
    public static void tapTab(FragmentActivity activity, String title) {
        try {
            // On a timeout, the screen's text is added to the message so the failure shows which
            // tabs were there.
            await("the tab " + title, () -> tab(activity.getWindow().getDecorView(), title) != null);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " on the screen:\n" + AppTestBase.screenText(activity), e);
        }
        // Looked up again after the wait, as the wait's lambda can't return it.
        TabLayout.Tab tab = tab(activity.getWindow().getDecorView(), title);
        // Clicking the tab's own view selects it as a tap would; the idle runs the selection.
        tab.view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches depth first for a shown TabLayout holding a tab whose text is the title, or the
     * title followed by " (", so "Talk" also matches "Talk (3)". Tabs with no text are skipped,
     * and a TabLayout with no match still has its children searched.
     */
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
    public static void await(String what, BooleanSupplier condition) {
        // The deadline is 20 seconds of wall-clock time.
        long end = System.currentTimeMillis() + 20000;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            // The clock moves on by exactly the real time since the last pass, for example about
            // 20 ms plus the time the check took, so delayed work becomes due as on a device. The
            // first pass moves it by 0 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // The condition is checked after each idle and before the deadline test, so it always
            // gets one check even when time is already up.
            if (condition.getAsBoolean())
                return;
            if (now > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                // The 20 ms sleep lets real time pass and gives other threads time to finish and
                // post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the time pass on the device. */
    public static void pass(long millis) {
        // Waits until the wall clock reaches the end; since await moves the looper's clock by real
        // time, the device's clock moves on by the same amount.
        long end = System.currentTimeMillis() + millis;
        await("time to pass", () -> System.currentTimeMillis() >= end);
    }

    /**
     * Leaves the channel the app is in, so that no connection of a test's app outlives the test.
     */
    public static void leave() {
        // Both null checks skip the disconnect when no app or talk engine was started.
        ApplicationCBLine app = ApplicationCBLine.getInstance();
        if (app != null && app.getTalkEngine() != null) {
            app.getTalkEngine().disconnect();
            await("the app to leave", () -> !app.getTalkEngine().getChannelManager().isConnected());
        }
        // The 700 ms always pass, also when nothing was connected, so that work posted after the
        // disconnect runs too.
        pass(700);
    }

    /** The first added fragment of the class anywhere in the activity. */
    public static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        // Searches depth first in the manager's order, checking each fragment before its children;
        // fragments that are not added are skipped along with their children.
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f) && f.isAdded())
                return (T) f;
            T inner = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (inner != null)
                return inner;
        }
        return null;
    }

    /**
     * Waits until the fragment is added and has made its view, then looks it up again; this is the
     * same fragment unless the tree changed in between.
     */
    public static <T extends Fragment> T waitForFragment(FragmentActivity activity, Class<T> type) {
        await(type.getSimpleName(), () -> {
            T f = find(activity, type);
            return f != null && f.getView() != null;
        });
        return find(activity, type);
    }

    /** The first visible view under root whose text is the given one. */
    public static View viewWithText(View root, String text) {
        // A view that is invisible or gone hides its whole subtree. Visibility is checked only
        // from root down, so a root inside a hidden parent is still searched.
        if (root.getVisibility() != View.VISIBLE)
            return null;
        // The whole text must match, compared through contentEquals so that styled text compares
        // by its characters.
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
        // The root itself is returned when it is of the type.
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
    public static void select(Spinner spinner, String text) {
        // Each item is compared through String.valueOf, so any item with a readable toString
        // works; the first match is chosen.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                // The idle lets the selection's callbacks reach the screen before the caller
                // checks it.
                spinner.setSelection(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no item " + text + " in the spinner");
    }

    /** Taps the item at the position of an adapter view (a list, a cover flow). */
    public static void tapItem(AdapterView<?> view, int position) {
        // Lays the view out at 480 by 800 px so that it has child views for its visible positions.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        // The child index is the position minus the first visible position: with first visible 3,
        // position 5 is child 2. A position outside the laid-out rows gives a null item.
        View item = view.getChildAt(position - view.getFirstVisiblePosition());
        view.performItemClick(item, position, view.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Answers the image picker that the screen opened with a photo of the given size, as the
     * gallery app would: a file URI of a PNG.
     */
    public static void pickImage(Activity screen, int width, int height) throws IOException {
        // Takes the next activity the screen started for a result, which then counts as handled,
        // so a second call sees the one after it.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        if (picker == null || !Intent.ACTION_CHOOSER.equals(picker.intent.getAction()))
            throw new AssertionError("no image picker opened: " + (picker == null ? null : picker.intent));
        // A solid orange RGB image of the requested size, written as a PNG to a temporary file.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        File file = File.createTempFile("photo", ".png");
        ImageIO.write(image, "png", file);
        // Robolectric finds the request code from the chooser intent the screen started and
        // delivers the file URI to the screen's result handler.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
    }

    /** Hands the result of a finished screen to the one that opened it. */
    public static void returnResult(Activity opener, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        // The finished screen's intent must be the one the opener started, since the request code
        // is found by it; the result code and data are what the finished screen set.
        shadowOf(opener).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Opens the channel from the list of the main screen's tab, as a user taps its row, and waits
     * until it is connected and its tabs show.
     */
    public static ActivitySubEvented openChannel(ActivityMain main, String tab, String name) {
        // The tab is selected first, then the wait lasts until its page has a list, then the row
        // is tapped.
        tapTab(main, tab);
        await("the list of " + tab, () -> shownList(main) != null);
        tapRow(shownList(main), name);
        // AppDriver.followStarted gives the channel activity the main screen started.
        ActivitySubEvented channel = AppDriver.followStarted(main, ActivitySubEvented.class);
        waitForFragment(channel, FragmentChannelContent.class);
        // A tab titled "Talk", or "Talk (...)", is taken as the sign that the channel's tabs show.
        await("the channel's tabs", () -> tab(channel.getWindow().getDecorView(), "Talk") != null);
        return channel;
    }

    /** The list of the main screen's shown tab. */
    public static ListView shownList(ActivityMain main) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Asks the adapter for the fragment of the current page instead of searching the laid-out
        // children; the result is null until that fragment has made its view.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return page.getView() == null ? null : page.getView().findViewById(android.R.id.list);
    }

    /**
     * A call to the server's REST API as another user's phone makes it; fails unless it answers
     * 2xx, returns the body.
     */
    public static String api(String session, String method, String path) {
        try {
            HttpURLConnection http = connect(session, method, path);
            int code = http.getResponseCode();
            // The body is read before the status check, from the error stream for codes of 300 and
            // up, so a failure carries it.
            InputStream in = code < 300 ? http.getInputStream() : http.getErrorStream();
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // For example a 404 on "channel/5/access" fails with "GET channel/5/access: 404" and
            // the server's body.
            if (code >= 300)
                throw new AssertionError(method + " " + path + ": " + code + " " + body);
            return body;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The HTTP status of such a call. */
    public static int status(String session, String method, String path) {
        try {
            // Reads only the status, not the body.
            return connect(session, method, path).getResponseCode();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static HttpURLConnection connect(String session, String method, String path) throws IOException {
        // A path with a query gets "&": "event/7?decision=yes" becomes
        // "event/7?decision=yes&user=…&lang=en", while "channel/5/access" gets "?user=…".
        String sep = path.contains("?") ? "&" : "?";
        HttpURLConnection http = (HttpURLConnection) new URL(
                "http://127.0.0.1:18080/api/" + path + sep + "user=" + session + "&lang=en").openConnection();
        http.setRequestMethod(method);
        return http;
    }

    /** Makes the user a member of the private channel: asks for access, the owner approves. */
    public static void joinPrivate(Store.Account owner, Store.Account member, long channelId) {
        // The access request comes first, since it makes the owner's channel_request event; event
        // takes the last one, so older requests to the owner don't get in the way.
        api(member.session, "GET", "channel/" + channelId + "/access");
        api(owner.session, "GET", "event/" + EventDriver.event(owner.id, "channel_request").get("id") + "?decision=yes");
    }

    /** The action bar's menu item of the screen, once the menu is made. */
    public static MenuItem menuItem(Activity activity, int id) {
        // Waits for a visible toolbar whose menu has the item, then finds it again to return it.
        await("the menu item", () -> {
            Toolbar bar = viewOf(activity.getWindow().getDecorView(), Toolbar.class);
            return bar != null && bar.getMenu().findItem(id) != null;
        });
        return viewOf(activity.getWindow().getDecorView(), Toolbar.class).getMenu().findItem(id);
    }

    /** Taps the row of a list that shows the text. */
    public static void tapRow(AdapterView<?> list, String text) {
        try {
            await("a row " + text, () -> rowOf(list, text) >= 0);
        } catch (AssertionError e) {
            // On a timeout, the list's text is added to the message so the failure shows the rows
            // there.
            throw new AssertionError(e.getMessage() + " in the list:\n" + AppTestBase.screenText(list), e);
        }
        int position = rowOf(list, text);
        // The child index is the position minus the first visible position, as in tapItem.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    public static int rowOf(AdapterView<?> list, String text) {
        // The list is laid out 480 px wide and 4000 px tall so that a long list has many rows as
        // children at once; rows past that height are not searched. A row matches when any visible
        // view in it has exactly the text, and the result is its adapter position, or -1.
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
        // Gives the latest dialog only while it is showing; one that was dismissed gives null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
