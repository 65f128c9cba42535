/*
 * Runs the app end to end as a JUnit test and prints what each screen shows. start resets the
 * server, grants permissions, routes SMS, launches ActivityMain and waits for whichever first
 * screen appears: a dialog, the sign-in screen or the channel lists. When a phone number is given
 * it signs that user in through the SMS code, saves a callsign, and walk then drives a channel
 * conversation with a second TalkClient user, the channel lists, an invitation event, settings and
 * the profile. HostAudioTrack is enabled so audio the app plays is captured instead of dropped.
 */
package com.zenbenex.cbline;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonObject;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.zenbenex.cbline.account.LoginActivity;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.activities.ActivitySubEvented;
import com.zenbenex.cbline.fragments.channels.FragmentChannelListCreated;
import com.zenbenex.cbline.fragments.channel.FragmentChannelMemberGroupList;
import com.zenbenex.cbline.fragments.channel.FragmentChannelNew;
import com.zenbenex.cbline.fragments.channel.FragmentChannelTalk;
import com.zenbenex.cbline.fragments.channel.FragmentHistory;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import ru.nortevel.cbline.R;
import stubserver.Store;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches ActivityMain as the launcher intent does, against the
 * stand-in server on this machine, and prints what each screen shows. With -Dphone=+7... it signs
 * in a new user with that number through the sign-in screen and the SMS code, saves the callsign
 * the app then asks for, and walks through the app as that user (see walk). Not part of the test run.
 */
@Config(shadows = HostAudioTrack.class)
public class StartApp extends AppTestBase {

