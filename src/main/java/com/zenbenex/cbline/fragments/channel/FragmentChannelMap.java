/*
 * Shows a map of the current channel's members, with one marker per member who has a location, and
 * keeps the camera position for each channel in shared preferences. The map fragment is attached
 * as a child 300 ms after attach; when the map arrives, the saved camera for the channel is
 * restored. Member lists from the channel manager, pushed through the listener or pulled in
 * onStart and one second later, feed onMapMembers. That method compares each location with the
 * previous snapshot in userMap to choose between a plain icon and a direction arrow or triangle.
 * Picasso loads member pictures into round marker icons drawn on the circle bitmap.
 */
package com.zenbenex.cbline.fragments.channel;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.appimpl.AppSessionProvider;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.domain.models.ChannelBaseData;
import com.zenbenex.cbline.domain.models.ProfileInfoData;
import com.zenbenex.cbline.fragments.Consts;
import com.zenbenex.cbline.talk_engine.handlers.ChannelManager;
import com.zenbenex.cbline.talk_engine.model.Channel;
import com.zenbenex.cbline.talk_engine.model.ChannelUser;
import com.zenbenex.cbline.talk_engine.model.FilteredChannelUser;
import com.zenbenex.utils.BitmapHelper;
import com.zenbenex.utils.SLog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.nortevel.cbline.R;

/**
 * Channel map screen
 */
public class FragmentChannelMap extends Fragment implements ChannelManager.ChannelListener {

    /**
     * Key in the "map_fragment" preferences file, which is separate from the "map_data" file that
     * holds camera positions.
     */
    private static final String MAP_ENABLED = "map_enabled";

    /**
     * Compared with Location.distanceTo results, so the unit is metres: a move shorter than this
     * keeps the plain icon, and a longer one gets an arrow or triangle.
     */
    private static final int MIN_ARROW_DISTANCE = 3;

    /**
     * Background ring for every picture marker, decoded in onViewCreated and used by
     * buildMarkerBitmap.
     */
    private Bitmap circle;

    /**
     * Null until onMapReady delivers the map, so every method that touches it checks for null
     * first.
     */
    private GoogleMap map;
    private View locateButton;
    private LatLng userLocation;

    /**
     * Edge length in pixels of the square member picture, set in onAttach before any marker bitmap
     * is built.
     */
    private int markerIconSize;
    private int requestIconSize;

    /**
     * Checked states of the satellite and traffic menu items, copied in onPrepareOptionsMenu and
     * applied to the map by updateMap.
     */
    private boolean satelliteItemDefault = false;
    private boolean trafficItemDefault = false;

    /**
     * Runs the delayed map setup and the delayed member refresh; onStop removes all pending
     * callbacks.
     */
    private Handler handler = new Handler();

    public static String MAP_DATA_TAG = "map_data";
    public static String TEMP = "temp";

