// Stand-in for the map renderer's model (Play services maps): a marker image. Nothing is drawn,
// so it holds nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
