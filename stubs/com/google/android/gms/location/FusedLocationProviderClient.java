// Stand-in for Play services' fused location client. It hands on to Android's LocationManager:
// the last location is the newest last known fix of the GPS and network providers, and updates
// are requested from both providers, each fix going to the callback as a one-location result.
// Without the location permission the calls fail with the SecurityException.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Context context;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private LocationManager getLocationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static boolean hasProvider(LocationManager locationManager, String provider) {
        return locationManager.getAllProviders().contains(provider);
    }

    public Task<Location> getLastLocation() {
        try {
            LocationManager locationManager = getLocationManager();
            Location best = null;
            for (String provider : PROVIDERS) {
                if (!hasProvider(locationManager, provider)) {
                    continue;
                }
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return Tasks.forResult(best);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    // A null looper means the calling thread's looper (the main looper if it has none).
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        try {
            removeLocationUpdates(callback);
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }
            };
            LocationManager locationManager = getLocationManager();
            // The faster of the two intervals is used for each provider: interval 10000 and
            // fastest 5000 give 5000 ms, where the real client aims at the interval and only lets
            // updates come as fast as the fastest. If setFastestInterval was never called, it is 0
            // here, so updates come as often as the providers send them.
            long minTime = Math.min(request.getInterval(), request.getFastestInterval());
            for (String provider : PROVIDERS) {
                if (hasProvider(locationManager, provider)) {
                    locationManager.requestLocationUpdates(provider, minTime, request.getSmallestDisplacement(), listener, looper);
                }
            }
            synchronized (listeners) {
                listeners.put(callback, listener);
            }
            return Tasks.forResult(null);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) {
            getLocationManager().removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