    /**
     * Turns CameraPosition to and from JSON for the per-channel camera preferences.
     */
    private Gson gson = new Gson();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called, so the
        // satellite and traffic items and updateMap would not run.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmt_map, container, false);
    }

    /**
     * Reuses the child map fragment found under the "map_fragment" tag, so a second setup does not
     * create a new map; otherwise it makes a fresh instance.
     */
    private SupportMapFragment getMapFragment() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag("map_fragment");
        if (fragment == null)
            fragment = SupportMapFragment.newInstance();
        return (SupportMapFragment) fragment;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must come before getDefaultUserBitmap, which draws onto this circle.
        circle = BitmapFactory.decodeResource(getResources(), R.drawable.ic_map_circle);
        locateButton = view.findViewById(R.id.locate);
        // Built once here, because it needs both circle and markerIconSize, which onAttach has set
        // by this point. It serves members with no picture or a failed load.
        defaultUserBitmap = getDefaultUserBitmap();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Converts dp to pixels: at a density of 2.0, 80 dp becomes 160 px and the 40 dp below
        // becomes 80 px.
        requestIconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
        markerIconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        Bundle args = getArguments();
        if (args != null) {
            // channelId stays 0 when there is no channel data, so all such screens share the
            // camera key "camra: 0".
            ChannelBaseData channelData = (ChannelBaseData) args.getSerializable(Consts.CHANNEL_DATA);
            if (channelData != null)
                channelId = channelData.id;
            // userId is read only when arguments exist; otherwise it stays -1, and no member is
            // treated as the local user.
            ProfileInfoData profileInfoData = ApplicationCBLine.getInstance().getProfileData();
            if (profileInfoData != null) {
                userId = profileInfoData.id;
            }
        }


        sessionProvider = new AppSessionProvider(getActivity());
        dataProvider = ApplicationCBLine.getInstance().getDataProvider();
        // The view does not exist yet during onAttach, so the map setup is posted and then checks
        // isAdded and getView before it touches the layout.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = getView();
                if (isAdded() && view != null) {
                    final View mapContainer = view.findViewById(R.id.map);
                    FragmentManager fragmentManager = getChildFragmentManager();
                    SupportMapFragment fragment = getMapFragment();
                    // Puts the map fragment into the R.id.map container under the tag that
                    // getMapFragment looks up.
                    fragmentManager.beginTransaction().replace(R.id.map, fragment, "map_fragment").commit();
                    SLog.d("maps", "isGooglePlayServicesAvailable SUCCESS");
                    mapContainer.setVisibility(View.VISIBLE);
                    // onMapReady arrives later on the main thread; until then map stays null and
                    // member updates only rebuild the lists.
                    fragment.getMapAsync(new OnMapReadyCallback() {

                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            map = googleMap;
                            if (map != null) {
                                // Falls back to a fixed coordinate at zoom 0 when nothing is
                                // stored for this channel.
                                CameraPosition pos = loadCamera(channelId);
                                map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
                            }
                        }
                    });
                }
            }
        }, 300);
    }

    /**
     * Centres the camera on the given location and keeps the current zoom instead of changing it.
     */
    private void onLocateClick(LatLng userLocation) {
        if (map != null) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(userLocation, map.getCameraPosition().zoom);
            map.animateCamera(update);
        }
    }

    private ProviderRequest request;

    private long channelId;
    /**
     * -1 means no local user is known. Compared with each member's user_id to find the user's own
     * marker and location button.
     */
    private long userId = -1;

    private SessionProvider sessionProvider;
    private DataProvider dataProvider;

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so the channel callbacks reach this fragment only
        // while it is started.
        ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().addChannelListener(this);
        FilteredChannelUser[] channelUsers = ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().getChannelUsers();
        // Draws the members known right now. This can happen before the map exists, and then only
        // the lists are filled.
        onChannelUsers(ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().getChannelData(), channelUsers);
        // Pulls the members again after a second, which lets markers appear once the delayed map
        // setup has finished.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateMembers();
            }
        }, 1000);
    }

    private void updateMembers() {
        FilteredChannelUser[] channelUsers = ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().getChannelUsers();
        onChannelUsers(ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().getChannelData(), channelUsers);
    }

    /**
     * Moves the camera straight to a fixed coordinate at zoom 0, with no animation.
     */
    public void setRussia(GoogleMap googleMap) {
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(56.152042, 101.632167), 0));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the posted map setup and member refresh, so they cannot run against a stopped
        // fragment.
        handler.removeCallbacksAndMessages(null);
        stopRequest();
        if (map != null) {
            // Stores the current camera under this channel's key, which loadCamera reads when the
            // map is created again.
            saveCamera(map.getCameraPosition(), channelId);
        }
        // Unregisters the listener that onStart added.
        ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().removeChannelListener(FragmentChannelMap.this);
    }

    private void saveCamera(CameraPosition cameraPosition, long channelId) {
        SharedPreferences preferences = getPreferences();
        String json = gson.toJson(cameraPosition);
        if (json != null) {
            // commit writes to disk synchronously before it returns.
            preferences.edit().putString(createCameraKey(channelId), json).commit();
        }
    }

    /**
     * Returns the stored camera for the channel, or a default at zoom 0 with no tilt or bearing
     * when no JSON is stored or it parses to null.
     */
    private CameraPosition loadCamera(long channelId) {
        CameraPosition res = null;
        SharedPreferences preferences = getPreferences();
        String json = preferences.getString(createCameraKey(channelId), null);
        if (json != null) {
            res = gson.fromJson(json, CameraPosition.class);
        }
        if (res == null) {
            LatLng latLng = new LatLng(56.152042, 101.632167);
            res = new CameraPosition(latLng, 0, 0, 0);
        }
        return res;
    }

    private String createCameraKey(long channelId) {
        // The key is the fixed prefix followed by the channel id, for example "camra: 42" for
        // channel 42.
        return "camra: " + channelId;
    }

    private SharedPreferences getPreferences() {
        // This file is separate from the static getPreferences(Context) file used for the
        // map-enabled flag.
        return getActivity().getSharedPreferences("map_data", Context.MODE_PRIVATE);
    }

    private List<MapUser> mapUsers = new ArrayList<>();
    /**
     * Ties each member marker to its MapUser so the info window can find the picture. Direction
     * triangles are never put here.
     */
    private Map<Marker, MapUser> markers = new HashMap<>();
    /**
     * Previous snapshot of members keyed by user_id. calcDistance and calcDirection read it before
     * onMapMembers replaces it.
     */
    private Map<Long, MapUser> userMap = new HashMap<>();
    /**
     * Picture loads in flight: Picasso holds a Target only weakly, so each is kept here from
     * onPrepareLoad until it fires.
     */
    private Set<Target> targets = new HashSet<>();

    /**
     * Installs the info window adapter and applies the layer settings. Since it returns early
     * while map is null, these take effect only when it runs after the map has arrived.
     */
    private void updateMap() {
        if (map != null) {
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                // Use default InfoWindow frame
                @Override
                public View getInfoWindow(Marker marker) {
                    // Returning null keeps the default frame and asks getInfoContents for the
                    // inner view.
                    return null;
                }

                // Defines the contents of the InfoWindow
                @Override
                public View getInfoContents(final Marker marker) {
                    View res = null;
                    // Markers without a MapUser, such as the triangles, get null here, which
                    // leaves the map's default contents.
                    MapUser user = markers.get(marker);
                    if (user != null) {
                        // Getting view from the layout file
                        res = LayoutInflater.from(getActivity()).inflate(R.layout.map_pointer_member_no_theme, null);
                        final ImageView userpic = res.findViewById(R.id.userpic);
                        TextView title = res.findViewById(R.id.title);
                        TextView distance = res.findViewById(R.id.distance);
                        title.setText(marker.getTitle());
                        distance.setText(marker.getSnippet());

                        String img = user.img;
                        if (!TextUtils.isEmpty(img)) {
                            Picasso.get().load(img).into(new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    targets.remove(this);
                                    if (bitmap != null) {
                                        userpic.setImageBitmap(bitmap);
                                        // The info window is drawn once, as a picture of this
                                        // view: a bitmap that comes later draws it again, and
                                        // then from the memory cache at once.
                                        if (from != Picasso.LoadedFrom.MEMORY && marker.isInfoWindowShown()) {
                                            marker.showInfoWindow();
                                        }
                                    }
                                }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                    targets.remove(this);
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                    targets.add(this);
                                }
                            });
                        }
                    }
                    return res;
                }

            });
            // Re-applies the menu states each time the menu is prepared.
            setSatellite(satelliteItemDefault);
            setTraffic(trafficItemDefault);
        }
    }

    @Override
    public void onFilterChanged() {

    }

    @Override
    public void onChannelConnected(Channel channel, ChannelUser channelUser, Bundle args, long connectionTime) {

    }

    @Override
    public void onChannelReconnection(Channel channel) {

    }

    @Override
    public void onChannelDisconnected(Channel channel, ChannelManager.DisconnectionReason reason) {

    }

    @Override
    public void onChannelConnectionError(Throwable throwable) {

    }

    @Override
    public void onChannelUsers(Channel channel, FilteredChannelUser[] users) {
        // The list is rebuilt from scratch on each call, so members who left disappear from the
        // map on the next draw.
        mapUsers.clear();
        for (FilteredChannelUser user : users) {
            if (user != null) {
                mapUsers.add(new MapUser(user));
                // The location button follows only the local user. If that user is absent from the
                // list, the button keeps its last state.
                if (userId == user.user_id) {
                    Location location = user.getLocation();
                    LatLng loc = null;
                    if (location != null) {
                        loc = new LatLng(location.getLatitude(), location.getLongitude());
                    }
                    updateLocationButton(loc);
                }
            }
        }
        // Redraws all markers from the new list.
        onMapMembers(mapUsers);
    }

    private void updateLocationButton(final LatLng loc) {
        userLocation = loc;
        // A null location hides the button. Otherwise the button is shown and a listener is
        // attached that moves to this location.
        locateButton.setVisibility(loc != null ? View.VISIBLE : View.GONE);
        if (loc != null) {
            locateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLocateClick(loc);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Each tap flips the checked state and applies it at once, and the event is reported as
        // handled.
        int id = item.getItemId();
        if (id == R.id.satellite_item) {
            item.setChecked(!item.isChecked());
            setSatellite(item.isChecked());
            return true;
        } else if (id == R.id.traffic_item) {
            item.setChecked(!item.isChecked());
            setTraffic(item.isChecked());
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem satelliteItem = menu.findItem(R.id.satellite_item);
        MenuItem trafficItem = menu.findItem(R.id.traffic_item);

        if (satelliteItem != null && trafficItem != null) {

            // Both items must exist; their current checked states become the defaults that
            // updateMap applies.
            satelliteItemDefault = satelliteItem.isChecked();
            trafficItemDefault = trafficItem.isChecked();
            updateMap();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.map, menu);
    }

    private void setTraffic(boolean enabled) {
        if (map != null) {
            map.setTrafficEnabled(enabled);
        }
    }

    private void setSatellite(boolean enabled) {
        if (map != null) {
            // Satellite mode uses hybrid imagery, which draws labels over it; turning it off
            // returns to the normal map.
            map.setMapType(enabled ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    /**
     * Gives the bearing in degrees east of north from this member's previous location to the
     * current one. It returns 0 when there is no earlier entry or either location is null.
     */
    private float calcDirection(MapUser user) {
        float res = 0;
        if (userMap != null && user != null) {
            MapUser oldUser = userMap.get(user.user_id);
            if (oldUser != null) {
                Location currentLocation = user.getLocation();
                Location oldLastnown = oldUser.getLocation();
                if (currentLocation != null && oldLastnown != null) {
                    res = oldLastnown.bearingTo(currentLocation);
                }
            }
        }
        return res;
    }

    /**
     * Gives the distance in metres that the member moved since the previous snapshot, with the
     * same zero fallback as calcDirection. A new member therefore always counts as not moving.
     */
    private float calcDistance(MapUser user) {
        float res = 0;
        if (userMap != null && user != null) {
            MapUser oldUser = userMap.get(user.user_id);
            if (oldUser != null) {
                Location currentLocation = user.getLocation();
                Location oldLastnown = oldUser.getLocation();
                if (currentLocation != null && oldLastnown != null) {
                    res = oldLastnown.distanceTo(currentLocation);
                }
            }
        }
        return res;
    }

    /**
     * Each call clears the map and redraws every located member. The marker icon and arrow depend
     * on movement since the last call, which is measured against userMap before it is replaced at
     * the end.
     */
    protected void onMapMembers(final List<MapUser> users) {
        markers.clear();
        if (isAdded() && map != null) {
            try {
                // Removes every marker and triangle from the previous pass; the markers map was
                // already emptied above.
                map.clear();
            } catch (Exception e) {
            }
            for (final MapUser user : users) {
                final Location location = user.getLocation();
                if (location != null) {
                    LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
                    String title = "";
                    SLog.d("onMapMembers", user.name + " " + user.getDistanceString() + " " + user.distance);
                    if (user.name != null) {
                        title = user.name;
                    }
                    // Html.fromHtml strips markup from the name, and a null name gives an empty
                    // title. The snippet shows the distance with a "km" suffix.
                    MarkerOptions markerOptions = new MarkerOptions().position(loc).title(Html.fromHtml(title).toString()).snippet(user.getDistanceString() + " km");
                    final Marker locationMarker = map.addMarker(markerOptions);
                    // Centres the icon on the position, so the pointer, arrow and circle sit on
                    // the exact coordinate.
                    locationMarker.setAnchor(0.5f, 0.5f);
                    if (userId == user.user_id) {
                        locationMarker.setFlat(true);
                        float dist = calcDistance(user);
                        // For the local user, a move of 2.5 m is below 3 and shows the plain
                        // pointer. A move of 4 m shows the arrow, turned to the bearing of the
                        // move.
                        if (dist < MIN_ARROW_DISTANCE) {
                            locationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pointer));
                        } else {
                            locationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_arrow));
                            locationMarker.setRotation(calcDirection(user));
                        }
                    } else {
                        float dist = calcDistance(user);
                        float rotation = calcDirection(user);
                        // Other members keep their picture icon, and a separate flat triangle is
                        // added only when they moved at least 3 m.
                        if (dist >= MIN_ARROW_DISTANCE) {
                            // A vertical anchor of 2.6 places the anchor point below the image, so
                            // the triangle sits away from the member's position and, once rotated,
                            // points in the direction of movement.
                            MarkerOptions triangleOptions = new MarkerOptions()
                                    .position(loc)
                                    .flat(true)
                                    .anchor(0.5f, 2.6f)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_triangle))
                                    .rotation(rotation);
                            map.addMarker(triangleOptions);
                        }
                        // The plain circle stays on the marker until the picture load ends.
                        locationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_circle));
                        String img = user.img;
                        if (!TextUtils.isEmpty(img)) {
                            Picasso.get().load(img).into(new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    targets.remove(this);
                                    // The loaded picture becomes a round icon on the circle. If
                                    // the marker has since been removed, setIcon may throw, and
                                    // that is caught.
                                    Bitmap bmp = buildMarkerBitmap(bitmap);
                                    try {
                                        BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(bmp);
                                        locationMarker.setIcon(bd);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                    targets.remove(this);
                                    // A failed load falls back to the default picture, drawn again
                                    // on the circle.
                                    Bitmap bmp = buildMarkerBitmap(defaultUserBitmap);
                                    try {
                                        BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(bmp);
                                        locationMarker.setIcon(bd);
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                    }
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                    targets.add(this);
                                }
                            });
                        } else {
                            try {
                                // defaultUserBitmap is already round and framed, so it is used as
                                // the icon as it is.
                                locationMarker.setIcon(BitmapDescriptorFactory.fromBitmap(defaultUserBitmap));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Only markers of members with a location are registered for the info window.
                    markers.put(locationMarker, user);
                }
            }
        }
        // The snapshot is replaced only after all markers are drawn, so the next call compares
        // against this one. For a duplicate user_id, the later entry wins.
        userMap.clear();

        for (MapUser user : users) {
            userMap.put(user.user_id, user);
        }
    }

    /**
     * Scales the picture to a square of markerIconSize, rounds it with a radius of half its width
     * to form a circle, and centres it on the circle background.
     */
    private Bitmap buildMarkerBitmap(Bitmap bitmap) {
        Bitmap compressed = BitmapHelper.getResizedBitmap(bitmap, markerIconSize, markerIconSize);
        Bitmap round = BitmapHelper.getRoundedCornerBitmap(compressed, compressed.getWidth() / 2);
        Bitmap res = overlay(circle, round);
        // overlay has drawn round into a new bitmap, so round is no longer needed and can be
        // recycled.
        round.recycle();
        return res;
    }

    private Bitmap defaultUserBitmap;

    private Bitmap getDefaultUserBitmap() {
        return buildMarkerBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.userpic_default));
    }

    /**
     * Makes a new bitmap with the background's size and config, then draws the background at the
     * origin and the foreground centred on it.
     */
    public static Bitmap overlay(Bitmap background, Bitmap foreground) {
        Bitmap bmOverlay = Bitmap.createBitmap(background.getWidth(), background.getHeight(), background.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(background, new Matrix(), null);
        // Integer centring: a 100 px background and an 80 px foreground give an offset of (100 −
        // 80) / 2 = 10 on each axis. A larger foreground gets a negative offset and is clipped.
        canvas.drawBitmap(foreground, (background.getWidth() - foreground.getWidth()) / 2, (background.getHeight() - foreground.getHeight()) / 2, null);
        return bmOverlay;
    }

    /**
     * Cancels request only when one has been set.
     */
    private void stopRequest() {
        if (request != null) {
            request.cancel();
        }
    }

    private void onLocateClick() {
    }

    /**
     * Holds a copy of a channel user with its display name and picture URL read once at
     * construction.
     */
    public static class MapUser extends FilteredChannelUser {

        public String name = "Unknown";
        public String img;

        public MapUser(FilteredChannelUser user) {
            super(user);
            // getUserName can replace the "Unknown" default with null, which onMapMembers turns
            // into an empty title.
            name = user.getUserName();
            img = user.getUserImg();
        }
    }


    /**
     * commit writes the flag synchronously into the "map_fragment" preferences file.
     */
    public static void saveMapEnabled(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean(MAP_ENABLED, enabled).commit();
    }

    /**
     * Returns true when the flag has never been saved.
     */
    public static boolean isMapEnabled(Context context) {
        return getPreferences(context).getBoolean(MAP_ENABLED, true);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("map_fragment", Context.MODE_PRIVATE);
    }
}
