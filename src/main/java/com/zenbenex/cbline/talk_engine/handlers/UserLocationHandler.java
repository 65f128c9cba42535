/*
 * Supplies the device location to registered listeners while a channel is connected. On
 * construction and on each connect, it asks the fused provider for the last known location when
 * both location permissions are granted. Connecting also starts periodic high-accuracy updates if
 * location services are switched on as well. The update callback forwards only the first location
 * in each batch to every listener. Disconnecting or calling release() stops the updates, and
 * isLocationUpdating keeps updates from being registered or removed twice. The static enableLoc
 * lets a Fragment ask the user to turn on the required location settings.
 */
package com.zenbenex.cbline.talk_engine.handlers;

import android.Manifest;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.fragment.app.Fragment;

import com.zenbenex.cbline.ApplicationCBLine;
import com.zenbenex.cbline.talk_engine.model.Channel;
import com.zenbenex.cbline.talk_engine.model.ChannelUser;
import com.zenbenex.cbline.talk_engine.model.FilteredChannelUser;
import com.zenbenex.utils.SLog;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Set;

public class UserLocationHandler implements ChannelManager.ChannelListener {

    public static final String ACTION_REQUEST_LOCATION = "com.zenbenex.cbline.service.ACTION_REQUEST_LOCATION";
    public static final String ACTION_SET_LOCATION_ENABLED = "ACTION_SET_LOCATION_ENABLED";
    public static final String FIELD_IS_ENABLED = "FIELD_IS_ENABLED";
    public static final int CHANNEL_NOTIFICATION_ID = 0;
    /**
     * Updates are wanted about every 10 s but may arrive as often as every 5 s.
     */
    private static long UPDATE_INTERVAL = 10000;
    private static long FASTEST_INTERVAL = 5000;
    /**
     * Request code that the fragment receives with the result of the location settings dialog.
     */
    public static final int REQUEST_CHECK_SETTINGS = 888;

    private final FusedLocationProviderClient mFusedLocationClient;
    private boolean isLocationUpdating = false;
    private Context context;

    /**
     * A listener added twice is stored once, and the notification order is not defined.
     */
    private Set<LocationListener> locationListeners = new HashSet<>();

    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Only the first reported location is used
            for (Location location : locationResult.getLocations()) {
                SLog.d("mLocationCallback", "" + location);
                onLocationReceived(location);
                break;
            }
        }
    };

    public UserLocationHandler(Context context) {
        this.context = context;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        initLocation();
    }

    /**
     * Both fine and coarse location must be granted; either one alone returns false.
     */
    public static boolean isPermissionGranted(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }


    private void initLocation() {
        if (isPermissionGranted(context)) {
            // Asynchronous: any cached fix reaches listeners later through the success callback.
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            SLog.d("UserLocationHandler", "GPS location " + location);
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                onLocationReceived(location);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    SLog.d("UserLocationHandler", "Error trying to get last GPS location");
                    e.printStackTrace();
                }
            });
        }

    }

    private void onLocationReceived(Location location) {
        // Listeners must not add or remove themselves inside onLocation, because the set is being
        // iterated.
        for (LocationListener locationListener : locationListeners) {
            locationListener.onLocation(location);
        }
    }

    public void addLocationListener(LocationListener locationListener) {
        locationListeners.add(locationListener);
    }

    public void removeLocationListener(LocationListener locationListener) {
        locationListeners.remove(locationListener);
    }


    /**
     * Static so that enableLoc checks settings against the same request that the updates use. The
     * device must move at least 5 m before a new update is sent.
     */
    protected static LocationRequest createLocationRequest() {
        LocationRequest request = new LocationRequest();
        request.setInterval(UPDATE_INTERVAL);
        request.setFastestInterval(FASTEST_INTERVAL);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setSmallestDisplacement(5);
        return request;
    }

    private void startLocationUpdates() {
        // If permission or location services are missing, nothing is requested and the flag stays
        // false, so a later call can try again.
        if (isReadyToLocate()) {
            if (!isLocationUpdating) {
                LocationRequest locationRequest = createLocationRequest();
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
                builder.addLocationRequest(locationRequest);
                LocationSettingsRequest locationSettingsRequest = builder.build();

                SettingsClient settingsClient = LocationServices.getSettingsClient(context);
                settingsClient.checkLocationSettings(locationSettingsRequest);
                mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, null);
                isLocationUpdating = true;
            }
        }
    }

    /**
     * Checks whether the device settings satisfy the update request. If the failure can be
     * resolved, it opens the system dialog through the fragment, which receives the outcome under
     * REQUEST_CHECK_SETTINGS. Other failures are dropped.
     */
    public static void enableLoc(final Fragment fragment) {

        LocationRequest request = createLocationRequest();

        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder()
                        .addLocationRequest(request);
        Task<LocationSettingsResponse> result =
                LocationServices.getSettingsClient(fragment.getContext())
                        .checkLocationSettings(builder.build());

        result.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

            }
        });

        result.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {

                if (e instanceof ResolvableApiException) {
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        fragment.startIntentSenderForResult(resolvable.getResolution().getIntentSender(), REQUEST_CHECK_SETTINGS, null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException sendEx) {
                    }
                }
            }
        });
    }

    public boolean isReadyToLocate() {
        return isPermissionGranted(context) && isLocationEnabled(context);
    }

    private void stopLocationUpdates() {
        // Does nothing if updates were never started or are already stopped.
        if (isLocationUpdating) {
            SLog.d(UserLocationHandler.class.getName(), "stopLocationUpdates");
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            isLocationUpdating = false;
        }
    }

    public void release() {
        stopLocationUpdates();
    }

    private boolean isLocationEnabled(Context context) {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }

    /**
     * Restarts location updates and re-reads the last location, but only while the channel manager
     * reports a connection.
     */
    private void update() {
        if (ApplicationCBLine.getInstance().getTalkEngine().getChannelManager().isConnected()) {
            stopLocationUpdates();
            initLocation();
            startLocationUpdates();
        }
    }

    public interface LocationListener {
        void onLocation(Location location);
    }

    @Override
    public void onFilterChanged() {
    }

    @Override
    public void onChannelConnected(Channel channel, ChannelUser channelUser, Bundle bundle, long connectionTime) {
        // Fetches a cached fix right away so listeners get a location before the first periodic
        // update arrives.
        initLocation();
        startLocationUpdates();
    }

    @Override
    public void onChannelReconnection(Channel channel) {
    }

    @Override
    public void onChannelConnectionError(Throwable throwable) {
    }

    @Override
    public void onChannelDisconnected(Channel channel, ChannelManager.DisconnectionReason disconnectionReason) {
        stopLocationUpdates();
    }

    @Override
    public void onChannelUsers(Channel channel, FilteredChannelUser[] filteredChannelUsers) {
    }
}
