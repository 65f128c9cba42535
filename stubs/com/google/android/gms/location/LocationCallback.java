// Stand-in for Play services' location API: receives location updates.
package com.google.android.gms.location;

/**
 * Has no onLocationAvailability, unlike the Play services class.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
