// Stand-in for the map renderer's model (Play services maps): a marker on the map. Nothing is
// drawn: it keeps its title, snippet and flatness so the map's content can be read back.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String title;
    private final String snippet;
    private boolean flat;
    private boolean infoWindowShown;

    /**
     * The options' position, icon, anchor and rotation are not kept.
     */
    public Marker(MarkerOptions options) {
        title = options.title;
        snippet = options.snippet;
        flat = options.flat;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
    }

    public void setAnchor(float u, float v) {
    }

    public boolean isFlat() {
        return flat;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public void setRotation(float rotation) {
    }

    // Nothing is drawn: the marker only keeps that its info window was asked for.
    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
