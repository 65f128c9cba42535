// Stand-in for the map renderer's model (Play services maps): a marker image. It keeps what it
// was made from (a drawable resource id or a bitmap) so the image can be read back.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    // The drawable resource id, or 0 for an image made from a bitmap.
    public int getResourceId() {
        return resourceId;
    }

    // The bitmap, or null for an image made from a resource.
    public Bitmap getBitmap() {
        return bitmap;
    }
}