    /**
     * Three first screens are possible, and each branch below handles one: a dialog is dismissed,
     * a started activity means sign-in, and the navigation fragment means the user is already
     * signed in.
     */
    @Test
    public void start() throws Exception {
        // The seed's service message, which AppTestBase clears for the tests, shows as on a device.
        server.reset();
        AppDriver.grantDevicePermissions();
        // Permissions and SMS routing are set before launch because the sign-in flow reads the SMS
        // code as soon as it is sent.
        AppDriver.routeSmsToDevice();
        ActivityMain main = AppDriver.launchMain().get();
        waitFor("the first screen", () -> shadowOf(main).peekNextStartedActivity() != null
                || main.getSupportFragmentManager().findFragmentByTag("navigation") != null
                || ChannelScreensDriver.latestDialog() != null);
        Dialog message = ChannelScreensDriver.latestDialog();
        if (message != null) {
            print("Dialog", message.getWindow().getDecorView());
            ((AlertDialog) message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The second wait leaves out the dialog case, since the dialog just dismissed would
            // otherwise satisfy it at once.
            waitFor("the first screen", () -> shadowOf(main).peekNextStartedActivity() != null
                    || main.getSupportFragmentManager().findFragmentByTag("navigation") != null);
        }
        // A started activity at this point is taken as the sign-in screen; followStarted checks
        // that it is a LoginActivity.
        if (shadowOf(main).peekNextStartedActivity() != null) {
            LoginActivity login = AppDriver.followStarted(main, LoginActivity.class);
            print("Sign-in screen", login);
            String phone = System.getProperty("phone");
            // Without a phone number the run stops after printing the sign-in screen.
            if (phone == null || phone.isEmpty())
                return;
            // With no default region PhoneNumberUtil needs a leading plus: "+79005550001" gives
            // country code 7 and national number 9005550001.
            Phonenumber.PhoneNumber number = PhoneNumberUtil.getInstance().parse(phone, null);
            AppDriver.enterPhone(login, "" + number.getCountryCode(), "" + number.getNationalNumber());
            AppDriver.waitForFinish(login);
            // A new user is asked for a callsign first.
            ActivitySubEvented callsign = AppDriver.callsignScreen(main);
            AppDriver.saveCallsign(main, callsign, "Skipper");
            print("Callsign screen, typed and saved", callsign);
            // Prints the latest toast's text, the app's answer to saving the callsign.
            System.out.println(ShadowToast.getTextOfLatestToast());
        }
        waitFor("the channel lists", () -> main.getSupportFragmentManager().findFragmentByTag("navigation") != null);
        long end = System.currentTimeMillis() + 3000;
        // A fixed three-second pause by wall clock, not a condition, gives the channel lists time
        // to load before printing.
        waitFor("the lists to load", () -> System.currentTimeMillis() > end);
        print("Main screen", main);
        // walk runs whenever the phone property is present, even when the user was already signed
        // in.
        if (System.getProperty("phone") != null)
            walk(main);
    }

    /**
     * What a new user does next: makes a channel, talks in it with a second user (a second client
     * of the talk server), reads its history and members, looks through the lists, gets an event,
     * and opens the settings and the profile. Each screen is printed.
     */
    private void walk(ActivityMain main) throws Exception {
        // The device plays the app's sounds (its beeps) as any device would.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ChannelListDriver.openTab(main, R.string.tab_created);
        FragmentChannelListCreated created = ChannelScreensDriver.waitForFragment(main, FragmentChannelListCreated.class);
        ChannelScreensDriver.viewOf(created.getView(), FloatingActionButton.class).performClick();
        ActivitySubEvented create = AppDriver.followStarted(main, ActivitySubEvented.class);
        ChannelScreensDriver.waitForFragment(create, FragmentChannelNew.class);
        ((TextView) create.findViewById(R.id.channelName)).setText("Harbour");
        ((TextView) create.findViewById(R.id.channelDescription)).setText("Boats and weather");
        // The language spinner is counted as loaded only when it has more than one entry.
        ChannelDriver.waitFor("the languages", () -> ((Spinner) create.findViewById(R.id.channelLanguage)).getCount() > 1);
        print("New channel", create);
        create.findViewById(R.id.create).performClick();
        ChannelScreensDriver.await("the new channel", create::isFinishing);
        // Hands the finished activity's result back to ActivityMain as the system would.
        ChannelScreensDriver.returnResult(main, create);

        Store.Account olgaAccount = server.store().createUser("Olga", "+79005550001");
        // Olga joins channel id 1, relied on to be the Harbour channel just created.
        long channelId = 1;
        // try-with-resources closes Olga's socket, ending her reader thread when this block is
        // left.
        try (TalkClient olga = new TalkClient(olgaAccount.id, "Olga")) {
            olga.join(channelId);
            ActivitySubEvented channel = ChannelDriver.openChannel(main, "Created", "Harbour").get();
            FragmentChannelTalk talkScreen = ChannelDriver.waitForTalkScreen(channel);
            print("Channel, Olga is in it too", talkScreen.getView());

            TextView voiceName = talkScreen.getView().findViewById(R.id.voiceName);
            // 660 Hz for 1500 ms at 22050 Hz gives 33075 samples, encoded as MP3 for Olga to send.
            byte[] voice = TalkClient.encodeMp3(TalkClient.tone(660, 22050, 1500), 22050);
            // talk sleeps between chunks, so it runs on its own thread while this thread waits on
            // the screen.
            new Thread(() -> {
                try {
                    olga.talk(voice, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            // The voice name shows only while a voice plays, so it appearing and then hiding
            // brackets Olga's message.
            ChannelDriver.waitFor("Olga's voice", () -> voiceName.getVisibility() == View.VISIBLE);
            print("Olga talks", talkScreen.getView());
            ChannelDriver.waitFor("Olga's voice to end", () -> voiceName.getVisibility() != View.VISIBLE);

            // From here the microphone hears a 440 Hz tone, which Olga should receive once the
            // talk button is held.
            ChannelDriver.microphoneHears(440);
            View talk = talkScreen.getView().findViewById(R.id.talk);
            ChannelDriver.touch(talk, MotionEvent.ACTION_DOWN);
            JsonObject link = ChannelDriver.waitForPacket(olga, TalkClient.AUDIO_LINK).json.getAsJsonObject();
            // fetch reads until the upload ends, which happens only after the button is released,
            // so it runs on its own thread.
            FutureTask<byte[]> heard = new FutureTask<>(() -> TalkClient.fetch(link.get("url").getAsString()));
            new Thread(heard).start();
            // Holds the button for about 1.5 s of recording before releasing it.
            ChannelDriver.pass(1500);
            print("Holding the talk button", talkScreen.getView());
            ChannelDriver.touch(talk, MotionEvent.ACTION_UP);
            ChannelDriver.waitFor("Olga to hear it", heard::isDone);
            short[] pcm = TalkClient.decodeMp3(heard.get(20, TimeUnit.SECONDS));
            // Duration is sample count over 22050; e.g. 33075 samples print as 1.5 s.
            System.out.printf("===== Olga heard %.1f s of a %.0f Hz tone =====%n", pcm.length / 22050.0, TalkClient.frequency(pcm, 22050));

            ChannelScreensDriver.tapTab(channel, "Messages");
            FragmentHistory history = ChannelScreensDriver.waitForFragment(channel, FragmentHistory.class);
            // More than one row is required, so the history shows at least two messages.
            ChannelDriver.waitFor("the messages", () -> history.getListView().getAdapter() != null && history.getListView().getAdapter().getCount() > 1);
            print("History", history.getView());
            FragmentChannelMemberGroupList members = ChannelDriver.showTab(channel, "Members", FragmentChannelMemberGroupList.class);
            ChannelDriver.pass(1000);
            print("Members", members.getView());
            talkScreen.getView().findViewById(R.id.exit).performClick();
            ChannelDriver.pass(1000);
        }

        // Each channel list tab is opened in turn and its shown text printed.
        for (int tab : new int[]{R.string.tab_main, R.string.tab_private, R.string.tab_favorite, R.string.tab_history, R.string.tab_created}) {
            ChannelListDriver.openTab(main, tab);
            ChannelDriver.pass(1000);
            System.out.println("===== Tab " + main.getString(tab) + " =====");
            System.out.print(ChannelListDriver.shownText(main));
        }

        long olgasChannel = server.store().createChannel(olgaAccount.id, "Olga's boats", true, 1);
        long me = ApplicationCBLine.getInstance().getProfileData().id;
        // Olga's session asks the server to invite the app's user into her new channel.
        ChannelScreensDriver.api(olgaAccount.session, "GET", "member/" + me + "/invite?channel=" + olgasChannel);
        // The event is pushed by hand so the badge updates without waiting for a poll.
        EventDriver.push("user_event", EventDriver.eventJson(EventDriver.event(me, "channel_invitation")));
        ChannelDriver.waitFor("the events badge", () -> "1".equals(EventDriver.badge(main)));
        print("An event came", main);
        ((View) main.findViewById(R.id.event_count).getParent()).performClick();
        ChannelDriver.waitFor("the event", () -> ChannelScreensDriver.latestDialog() != null);
        print("Event", ChannelScreensDriver.latestDialog().getWindow().getDecorView());

        ActivitySubEvented settings = ProfileDriver.openSettings(main);
        ChannelDriver.pass(1000);
        print("Settings", settings);
        settings.findViewById(R.id.profileSettings).performClick();
        ActivitySubEvented profile = AppDriver.followStarted(settings, ActivitySubEvented.class);
        ChannelDriver.waitFor("the profile fields", () -> ((ViewGroup) profile.findViewById(R.id.fields_layout)).getChildCount() > 0);
        print("Profile", profile);
    }

    private static void print(String title, View screen) {
        System.out.println("===== " + title + " =====");
        System.out.print(screenText(screen));
    }

    /**
     * Prints the activity's class name and title before its view text, then a closing rule.
     */
    private static void print(String title, Activity activity) {
        System.out.println("===== " + title + " (" + activity.getClass().getSimpleName() + ") =====");
        System.out.println(activity.getTitle());
        System.out.print(screenText(activity));
        System.out.println("=====");
    }
}
