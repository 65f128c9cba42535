/*
 * Test helpers for channel scenarios, built on AppDriver and ChannelScreensDriver. signIn runs the
 * whole first-launch flow, while openChannel and showTab select tabs and wait for their content.
 * touch, microphoneHears and runStartedServices play the finger, the microphone and the system.
 * Every wait goes through waitFor, which pauses the choreographer before awaiting. find and
 * findAll walk the view tree depth first and are shared by the other helpers.
 */
package com.zenbenex.cbline;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.zenbenex.cbline.account.LoginActivity;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.activities.ActivitySubEvented;
import com.zenbenex.cbline.fragments.channel.FragmentChannelTalk;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the channel screens as a user would: signs in, opens a channel from a list tab and finds
 * the screens that follow; starts the services the app asked the system to start.
 */
public class ChannelDriver {

    /**
     * Runs the main looper until the condition holds, letting the looper's clock go on with real
     * time so that delayed work (timers of the screens and the talk engine) runs as on a device.
     * Screen frames come with that clock too (Robolectric would otherwise run the frames of an
     * endless animation at once, moving the clock on by minutes).
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        ShadowChoreographer.setPaused(true);
        ChannelScreensDriver.await(what, condition);
    }

    /** Lets the given time pass on the device. */
    public static void pass(long millis) {
        // The condition only compares wall time, so this simply keeps the looper running until the
        // time is up.
        long end = System.currentTimeMillis() + millis;
        waitFor("time to pass", () -> System.currentTimeMillis() >= end);
    }

    /** Signs in a new user by phone and SMS code, saves the callsign and waits for the channel lists. */
    public static ActivityMain signIn(String countryCode, String number) {
        // Permissions and SMS routing are set up first, because the sign-in code arrives by SMS
        // once the phone number is entered.
        AppDriver.grantDevicePermissions();
        AppDriver.routeSmsToDevice();
        ActivityMain main = AppDriver.launchMain().get();
        LoginActivity login = AppDriver.followStarted(main, LoginActivity.class);
        AppDriver.enterPhone(login, countryCode, number);
        AppDriver.waitForFinish(login);
        // Both the profile and the navigation fragment must exist before the callsign screen is
        // followed.
        waitFor("the channel lists", () -> ApplicationCBLine.getInstance().getProfileData() != null
                && main.getSupportFragmentManager().findFragmentByTag("navigation") != null);
        AppDriver.saveCallsign(main, AppDriver.callsignScreen(main), "Skipper");
        return main;
    }

