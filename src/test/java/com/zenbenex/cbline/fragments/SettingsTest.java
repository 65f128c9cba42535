/*
 * Robolectric tests of the settings screen. The first test changes the theme and follows the
 * screens the app restarts into, checking each one's isLightTheme attribute. The second test turns
 * off four switches, reopens settings to see them stored, then opens a channel in which Boris, a
 * TalkClient on the stub server, watches Anna's packets. It checks that the map tab is gone, that
 * Anna's location is not sent, and that no MediaPlayer is created for the start sound or the roger
 * beep. The field boris is set only by the second test, so the @After method closes it only when
 * it is set.
 */
package com.zenbenex.cbline.fragments;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.tabs.TabLayout;
import com.zenbenex.cbline.AppDriver;
import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ChannelDriver;
import com.zenbenex.cbline.ChannelListDriver;
import com.zenbenex.cbline.ChannelScreensDriver;
import com.zenbenex.cbline.HostAudioTrack;
import com.zenbenex.cbline.ProfileDriver;
import com.zenbenex.cbline.TalkClient;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.activities.ActivitySubEvented;
import com.zenbenex.cbline.fragments.channel.FragmentChannelTalk;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import ru.nortevel.cbline.R;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = HostAudioTrack.class)
public class SettingsTest extends AppTestBase {

    private TalkClient boris;

    @After
    public void leave() throws Exception {
        if (boris != null) {
            boris.close();
            ChannelScreensDriver.leave();
        }
    }

    @Test
    public void theDarkThemeRecreatesTheScreens() {
        AppDriver.grantDevicePermissions();
        ChannelListDriver.signedIn(server.store(), "Anna", "+79001112233");
        ActivityController<ActivityMain> mainController = AppDriver.launchMain();
        ActivityMain main = mainController.get();
        // Settings are opened only after the main screen has built its tabs, so the later
        // recreation of the main screen starts from a fully built screen.
        waitFor("the channel tabs", () -> main.findViewById(R.id.viewpager) != null);
        ActivitySubEvented settings = ProfileDriver.openSettings(main);
        assertTrue(isLight(settings));

        ((Spinner) settings.findViewById(R.id.theme)).setSelection(1);
        // Picking position 1 makes settings finish and start again, and followStarted then picks
        // up the new instance, which must resolve as dark.
        waitFor("the settings to close", settings::isFinishing);
        ActivitySubEvented darkSettings = AppDriver.followStarted(settings, ActivitySubEvented.class);
        assertFalse(isLight(darkSettings));
        assertEquals("Dark", ((TextView) ((Spinner) darkSettings.findViewById(R.id.theme)).getSelectedView()).getText().toString());

        // back on the main screen
        mainController.pause().resume();
        // Resuming the main screen after the theme change makes it finish and start a new copy of
        // itself, which is followed and checked to be dark as well.
        assertTrue(main.isFinishing());
        assertFalse(isLight(AppDriver.followStarted(main, ActivityMain.class)));
    }

    @Test
    public void theSwitchesPersistAndTakeEffectInAChannel() throws Exception {
        Store.Account anna = ChannelListDriver.signedIn(server.store(), "Anna", "+79001112233");
        long channelId = server.store().createChannel(anna.id, "Hikers", true, 1);
        Store.Account borisAccount = server.store().createUser("Boris", "+79004445566");
        // Boris is a separate client that has joined the channel, so what Anna's phone sends can
        // be read from boris.received.
        boris = new TalkClient(borisAccount.id, "Boris");
        boris.join(channelId);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both location and the GPS provider are turned on, so the fix simulated later reaches the
        // app and only the my_location switch can keep it from being sent.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        List<MediaPlayer> beeps = new ArrayList<>();
        // Every MediaPlayer reports a 300 ms duration and is recorded when it is created, so the
        // size of beeps counts every sound the app prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(player));
        ActivityMain main = ChannelScreensDriver.launchSignedIn();

        ActivitySubEvented settings = ProfileDriver.openSettings(main);
        int[] switches = {R.id.roger_beep, R.id.start_broadcasting_sound, R.id.use_map, R.id.my_location};
        // All four switches start on, and each click turns one off.
        for (int id : switches) {
            assertTrue(((SwitchCompat) settings.findViewById(id)).isChecked());
            settings.findViewById(id).performClick();
        }
        settings.finish();
        // A new settings screen reads the stored values, so each switch being off proves the
        // change was saved and not only shown.
        ActivitySubEvented again = ProfileDriver.openSettings(main);
        for (int id : switches)
            assertFalse(((SwitchCompat) again.findViewById(id)).isChecked());
        again.finish();

        ActivitySubEvented channel = ChannelScreensDriver.openChannel(main, "Created", "Hikers");
        TabLayout tabs = ChannelDriver.find(channel.getWindow().getDecorView(), TabLayout.class);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++)
            titles.add(tabs.getTabAt(i).getText().toString());
        // With use_map off, no tab title may start with "Map"; the titles are put in the failure
        // message.
        assertFalse(titles.toString(), titles.stream().anyMatch(t -> t.startsWith("Map")));

        // the phone finds itself: Boris gets the change, without the place
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.75);
        here.setLongitude(37.62);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        // Anna's USER_CHANGED packet shows her phone reacted to the fix, and the check below then
        // makes sure none of the received packets carries the latitude.
        ChannelScreensDriver.await("Anna's change at Boris's phone", () -> boris.received.stream().anyMatch(
                p -> p.type == TalkClient.USER_CHANGED && p.json.toString().contains("\"user_id\":" + anna.id)));
        assertTrue(boris.received.toString(), boris.received.stream().noneMatch(p -> p.toString().contains("55.75")));

        // talking starts without the start sound
        FragmentChannelTalk talkScreen = ChannelDriver.waitForTalkScreen(channel);
        View talk = talkScreen.getView().findViewById(R.id.talk);
        ChannelDriver.microphoneHears(440);
        // Touch down on the talk control starts sending the tone the fake microphone hears, and
        // the AUDIO_LINK packet at Boris proves the talk began even though the start sound is off.
        ChannelDriver.touch(talk, MotionEvent.ACTION_DOWN);
        ChannelScreensDriver.await("the talk at Boris's phone", () -> boris.received.stream().anyMatch(p -> p.type == TalkClient.AUDIO_LINK));
        ChannelDriver.touch(talk, MotionEvent.ACTION_UP);
        // Boris's talk ends without the roger beep
        TextView voiceName = talkScreen.getView().findViewById(R.id.voiceName);
        // Boris talks on his own thread, so this thread stays free to poll voiceName while his
        // voice plays.
        Thread talking = new Thread(() -> {
            try {
                boris.talk(TalkClient.encodeMp3(TalkClient.tone(660, 22050, 1000), 22050), 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        talking.start();
        ChannelScreensDriver.await("Boris's voice", () -> voiceName.getVisibility() == View.VISIBLE);
        ChannelScreensDriver.await("the voice to end", () -> voiceName.getVisibility() != View.VISIBLE);
        // Extra time lets a late beep player be created before the count is checked, since the
        // roger beep would follow the end of the voice.
        ChannelScreensDriver.pass(500);
        assertEquals(0, beeps.size());
    }

    /**
     * Resolves isLightTheme from the screen's own theme; a light theme gives nonzero data and a
     * dark one gives 0.
     */
    private static boolean isLight(Context screen) {
        TypedValue value = new TypedValue();
        screen.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true);
        return value.data != 0;
    }
}
