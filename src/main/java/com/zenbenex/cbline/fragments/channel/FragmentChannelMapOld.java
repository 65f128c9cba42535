/*
 * Shows the members of one talk channel as markers on a map. On attach it reads the channel id and
 * the own user id, then after a 300 ms delay it adds a child map fragment and restores the camera
 * saved for that channel. On start it registers as a channel listener and, after one second, pulls
 * the current user list itself. Each user list has its ids fetched in batches of ten through the
 * data provider, is merged with the returned names and pictures, and is redrawn by onMapMembers.
 * onMapMembers compares each position with the previous round kept in userMap to draw direction
 * arrows. On stop it drops pending work, cancels the request, saves the camera and unregisters.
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.appimpl.AppSessionProvider;
import com.zenbenex.cbline.appimpl.ToastedErrorHandler;
import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.SessionProvider;
import com.zenbenex.cbline.domain.models.ChannelBaseData;
import com.zenbenex.cbline.domain.models.MemberData;
import com.zenbenex.cbline.domain.models.ProfileInfoData;
import com.zenbenex.cbline.fragments.Consts;
import com.zenbenex.cbline.talk_engine.handlers.ChannelManager;
import com.zenbenex.cbline.talk_engine.model.Channel;
import com.zenbenex.cbline.talk_engine.model.ChannelUser;
import com.zenbenex.cbline.talk_engine.model.FilteredChannelUser;
import com.zenbenex.utils.BitmapHelper;
import com.zenbenex.utils.SLog;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.nortevel.cbline.R;

public class FragmentChannelMapOld extends Fragment implements ChannelManager.ChannelListener {


    /**
     * Serializable value holder for a named point with its coordinates and camera zoom.
     */
    public static class MapPoint implements Serializable {
        public String name;
        public String value;
        public double latitude;
        public double longitude;
        public float zoom;
    }


    /**
     * Same string as the preferences file name that the instance getPreferences() opens for saved
     * camera positions.
     */
    public static String MAP_DATA_TAG = "map_data";
    public static String TEMP = "temp";

    private static final int UPDATE_USERS_DELAY = 30 * 1000;
    /**
     * In metres, because it is compared with Location.distanceTo; a move shorter than this counts
     * as standing still, so no arrow or triangle is drawn.
     */
    private static final int MIN_ARROW_DISTANCE = 3;

    private GoogleMap map;

    /**
     * Pixel sizes computed from 40 dp and 80 dp in onAttach; for example, on a screen with density
     * 2.0 they are 80 px and 160 px.
     */
    private int markerIconSize;
    private int requestIconSize;

    private long channelId;
    /**
     * Stays -1 until a profile is found, and is compared with each user's user_id to pick out the
     * own marker.
     */
    private long userId = -1;

    /**
     * Checked states of the two menu items, captured in onPrepareOptionsMenu and applied to the
     * map by updateMap.
     */
    private boolean satelliteItemDefault = false;
    private boolean trafficItemDefault = false;

    private Bitmap defaultUserBitmap;
    /**
     * Ring drawn behind every member picture; overlay gives each built marker bitmap the ring's
     * size.
     */
    private Bitmap circle;

    /**
     * Created with no Looper argument, so it posts to the thread that constructs the fragment;
     * onStop removes everything posted here.
     */
    private Handler handler = new Handler();

    private Gson gson = new Gson();

    private SessionProvider sessionProvider;
    private DataProvider dataProvider;

    /**
     * Latest members request. Each batch replaces it, and a new batch or onStop cancels it.
     */
    private ProviderRequest request;

    /**
     * Users from the latest onChannelUsers call, kept so that they can be drawn once every batch
     * of member data has arrived.
     */
    private List<FilteredChannelUser> filteredUsers = new ArrayList<>();
    private List<MapUser> mapUsers = new ArrayList<>();
    /**
     * Member data by user id. It grows across updates, and a later response for the same id
     * overwrites the earlier one.
     */
    private Map<Long, MemberData> webMembers = new HashMap<>();
    /**
     * Lets the info window find the user behind a tapped marker; only the main user markers are
     * put here.
     */
    private Map<Marker, MapUser> markers = new HashMap<>();
    /**
     * Users of the previous drawing round, by id; calcDistance and calcDistance's twin
     * calcDirection measure movement against it.
     */
    private Map<Long, MapUser> userMap = new HashMap<>();
    /**
     * Picture loads in flight: Picasso holds a Target only weakly, so each is kept here from
     * onPrepareLoad until it fires.
     */
    private Set<Target> targets = new HashSet<>();

    /**
     * Key inside the separate "map_fragment" preferences file used by the static helpers.
     */
    private static final String MAP_ENABLED = "map_enabled";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmt_map, container, false);
    }


    private SupportMapFragment getMapFragment() {
        // Reuses the child map fragment already registered under the tag, for example after
        // recreation; otherwise it makes a new one.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("map_fragment");
        if (fragment == null) {
            fragment = SupportMapFragment.newInstance();
        }
        return (SupportMapFragment) fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must come before getDefaultUserBitmap, because buildMarkerBitmap overlays onto circle
        // and would get null otherwise.
        circle = BitmapFactory.decodeResource(getResources(), R.drawable.ic_map_circle);

        defaultUserBitmap = getDefaultUserBitmap();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Converts dp to pixels for the current screen density.
        requestIconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
        markerIconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        // channelId and userId are only read when arguments exist; otherwise channelId stays 0 and
        // userId stays -1.
        Bundle args = getArguments();
        if (args != null) {
            ChannelBaseData channelData = (ChannelBaseData) args.getSerializable(Consts.CHANNEL_DATA);
            if (channelData != null) {
                channelId = channelData.id;
            }
            ProfileInfoData profile = ApplicationCBLine.getInstance().getProfileData();
            if (profile != null) {
                userId = profile.id;
            }
        }
        sessionProvider = new AppSessionProvider(getActivity());
        dataProvider = ApplicationCBLine.getInstance().getDataProvider();

        // Map fragment is attached with a short delay after the view is ready
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = getView();

                // Within the 300 ms the fragment may be detached or its view destroyed, and then
                // the map is not added.
                if (!isAdded() || view == null) {
                    return;
                }

                final View mapContainer = view.findViewById(R.id.map);

                FragmentManager fragmentManager = getChildFragmentManager();


                final SupportMapFragment fragment = getMapFragment();
                // The tag used here is the one getMapFragment looks up, so a later run replaces
                // the map with the same fragment.
                fragmentManager.beginTransaction().replace(R.id.map, fragment, "map_fragment").commit();

                SLog.d("maps", "isGooglePlayServicesAvailable SUCCESS");


                mapContainer.setVisibility(View.VISIBLE);


                // map is only set here. Drawing, layer toggles and the info window adapter all
                // check for null until this callback runs.
                fragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        FragmentChannelMapOld.this.map = googleMap;
                        if (map != null) {
                            // Opens at the camera saved for this channel, or at the fixed default
                            // from loadCamera.
                            CameraPosition position = loadCamera(channelId);
                            map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
                        }
                    }
                });
            }
        }, 300);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removeChannelListener in onStop, so list updates only arrive while the
        // fragment is started.
        ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().addChannelListener(this);

        // Fetches the users after one second rather than waiting for a listener callback; the
        // result goes through onChannelUsers as if it had been delivered.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateMembers();
            }
        }, 1000);
    }


    private void updateMembers() {
        // Reads the current users and channel data from the channel manager and feeds them into
        // the same path as a listener update.
        FilteredChannelUser[] users = ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().getChannelUsers();
        onChannelUsers(ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().getChannelData(), users);
    }


    public void setRussia(GoogleMap googleMap) {
        // Moves the camera to fixed coordinates at zoom 0, the widest level.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(56.152042, 101.632167), 0));
    }


    @Override
    public void onStop() {
        super.onStop();
        // A null token removes every pending post, including the delayed map attach and
        // updateMembers, so neither runs after stop.
        handler.removeCallbacksAndMessages(null);
        stopRequest();
        if (map != null) {
            // Saved before unregistering, so the next loadCamera for this channel resumes here.
            saveCamera(map.getCameraPosition(), channelId);
        }
        ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().removeChannelListener(this);
    }

    private void saveCamera(CameraPosition position, long channelId) {
        SharedPreferences preferences = getPreferences();
        // Gson serialises the CameraPosition fields by reflection, and loadCamera reads them back
        // the same way; commit writes synchronously.
        String json = gson.toJson(position);
        if (json != null) {
            preferences.edit().putString(createCameraKey(channelId), json).commit();
        }
    }

    private CameraPosition loadCamera(long channelId) {
        SharedPreferences preferences = getPreferences();
        String json = preferences.getString(createCameraKey(channelId), null);

        if (json != null) {
            CameraPosition position = gson.fromJson(json, CameraPosition.class);
            if (position != null) {
                return position;
            }
        }

        // Fallback when nothing is saved or parsing yields null: fixed coordinates with zoom, tilt
        // and bearing all 0.
        LatLng latLng = new LatLng(56.152042, 101.632167);
        return new CameraPosition(latLng, 0, 0, 0);
    }

    private String createCameraKey(long channelId) {
        // One key per channel; channel 42, for example, gives "camra: 42".
        return "camra: " + channelId;
    }

    private SharedPreferences getPreferences() {
        // Uses getActivity(), so it can only be called while the fragment is attached.
        return getActivity().getSharedPreferences("map_data", Context.MODE_PRIVATE);
    }

    private void updateMap() {
        if (map != null) {
            // Runs from onPrepareOptionsMenu. If the map is not ready yet nothing happens, and the
            // adapter and layers wait for the next menu preparation.
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Nullable
                @Override
                public View getInfoWindow(Marker marker) {
                    // Returning null keeps the map's default frame and makes it call
                    // getInfoContents for the inner content.
                    return null;
                }

                @Nullable
                @Override
                public View getInfoContents(final Marker marker) {
                    View contents = null;
                    // A marker missing from markers, such as a direction triangle, gets null here,
                    // and the map then shows its default content.
                    final MapUser user = markers.get(marker);
                    if (user != null) {
                        contents = LayoutInflater.from(getActivity()).inflate(R.layout.map_pointer_member_no_theme, null);
                        final ImageView userpic = contents.findViewById(R.id.userpic);
                        TextView title = contents.findViewById(R.id.title);
                        TextView snippet = contents.findViewById(R.id.distance);
                        title.setText(marker.getTitle());
                        snippet.setText(marker.getSnippet());

                        String imgUrl = user.img;
                        if (!TextUtils.isEmpty(imgUrl)) {
                            // The anonymous Target adds itself to targets in onPrepareLoad and
                            // removes itself in the other two callbacks, which keeps it alive
                            // while Picasso loads.
                            Picasso.get().load(imgUrl).into(new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    targets.remove(this);
                                    // Re-showing calls getInfoContents again, which starts a new
                                    // load. That load comes from memory, so the MEMORY check ends
                                    // the cycle after one redraw.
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
                    return contents;
                }
            });

            // Reapplies the layer toggles captured from the menu each time the menu is prepared.
            setSatellite(satelliteItemDefault);
            setTraffic(trafficItemDefault);
        }
    }

    @Override
    public void onChannelUsers(Channel channel, FilteredChannelUser[] users) {
        // Both lists start over. mapUsers is filled only after the last batch, and with no users
        // no request is made and the map stays as it was.
        filteredUsers.clear();
        mapUsers.clear();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < users.length; i++) {
            FilteredChannelUser user = users[i];
            ids.add(user.user_id);
            filteredUsers.add(user);
        }

        // Batches of ten; for example, 25 ids are fetched as 10, 10 and 5, one after another.
        loadWebMembers(ids, 10);
    }

    @Override
    public void onFilterChanged() {

    }

    @Override
    public void onChannelDisconnected(Channel channel, ChannelManager.DisconnectionReason reason) {

    }

    @Override
    public void onChannelReconnection(Channel channel) {

    }

    @Override
    public void onChannelConnected(Channel channel, ChannelUser channelUser, Bundle args, long connectionTime) {

    }

    @Override
    public void onChannelConnectionError(Throwable e) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.satellite_item:
                // Flips the checked state first, then applies the new state to the map.
                item.setChecked(!item.isChecked());
                setSatellite(item.isChecked());
                return true;
            case R.id.traffic_item:
                item.setChecked(!item.isChecked());
                setTraffic(item.isChecked());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem satelliteItem = menu.findItem(R.id.satellite_item);
        MenuItem trafficItem = menu.findItem(R.id.traffic_item);
        // Reads the checked state each time the menu is prepared, so updateMap applies the layers
        // the menu shows.
        satelliteItemDefault = satelliteItem.isChecked();
        trafficItemDefault = trafficItem.isChecked();
        updateMap();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.map, menu);
    }

    private void setTraffic(boolean isTraffic) {
        if (map != null) {
            map.setTrafficEnabled(isTraffic);
        }
    }

    private void setSatellite(boolean isSatellite) {
        if (map != null) {
            // The hybrid type shows satellite imagery with labels; unchecked gives the normal road
            // map.
            map.setMapType(isSatellite ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    // Loads member data in batches, then updates the map once all batches are done
    private void loadWebMembers(List<Long> idList, final int buchSize) {
        // Never larger than the list; with 5 ids left and a size of 10, the batch is 5 and nextIds
        // is empty.
        final int loadButchSize = Math.min(buchSize, idList.size());

        // Both are subList views of idList, so the next call slices a view of a view and not a
        // copy.
        final List<Long> ids = idList.subList(0, loadButchSize);
        final List<Long> nextIds = idList.subList(loadButchSize, idList.size());

        if (request != null) {
            request.cancel();
        }

        if (request != null) {
            request.cancel();
        }

        if (ids.size() > 0) {
            request = dataProvider.getMembers(ids, sessionProvider, new DataProvider.DataListener<List<MemberData>>() {
                @Override
                public void onResponse(List<MemberData> response) {
                    // Merges this batch, then either fetches the next one with the same size or,
                    // after the last batch, draws all users. A failed batch ends the chain without
                    // drawing.
                    onMembersData(response);
                    if (nextIds.size() > 0) {
                        loadWebMembers(nextIds, loadButchSize);
                    } else {
                        updateMapMembers(filteredUsers);
                    }
                }
            }, new ToastedErrorHandler(getActivity()) {
                @Override
                public void onFinallyError() {
                    super.onFinallyError();

                }
            });
        }

    }

    private void onMembersData(List<MemberData> membersData) {
        // Null entries are skipped.
        for (MemberData memberData : membersData) {
            if (memberData != null) {
                webMembers.put(memberData.id, memberData);
            }
        }
    }

    void updateMapMembers(List<FilteredChannelUser> users) {
        MapUser mapUser;
        for (FilteredChannelUser user : users) {
            if (user != null) {
                // Member data may be missing for a user, and then MapUser gets the name "Unknown"
                // and no picture.
                mapUser = new MapUser(user, webMembers.get(user.user_id));
                mapUsers.add(mapUser);
            }
        }
        // mapUsers was cleared in onChannelUsers, so it holds only this round's users.
        onMapMembers(mapUsers);
    }

    /**
     * Location.bearingTo gives degrees east of true north from -180 to 180, which Marker rotation
     * also uses clockwise. A move due east gives 90. It is 0 when the user has no earlier round or
     * either location is null.
     */
    private float calcDirection(MapUser currentUser) {
        MapUser lastUser = null;
        if (userMap != null && currentUser != null) {
            lastUser = userMap.get(currentUser.user_id);
            if (lastUser != null) {
                Location currentLocation = currentUser.getLocation();
                Location lastLocation = lastUser.getLocation();
                if (currentLocation != null && lastLocation != null) {
                    return lastLocation.bearingTo(currentLocation);
                }
            }
        }
        return 0;
    }

    /**
     * Straight-line metres between the user's previous and current location, or 0 when either is
     * missing; a user seen for the first time never shows an arrow.
     */
    private float calcDistance(MapUser currentUser) {
        MapUser lastUser = null;
        if (userMap != null && currentUser != null) {
            lastUser = userMap.get(currentUser.user_id);
            if (lastUser != null) {
                Location currentLocation = currentUser.getLocation();
                Location lastLocation = lastUser.getLocation();

                if (currentLocation != null && lastLocation != null) {
                    return lastLocation.distanceTo(currentLocation);
                }
            }
        }
        return 0;
    }

    protected void onMapMembers(List<MapUser> users) {
        // The marker index is cleared even when nothing is drawn, so stale markers never resolve
        // to users.
        markers.clear();

        if (isAdded() && map != null) {
            try {
                // Removes every marker, direction triangles included; any exception from the clear
                // is ignored and drawing goes on.
                map.clear();
            } catch (Exception ex) {

            }

            for (final MapUser user : users) {
                Location location = user.getLocation();
                if (location != null) {
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    // A null name becomes empty. Html.fromHtml turns any markup into plain text
                    // for the title.
                    final String name = user.name != null ? user.name : "";
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(latLng)
                            .title(Html.fromHtml(name).toString())
                            .snippet(user.getDistanceString() + " km");
                    final Marker locationMarker = map.addMarker(markerOptions);


                    // Centres the icon on the position, so arrow rotation turns about the user's
                    // point.
                    locationMarker.setAnchor(0.5f, 0.5f);


                    if (userId == user.user_id) {
                        // A flat marker lies on the map surface, so its rotation stays relative to
                        // north as the map turns.
                        locationMarker.setFlat(true);

                        float distance = calcDistance(user);
                        // Under 3 m the own marker is a plain pointer; at 3 m or more it is an
                        // arrow rotated to the bearing of travel.
                        if (distance < MIN_ARROW_DISTANCE) {
                            locationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pointer));
                        } else {
                            locationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_arrow));
                            float direction = calcDirection(user);
                            locationMarker.setRotation(direction);
                        }

                    } else {
                        float distance = calcDistance(user);
                        float direction = calcDirection(user);
                        // With anchor v of 2.5 the position sits 2.5 icon heights below the icon's
                        // top, so the triangle floats above the point. Being flat and rotated, it
                        // swings around the point toward the direction of travel.
                        if (distance >= MIN_ARROW_DISTANCE) {
                            // Triangle showing the movement direction of another user
                            MarkerOptions triangleOption = new MarkerOptions()
                                    .position(latLng)
                                    .flat(true)
                                    .anchor(0.5f, 2.5f)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_triangle))
                                    .rotation(direction);
                            map.addMarker(triangleOption);
                        }

                        // The ring icon is shown until the picture finishes loading or fails.
                        locationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_circle));
                        String imgUrl = user.img;
                        if (!TextUtils.isEmpty(imgUrl)) {
                            Picasso.get().load(imgUrl).into(new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    // On success the loaded picture is framed into a marker; on
                                    // failure the default picture is used instead.
                                    targets.remove(this);
                                    Bitmap markerBitmap = buildMarkerBitmap(bitmap);
                                    try {
                                        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(markerBitmap);
                                        locationMarker.setIcon(descriptor);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                    targets.remove(this);
                                    Bitmap markerBitmap = buildMarkerBitmap(defaultUserBitmap);
                                    try {
                                        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(markerBitmap);
                                        locationMarker.setIcon(descriptor);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                    targets.add(this);
                                }
                            });
                        } else {
                            try {
                                // With no picture URL, the prebuilt default bitmap is used
                                // directly.
                                locationMarker.setIcon(BitmapDescriptorFactory.fromBitmap(defaultUserBitmap));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // Only the main user markers are recorded; triangles stay out of the index.
                    markers.put(locationMarker, user);
                }
            }
        }

        // Replaced after drawing, and even when the map was not ready, so the next round measures
        // movement from these positions.
        userMap.clear();
        for (MapUser user : users) {
            userMap.put(user.user_id, user);
        }
    }

    private Bitmap buildMarkerBitmap(Bitmap bitmap) {
        // Scales to a markerIconSize square, then rounds it with a radius of half the width, which
        // gives a circle. At 80 px the radius is 40.
        Bitmap markerBitmap = BitmapHelper.getResizedBitmap(bitmap, markerIconSize, markerIconSize);
        markerBitmap = BitmapHelper.getRoundedCornerBitmap(markerBitmap, markerBitmap.getWidth() / 2);
        Bitmap result = overlay(circle, markerBitmap);
        // Only the intermediate is recycled, because overlay returns a new bitmap; the caller's
        // input bitmap is left alone.
        markerBitmap.recycle();
        return result;
    }

    private Bitmap getDefaultUserBitmap() {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.userpic_default);
        // Built once in onViewCreated and reused for every user without a picture, and passed
        // again through buildMarkerBitmap when a picture fails to load.
        return buildMarkerBitmap(bitmap);
    }


    /**
     * The result has background's size, and foreground is drawn centred on it. Example: 100x100
     * and 80x80 give an offset of 10,10. A larger foreground gets a negative offset and is clipped.
     */
    public static Bitmap overlay(Bitmap background, Bitmap foreground) {
        Bitmap overlay = Bitmap.createBitmap(background.getWidth(), background.getHeight(), background.getConfig());
        Canvas canvas = new Canvas(overlay);
        canvas.drawBitmap(background, new Matrix(), null);
        // Integer division floors odd differences; a 100-wide background with a 79-wide foreground
        // gives an x offset of 10.
        canvas.drawBitmap(foreground, (background.getWidth() - foreground.getWidth()) / 2, (background.getHeight() - foreground.getHeight()) / 2, null);
        return overlay;
    }


    private void stopRequest() {
        // Cancels only the request still held; batches already answered stay merged into
        // webMembers.
        if (request != null) {
            request.cancel();
        }
    }

    public static void saveMapEnabled(Context context, boolean enabled) {
        // Kept in the "map_fragment" file, apart from the camera positions in "map_data".
        getPreferences(context).edit().putBoolean(MAP_ENABLED, enabled).commit();
    }

    public static boolean isMapEnabled(Context context) {
        // Defaults to true when nothing has been saved.
        return getPreferences(context).getBoolean(MAP_ENABLED, true);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("map_fragment", Context.MODE_PRIVATE);
    }

    /**
     * A channel user extended with a display name and picture URL; the super call copies the base
     * user's fields, including user_id and location.
     */
    public static class MapUser extends FilteredChannelUser {
        public String img;
        public String name;

        public MapUser(FilteredChannelUser filteredChannelUser, MemberData memberData) {
            super(filteredChannelUser);
            if (memberData != null) {
                this.img = memberData.img;
                this.name = memberData.name;
            } else {
                // A null img makes onMapMembers skip the picture load and use the default picture.
                this.img = null;
                this.name = "Unknown";
            }
        }
    }
}
