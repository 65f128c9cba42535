/*
 * Robolectric test of a channel's map tab against the stub server. Other members are TalkClients
 * that join the channel and set their own latitude and longitude; one joins with no location. The
 * phone gets a simulated GPS fix, the map tab is opened, and the markers are read from the
 * GoogleMap, where the flat marker is taken as the user's own. The test also checks that the fix
 * is sent to other members, and that a distance choice removes far members. Every client is kept
 * in talkers so @After can close it.
 */
package com.zenbenex.cbline.fragments.channel;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.zenbenex.cbline.AppTestBase;
import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.ChannelListDriver;
import com.zenbenex.cbline.ChannelScreensDriver;
import com.zenbenex.cbline.TalkClient;
import com.zenbenex.cbline.activities.ActivityMain;
import com.zenbenex.cbline.activities.ActivitySubEvented;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.nortevel.cbline.R;
import stubserver.Store;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChannelMapTest extends AppTestBase {

    private final List<TalkClient> talkers = new ArrayList<>();

    @After
    public void leave() throws Exception {
        for (TalkClient talker : talkers)
            talker.close();
        ChannelScreensDriver.leave();
    }

    private TalkClient member(String name, String phone, long channelId, double lat, double lng) throws Exception {
        Store.Account account = server.store().createUser(name, phone);
        TalkClient talker = new TalkClient(account.id, name);
        talker.join(channelId);
        // The coordinates are sent as strings, for example 55.76 becomes "55.76".
        talker.set("latitude", "" + lat);
        talker.set("longitude", "" + lng);
        talkers.add(talker);
        return talker;
    }

    private static List<String> markers(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        // Markers without a title are skipped, and a flat marker gets " (own)" added, so the list
        // reads like "Olga (own)".
        for (Marker marker : map.getMarkers())
            if (marker.getTitle() != null)
                titles.add(marker.getTitle() + (marker.isFlat() ? " (own)" : ""));
        return titles;
    }

    @Test
    public void showsMembersWithLocationsSharesOwnAndFiltersByDistance() throws Exception {
        Store.Account owner = ChannelListDriver.signedIn(server.store(), "Olga", "+79001112233");
        long channelId = server.store().createChannel(owner.id, "Hikers", true, 1);
        TalkClient boris = member("Boris", "+79004445566", channelId, 55.76, 37.63);
        member("Yana", "+79005550000", channelId, 59.93, 30.33);
        // Nowhere joins without setting a location, so three markers are expected: Olga's own,
        // Boris and Yana.
        Store.Account nowhere = server.store().createUser("Nowhere", "+79005551111");
        TalkClient nowhereTalker = new TalkClient(nowhere.id, "Nowhere");
        nowhereTalker.join(channelId);
        talkers.add(nowhereTalker);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityMain main = ChannelScreensDriver.launchSignedIn();
        ActivitySubEvented channel = ChannelScreensDriver.openChannel(main, "Created", "Hikers");
        // The phone finds itself in Moscow.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.75);
        here.setLongitude(37.62);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);

        ChannelScreensDriver.tapTab(channel, "Map");
        FragmentChannelMap mapScreen = ChannelScreensDriver.waitForFragment(channel, FragmentChannelMap.class);
        ChannelScreensDriver.await("the map", () -> mapScreen.getChildFragmentManager().findFragmentByTag("map_fragment") != null);
        // A one-element array holds the map because the lambda below can only assign into an
        // effectively final variable.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mapScreen.getChildFragmentManager().findFragmentByTag("map_fragment")).getMapAsync(m -> map[0] = m);
        ChannelScreensDriver.await("the map to be ready", () -> map[0] != null);

        try {
            ChannelScreensDriver.await("the markers", () -> markers(map[0]).size() == 3);
        } catch (AssertionError e) {
            throw new AssertionError(markers(map[0]) + " " + Arrays.toString(
                    ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().getChannelUsers()), e);
        }
        assertTrue(markers(map[0]).toString(), markers(map[0]).containsAll(List.of("Olga (own)", "Boris", "Yana")));
        // Boris must receive Olga's USER_CHANGED packet with a latitude starting "55.75", proving
        // the phone shares its fix.
        ChannelScreensDriver.await("Olga's location at Boris's phone", () -> boris.received.stream().anyMatch(
                p -> p.type == TalkClient.USER_CHANGED && p.json.toString().contains("\"latitude\":\"55.75")));

        Spinner distance = (Spinner) ChannelScreensDriver.menuItem(channel, R.id.distance).getActionView();
        // From the fix at 55.75, 37.62, Boris at 55.76, 37.63 is about 1.3 km away and Yana at
        // 59.93, 30.33 about 630 km, so 300 km keeps Boris and drops Yana.
        ChannelScreensDriver.select(distance, "300 km");
        ChannelScreensDriver.await("far members to go", () -> !markers(map[0]).contains("Yana"));
        assertTrue(markers(map[0]).toString(), markers(map[0]).containsAll(List.of("Olga (own)", "Boris")));
    }
}