    /**
     * Selects the tab, taps the channel in its list and starts the channel's screen as the system
     * would, handing back its controller so that a test can close it.
     */
    public static ActivityController<ActivitySubEvented> openChannel(ActivityMain main, String tab, String channelName) {
        View root = main.getWindow().getDecorView();
        waitFor("the tabs", () -> find(root, TabLayout.class) != null);
        TabLayout tabs = find(root, TabLayout.class);
        // Tab titles are matched exactly here, unlike the prefix match in showTab.
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (tab.contentEquals(tabs.getTabAt(i).getText()))
                tabs.getTabAt(i).select();
        ListView[] list = new ListView[1];
        View[] item = new View[1];
        waitFor("the channel " + channelName + " in the list", () -> {
            for (ListView candidate : findAll(root, ListView.class, new ArrayList<>())) {
                // Lists under other tabs may still hold rows. Only a shown list counts, so the tap
                // goes to the visible one.
                if (!candidate.isShown())
                    continue;
                for (int i = 0; i < candidate.getChildCount(); i++) {
                    View child = candidate.getChildAt(i);
                    if (AppTestBase.screenText(child).contains(channelName)) {
                        list[0] = candidate;
                        item[0] = child;
                        return true;
                    }
                }
            }
            return false;
        });
        // The position comes from the list itself, so the click carries the same position and id
        // that a finger tap would.
        int position = list[0].getPositionForView(item[0]);
        list[0].performItemClick(item[0], position, list[0].getItemIdAtPosition(position));
        waitFor("the channel screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(ActivitySubEvented.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** Runs the app until the other client gets a packet of the type. */
    public static TalkClient.Packet waitForPacket(TalkClient client, int type) {
        TalkClient.Packet[] packet = new TalkClient.Packet[1];
        // take is polled on each round, and the assignment inside the lambda keeps the packet it
        // returned.
        waitFor("a packet of type " + type, () -> (packet[0] = client.take(type)) != null);
        return packet[0];
    }

    /**
     * The shown row of the list that holds the text, once the list is laid out: a list whose
     * data changed since its last layout lets a finger's press pass.
     */
    public static View waitForRow(ViewGroup list, String text) {
        View[] row = new View[1];
        waitFor("the row " + text, () -> {
            // While a layout is pending the loop does not run at all, so rows are matched only
            // after the list has laid out its new data.
            for (int i = 0; i < list.getChildCount() && !list.isLayoutRequested(); i++)
                if (AppTestBase.screenText(list.getChildAt(i)).contains(text))
                    return (row[0] = list.getChildAt(i)) != null;
            return false;
        });
        return row[0];
    }

    /** The talk screen of an open channel, once the channel is connected. */
    public static FragmentChannelTalk waitForTalkScreen(FragmentActivity activity) {
        FragmentChannelTalk[] talk = new FragmentChannelTalk[1];
        waitFor("the talk screen", () -> {
            talk[0] = ChannelScreensDriver.find(activity, FragmentChannelTalk.class);
            // The talk view being enabled is taken as the sign that the channel has connected.
            return talk[0] != null && talk[0].isResumed() && talk[0].getView().findViewById(ru.nortevel.cbline.R.id.talk).isEnabled();
        });
        return talk[0];
    }

    /** Selects the tab of the screen and waits for the fragment it shows. */
    public static <T extends Fragment> T showTab(FragmentActivity activity, String tab, Class<T> type) {
        View root = activity.getWindow().getDecorView();
        for (TabLayout tabs : findAll(root, TabLayout.class, new ArrayList<>()))
            for (int i = 0; i < tabs.getTabCount(); i++)
                if (tabs.getTabAt(i).getText().toString().startsWith(tab))
                    tabs.getTabAt(i).select();
        Object[] found = new Object[1];
        waitFor(tab, () -> {
            found[0] = ChannelScreensDriver.find(activity, type);
            // Requires a resumed fragment that has a view, so callers can look up its views
            // straight away.
            return found[0] != null && ((Fragment) found[0]).isResumed() && ((Fragment) found[0]).getView() != null;
        });
        return type.cast(found[0]);
    }

    /**
     * Starts, as the system would, the services the app asked for since the last call, and hands
     * each its start command; returns the last one started.
     */
    public static Service runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Service last = null;
        Intent intent;
        // Drains the queue of started services. Each intent is consumed, so a later call sees only
        // services started since.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // Calls create and then startCommand with flags 0 and start id 1, as for a first
                // start.
                last = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return last;
    }

    /** Puts a finger on the middle of the view (down) or lifts it (up). */
    public static void touch(View view, int action) {
        touch(view, action, view.getHeight() / 2f);
    }

    /** Puts a finger on the view at the height (down) or lifts it (up). */
    public static void touch(View view, int action, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        // x is always the middle of the view, and the down time and event time are the same.
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled after dispatch because obtain takes it from a pool.
        event.recycle();
    }

    /**
     * The device's microphone hears a sine tone: reads return at the pace of speech, as a
     * microphone's do.
     */
    public static void microphoneHears(int frequency) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long position;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Samples form a sine of amplitude 12000 at 22050 Hz. position carries on from one
                // read to the next, so the tone has no breaks.
                int rate = 22050;
                for (int i = 0; i < sizeInShorts; i++, position++)
                    audioData[offsetInShorts + i] = (short) (12000 * Math.sin(2 * Math.PI * frequency * position / rate));
                try {
                    // Sleeps for as long as the samples last: 2205 shorts take 100 ms, so reads
                    // arrive at real-time pace.
                    Thread.sleep(1000L * sizeInShorts / rate);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the recording thread can see it and stop.
                    Thread.currentThread().interrupt();
                }
                return sizeInShorts;
            }
        });
    }

    /**
     * Returns the first match in depth-first pre-order, so an outer view wins over one inside it;
     * returns null when there is no match.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        List<T> all = findAll(view, type, new ArrayList<>());
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Collects matches into the given list and returns it, checking the view itself before its
     * children.
     */
    public static <T extends View> List<T> findAll(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                findAll(group.getChildAt(i), type, found);
        }
        return found;
    }
}
