// Stand-in for Play services' location API: checks the device's location settings. The check
// passes when the GPS or the network provider is enabled on the device's LocationManager;
// otherwise it fails with a ResolvableApiException whose resolution opens the system's location
// settings screen.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = isEnabled(locationManager, LocationManager.GPS_PROVIDER);
        boolean network = isEnabled(locationManager, LocationManager.NETWORK_PROVIDER);
        // Passes with any one provider on, whatever the request asked for.
        if (gps || network) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        PendingIntent resolution = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(resolution));
    }

    private static boolean isEnabled(LocationManager locationManager, String provider) {
        return locationManager != null
                && locationManager.getAllProviders().contains(provider)
                && locationManager.isProviderEnabled(provider);
    }
}
