// Stand-in for Play services' location API: the answer of a passed settings check.
package com.google.android.gms.location;

/**
 * Carries no LocationSettingsStates, unlike Play services.
 */
public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
