// Stand-in for Play services' common API: a failure the user can fix through the screen that
// getResolution() opens.
package com.google.android.gms.common.api;

import android.app.PendingIntent;

/**
 * Extends Exception directly, unlike Play services' ApiException-based class.
 */
public class ResolvableApiException extends Exception {
    private final PendingIntent resolution;

    public ResolvableApiException(PendingIntent resolution) {
        this.resolution = resolution;
    }

    public PendingIntent getResolution() {
        return resolution;
    }
}
